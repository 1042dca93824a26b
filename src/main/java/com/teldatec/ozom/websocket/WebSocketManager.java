/*
 * Keeps one WebSocket connection to a server, sends JSON commands over it and turns each JSON
 * message from the server into local broadcasts and updates on the account's API client. A caller
 * builds the manager with a URL and calls connect or openConnection; the socket field is only
 * filled once the connection future completes, and until then every send method returns without
 * sending. Each incoming text frame is parsed and passed to handleMessage, which picks a branch by
 * the message's info type and status. A successful login reply starts a repeating keep-alive
 * timer, and close or end of the socket stops it. A static block sets the TLS context and hostname
 * verifier on the shared HTTP client before any instance connects.
 */
package com.teldatec.ozom.websocket;

import android.content.Intent;
import android.util.Log;

import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import android.support.v4.content.LocalBroadcastManager;
import com.teldatec.ozom.app.App;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Constants;
import com.teldatec.ozom.websocket.DeviceManager;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class WebSocketManager {

    /**
     * Read by openConnection on every attempt, so setUrl only affects the next connection, not one
     * already open.
     */
    private String url;

    private static String TAG = "WebSocketOperation";
    /**
     * The library's shared default client; it is static, so the TLS setup in the static block
     * applies to every manager and every connection made through this client.
     */
    private static com.koushikdutta.async.http.AsyncHttpClient client = com.koushikdutta.async.http.AsyncHttpClient.getDefaultInstance();
    /**
     * Null until the connection future's callback stores the opened socket; send methods check it
     * for null and openness before each send, and closeConnection sets it back to null.
     */
    public WebSocket webSocket;

    /**
     * Created anew by each startKeepAlive; stopKeepAlive cancels it but leaves the reference in
     * place.
     */
    private Timer keepAliveTimer;
    private TimerTask keepAliveTask;

    /**
     * Guards openConnection against starting a second attempt while one is pending; openConnection
     * sets it, and in this class only setConnecting clears it.
     */
    private boolean connecting = false;
    /**
     * When true, handleMessage first forwards every incoming message as a generic broadcast before
     * its type-specific handling.
     */
    private boolean broadcastEnabled = false;
    /**
     * Set true only after a successful login reply, and cleared by stopKeepAlive when a keep-alive
     * timer exists.
     */
    private boolean loggedIn = false;

    /**
     * One parser per manager, reused by the string callback for every text frame the socket
     * receives.
     */
    private final org.json.simple.parser.JSONParser jsonParser;

    static {
        // Runs once when the class loads; any failure below is only logged, so the class still
        // loads and the client keeps whatever TLS settings were applied before the exception.
        try {
            SSLContext sc = SSLContext.getInstance("TLSv1.2");

            // platform default trust manager used to validate the server chain
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the platform's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager defaultTrustManager = null;
            // Takes the first X509TrustManager the factory returns; the loop stops at the first
            // match.
            for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    defaultTrustManager = (X509TrustManager) trustManager;
                    break;
                }
            }
            // Thrown here so the catch below logs it and the client's SSL context is left
            // unchanged.
            if (defaultTrustManager == null) {
                throw new KeyManagementException("No default X509TrustManager available");
            }
            // Final copy so the anonymous trust manager below can capture it.
            final X509TrustManager platformTrustManager = defaultTrustManager;

            // Trust manager that validates certificate chains against the platform default
            TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                // Issuer list and client checks are passed through unchanged to the platform
                // manager.
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return platformTrustManager.getAcceptedIssuers();
                }

                public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
                    platformTrustManager.checkClientTrusted(arg0, arg1);
                }

                // Walks every certificate in the presented chain and skips null entries or ones
                // whose critical-extension set is null.
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    for (X509Certificate tmp : chain) {
                        // drop the critical flag of the key usage extension
                        if (tmp != null && tmp.getCriticalExtensionOIDs() != null) {
                            tmp.getCriticalExtensionOIDs().remove( "2.5.29.15" );
                        }
                    }
                    // The platform manager makes the actual decision: if it throws
                    // CertificateException, the exception leaves this method and the handshake
                    // fails.
                    platformTrustManager.checkServerTrusted(chain, authType);
                }
            }
            };
            // Null key managers and a null SecureRandom leave those choices to the provider
            // defaults; only the trust manager is supplied here.
            sc.init(null, trustAllCerts, null);
            // From here on every TLS connection made through the shared client uses this context.
            client.getSSLSocketMiddleware().setSSLContext(sc);
            // Hostname checks on the shared client go through this verifier instead of the default
            // one.
            client.getSSLSocketMiddleware().setHostnameVerifier(new com.teldatec.ozom.security.tls.ServerHostnameVerifier());
        } catch (NoSuchAlgorithmException ex) {
            Log.w(TAG, "Could not initialize TLS", ex);
        } catch (KeyManagementException ex) {
            Log.w(TAG, "Could not initialize TLS", ex);
        } catch (Exception ex) {
            Log.w(TAG, "Could not initialize TLS", ex);
        }
    }

    /*** WebSocketManager  ***/
    public WebSocketManager(String url) {
        // Only stores the URL; no connection is made until openConnection or connect is called.
        this.url = url;
        jsonParser = new org.json.simple.parser.JSONParser();
    }

    /**
     * When true, sendAction and sendPayload add a fresh requestId to every outgoing object.
     */
    private boolean requestIdEnabled = true;

    public String getUrl() {
        return url;
    }

    /**
     * Takes effect on the next openConnection; an open socket stays connected to the old URL.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Builds a flat JSON object from an action name plus string pairs and sends it; if no socket
     * is open the call does nothing and reports nothing. The action must not be null, since
     * isEmpty is called on it.
     */
    public void sendAction(String action, Map<String, String> data) {
        if (webSocket == null || !webSocket.isOpen())
            return;

        org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();

        // An empty action adds no action key at all, so the object holds only the data pairs and
        // the request id.
        if (!action.isEmpty())
        {
            jsonObject.put("action", action);
        }

        // Data is put after the action, so a data entry with key action replaces the parameter:
        // action "login" with data {action: "x"} sends action "x".
        if (data != null) {
            Set set = data.entrySet();
            Iterator i = set.iterator();

            while (i.hasNext()) {
                Map.Entry me = (Map.Entry) i.next();
                // Every key and value must be a String; any other type throws ClassCastException
                // here, outside the try, and reaches the caller.
                String valueToAdd = (String) me.getValue();

                String valueKey = (String) me.getKey();
                jsonObject.put(valueKey, valueToAdd);
            }
        }

        // Added last, so it replaces any requestId key the caller passed in data.
        if (requestIdEnabled) {
            String requestId = App.generateUuid();
            jsonObject.put("requestId", requestId);
        }

        try {
            // Pauses the caller for up to 100 ms before every send; wait releases the monitor
            // while waiting. If the thread is interrupted, the exception is logged by the catch
            // below and the message is not sent.
            synchronized (this) {
                this.wait(100);
            }
            webSocket.send(jsonObject.toJSONString());
        } catch (Exception e) {
            Log.wtf(TAG, "sending failed: " + e.getMessage());
        }
    }

    /**
     * Same flow as sendAction, but values may be any object json-simple can serialize, such as
     * nested maps, lists or numbers; keys must still be Strings.
     */
    public void sendPayload(Map<String, Object> data) {
        if (webSocket == null || !webSocket.isOpen())
            return;

        org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();

        if (data != null) {
            Set set = data.entrySet();
            Iterator i = set.iterator();

            while (i.hasNext()) {
                Map.Entry me = (Map.Entry) i.next();
                Object valueToAdd = me.getValue();

                String valueKey = (String) me.getKey();
                jsonObject.put(valueKey, valueToAdd);
            }
        }

        if (requestIdEnabled) {
            String requestId = App.generateUuid();
            jsonObject.put("requestId", requestId);
        }

        try {
            synchronized (this) {
                this.wait(100);
            }
            webSocket.send(jsonObject.toJSONString());
        } catch (Exception e) {
            Log.wtf(TAG, "sending failed: " + e.getMessage());
        }
    }

    /**
     * Safe to call repeatedly: with no timer it does nothing, and cancelling an already cancelled
     * timer has no further effect.
     */
    private void stopKeepAlive() {
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();

            // loggedIn is cleared only when a timer existed, so startKeepAlive, which calls this,
            // also resets it to false.
            loggedIn = false;
        }
    }

    /**
     * Reads common fields from a server message, optionally rebroadcasts it, then runs the first
     * branch whose info type matches. If no type matches, the app is logged out only when the
     * status equals the error status and the data text is exactly "Not authorized."; any other
     * unmatched message is ignored. Exceptions from casts here are not caught and go back to the
     * caller.
     */
    public void handleMessage(org.json.simple.JSONObject jsonObject) {
        org.json.simple.JSONArray array = new org.json.simple.JSONArray();

        // Each header field defaults to "" when missing; a present value that is not a String
        // throws ClassCastException here.
        String infoType = "";
        if (jsonObject.containsKey(Constants.infoType)) {
            infoType = (String) jsonObject.get(Constants.infoType);
        }

        String actionStatus = "";
        if (jsonObject.containsKey("status")) {
            actionStatus = (String) jsonObject.get("status");
        }

        Intent intent = null;
        // With no data key, dataObj stays a plain Object, so branches that cast it to JSONObject
        // or JSONArray throw ClassCastException for such messages.
        Object dataObj = new Object();
        String dataText = "";
        // dataText is the string itself, or the JSON text of an object or array; any other type,
        // such as a number or boolean, leaves it as "", so data 5 gives dataText "".
        if (jsonObject.containsKey(Constants.dataKey)) {
            dataObj = jsonObject.get(Constants.dataKey);
            if (dataObj instanceof String) {
                dataText = (String) dataObj;
            } else if (dataObj instanceof org.json.simple.JSONObject) {
                dataText = ((org.json.simple.JSONObject) dataObj).toJSONString();
            } else if (dataObj instanceof org.json.simple.JSONArray) {
                dataText = ((org.json.simple.JSONArray) dataObj).toJSONString();
            }
        }

        String gatewayId = "";
        if (jsonObject.containsKey("gatewayId")) {
            gatewayId = (String) jsonObject.get("gatewayId");
        }

        String username = "";
        String password = "";
        String publicIp = "";
        // Only read by the login branch, which stores it when no public IP has been stored yet.
        if (jsonObject.containsKey("public_ip")) {
            publicIp = (String) jsonObject.get("public_ip");
        }

        String cached = "";
        if (jsonObject.containsKey("cached")) {
            cached = (String) jsonObject.get("cached");
        }

        // The generic broadcast goes out before the type-specific one, so a listener of both gets
        // the raw message first.
        if (getBroadcastEnabled()) {
            // broadcast the received action to everybody who acts as a listener
            //
            Intent messageIntent = new Intent("onWsMessageReceived");

            // Forward data from server to that listener
            messageIntent.putExtra("message", jsonObject.toJSONString());

            messageIntent.putExtra("gatewayId", gatewayId);

            if (jsonObject.containsKey("rapp")) {
                String rapp = (String) jsonObject.get("rapp");
                messageIntent.putExtra("rapp", rapp);
            }

            LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(messageIntent);
        }

        // Success needs both the ok status and data text exactly "available"; any other
        // combination reports not available.
        if (infoType.equals(Constants.checkUsernameAction)) {
            if (actionStatus.equals(Constants.okStatus) && dataText.equals("available")) {
                intent = new Intent("onCheckUserNameStillAvailable");
                intent.putExtra("message", "Username is available!");
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onCheckUserNameNotAvailable");
                intent.putExtra("message", "Username not available or error!");
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.signupAction)) {
            if (actionStatus.equals(Constants.okStatus)) {

                // post success message
                //
                intent = new Intent("onSignUpSuccess");
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onSignUpError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.loginAction)) {
            if (actionStatus.equals(Constants.okStatus)) {
                // startKeepAlive runs first because its stopKeepAlive call clears loggedIn;
                // setting loggedIn before it would leave it false.
                startKeepAlive();
                loggedIn = true;
                // the user's profile, which the account screen shows and compares with
                Account.getSession().userInfo();

                // The login reply's data must be a JSON object; the gateway list is read from it
                // below.
                jsonObject = (org.json.simple.JSONObject) dataObj;

                username = Account.getUsername();
                password = Account.getPassword();

                // Stays onFirstLoginSuccess when the data holds no gateways key or an empty list;
                // only a non-empty list turns it into onLoginSuccess.
                intent = new Intent("onFirstLoginSuccess");
                if (jsonObject.containsKey("gateways")) {
                    array = (org.json.simple.JSONArray) jsonObject.get("gateways");

                    // The stored gateway list is replaced, not merged, and the first entry becomes
                    // the current gateway.
                    if (array.size() > 0) {
                        // user has access to a gateway, no activation required
                        //
                        Account.getApiClient().clearGateways();
                        Account.getApiClient().loadGateways(array);
                        Account.getApiClient().determineCurrentGateway(0);

                        intent = new Intent("onLoginSuccess");
                    } else {
                        // user has no access to a gateway
                        intent = new Intent("onFirstLoginSuccess");
                    }
                }

                // An already stored public IP is never overwritten by later login replies.
                if (!publicIp.isEmpty()) {
                    if (App.logoutAccount.getPublicIp() == null) {
                        App.logoutAccount.setPublicIp(publicIp);
                    }
                }

                intent.putExtra("message", "Login was successfull!");
                if (!username.isEmpty()) {
                    intent.putExtra("username", username);
                }

                if (!password.isEmpty()) {
                    intent.putExtra("password", password);
                }

                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onLoginFailed");
                intent.putExtra("message", "Login was unsuccessfull!");
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.gatewayInfoAction)) {
            // The cached header is passed along so the API client can treat cached and live
            // gateway info differently.
            if (actionStatus.equals(Constants.okStatus)) {
                intent = new Intent("onGatewayInfoReceived");
                intent.putExtra("message", "GatewayInfo Received!");
                intent.putExtra("gatewayId", gatewayId);
                intent.putExtra(Constants.dataKey, dataText);

                // A successful gateway info reply must carry an object as data.
                jsonObject = (org.json.simple.JSONObject) dataObj;
                Account.getApiClient().updateGatewayObject(jsonObject, gatewayId, cached);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                // On error the data text, normally the error message, is passed to the API client
                // together with the gateway id.
                Account.getApiClient().refreshGatewayState(gatewayId, dataText);
                intent = new Intent("onGatewayInfoError");
                intent.putExtra("message", dataText);
                intent.putExtra("gatewayId", gatewayId);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.deviceKey)) {
            // Device pushes have no status check: every such message updates the device store and
            // is broadcast, and its data must be a JSON object.
            intent = new Intent("onDeviceReceived");
            intent.putExtra("message", "Device Received!");
            intent.putExtra(Constants.dataKey, dataText);
            intent.putExtra("gatewayId", gatewayId);

            jsonObject = (org.json.simple.JSONObject) dataObj;

            if (jsonObject.containsKey("id")) {
                String deviceId = (String) jsonObject.get("id");
                intent.putExtra("deviceId", deviceId);
            }

            Account.getApiClient().insertOrUpdateDevice(jsonObject, gatewayId);
            LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
        } else if (infoType.equals(Constants.deviceListAction)) {
            if (actionStatus.equals(Constants.okStatus)) {
                // The session's waiting flag is cleared on both success and error, so a waiting
                // state ends whatever the reply.
                if (Account.getSession().getWaiting()) {
                    Account.getSession().setWaiting(false);
                }

                intent = new Intent("onDevicesReceived");
                intent.putExtra("message", "Devices Received!");
                intent.putExtra(Constants.dataKey, dataText);
                intent.putExtra("gatewayId", gatewayId);

                // A successful device list reply must carry an array as data.
                array = (org.json.simple.JSONArray) dataObj;

                Account.getApiClient().createOrUpdateDeviceList(array, gatewayId);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                if (Account.getSession().getWaiting()) {
                    Account.getSession().setWaiting(false);
                }

                intent = new Intent("onGetDeviceListError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.getDevicesAction)) {
            if (actionStatus.equals(Constants.okStatus)) {
                if (Account.getSession().getWaiting()) {
                    Account.getSession().setWaiting(false);
                }
                intent = new Intent("onGetDevicesSuccess");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                if (Account.getSession().getWaiting()) {
                    Account.getSession().setWaiting(false);
                }
                intent = new Intent("onGetDevicesError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.updateUserAction)) {
            if (actionStatus.equals(Constants.okStatus)) {
                // post success message
                //
                intent = new Intent("onUpdateUserSuccess");
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onUpdateUserError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.inviteAction)) {
            if (actionStatus.equals(Constants.okStatus)) {
                // post success message
                //
                intent = new Intent("onInviteUserSuccess");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onInviteUserError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.userInvitedAction)) {
            if (actionStatus.equals(Constants.okStatus)) {
                // post success message
                //
                intent = new Intent("onUserInvitedSuccess");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onUserInvitedError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.activateGatewayAction)) {
            if (actionStatus.equals(Constants.okStatus)) {
                // The intent defaults to failure, so a reply whose data has no gateways key
                // reports onActivateGatewayFailed even with ok status.
                jsonObject = (org.json.simple.JSONObject) dataObj;
                intent = new Intent("onActivateGatewayFailed");

                if (jsonObject.containsKey("gateways")) {
                    array = (org.json.simple.JSONArray) jsonObject.get("gateways");

                    if (array.size() > 0) {
                        // user has access to a gateway or was activated, no activation required
                        //
                        Account.getApiClient().clearGateways();
                        Account.getApiClient().loadGateways(array);
                        // Unlike login, the current gateway is chosen by the gatewayId header of
                        // this message, not by list position.
                        Account.getApiClient().selectGatewayById(gatewayId);

                        intent = new Intent("onActivateGatewaySuccess");
                    } else {
                        // user has no access to a gateway
                        intent = new Intent("onActivateGatewayFailed");
                    }
                }
                intent.putExtra("gatewayId", gatewayId);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onActivateGatewayError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.checkGatewayAction)) {
            if (actionStatus.equals(Constants.okStatus)) {
                intent = new Intent("onCheckGatewaySuccess");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onCheckGatewayError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.deactivateGatewayAction)) {
            if (actionStatus.equals(Constants.okStatus)) {
                // Same default-to-failure rule as activation when the data lacks a gateways key.
                jsonObject = (org.json.simple.JSONObject) dataObj;
                intent = new Intent("onDeActivateGatewayFailed");

                if (jsonObject.containsKey("gateways")) {
                    array = (org.json.simple.JSONArray) jsonObject.get("gateways");

                    // The stored list is cleared before the size check, so an empty gateways list
                    // leaves the client with no gateways and reports failure.
                    Account.getApiClient().clearGateways();
                    if (array.size() > 0) {
                        Account.getApiClient().loadGateways(array);

                        intent = new Intent("onDeActivateGatewaySuccess");
                    } else {
                        intent = new Intent("onDeActivateGatewayFailed");
                    }
                }
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onDeActivateGatewayError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.pairAction)) {
            // Success needs both the ok status and data text exactly "pairing"; data "ok" with ok
            // status still reports onPairingError.
            if (actionStatus.equals(Constants.okStatus) && dataText.equals("pairing")) {
                intent = new Intent("onPairing");
                intent.putExtra("gatewayId", gatewayId);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onPairingError");
                intent.putExtra("message", dataText);
                intent.putExtra("gatewayId", gatewayId);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.newDeviceJoiningAction)) {
            if (actionStatus.equals(Constants.okStatus)) {
                intent = new Intent("onNewDeviceJoining");
                intent.putExtra("gatewayId", gatewayId);

                String deviceId = "";
                String appId = "";
                String pairState = "";
                String ts = "";

                // These fields are read from the top level of the message, not from its data
                // object.
                if (jsonObject.containsKey("id")) {
                    deviceId = (String) jsonObject.get("id");
                    intent.putExtra("deviceId", deviceId);
                }

                if (jsonObject.containsKey("appId")) {
                    appId = (String) jsonObject.get("appId");
                    intent.putExtra("appId", appId);
                }

                if (jsonObject.containsKey("pairState")) {
                    pairState = (String) jsonObject.get("pairState");
                    intent.putExtra("pairState", pairState);
                }

                if (jsonObject.containsKey("ts")) {
                    // toString accepts numeric timestamps as well as strings: ts 1500 becomes
                    // "1500".
                    ts = jsonObject.get("ts").toString();
                    intent.putExtra("ts", ts);
                }

                // Fields missing from the message are passed here as "".
                Account.getApiClient().forwardRequest(gatewayId, deviceId, pairState, appId, ts);

                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onPairingError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.pairingHistoryAction)) {
            if (actionStatus.equals(Constants.okStatus)) {
                // The info type constant itself is the broadcast action, and its error form is the
                // same string with "Error" appended.
                intent = new Intent(Constants.pairingHistoryAction);
                intent.putExtra("gatewayId", gatewayId);
                array = (org.json.simple.JSONArray) dataObj;
                Account.getApiClient().updateGatewayData(gatewayId, array);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent(Constants.pairingHistoryAction + "Error");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.updateGatewayAction)) {
            if (actionStatus.equals(Constants.okStatus)) {
                intent = new Intent("onUpdateGatewayReceived");
                jsonObject = (org.json.simple.JSONObject) dataObj;

                // The header gatewayId is replaced by the id inside the data object, or by "" when
                // the data has none.
                gatewayId = "";
                if (jsonObject.containsKey("id")) {
                    gatewayId = (String) jsonObject.get("id");
                }
                intent.putExtra("gatewayId", gatewayId);

                Account.getApiClient().addDevice(jsonObject, gatewayId);

                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onUpdateGatewayError");
                // The error branch also casts data to a JSON object, so an error reply with string
                // data throws here before any broadcast.
                jsonObject = (org.json.simple.JSONObject) dataObj;

                gatewayId = "";
                if (jsonObject.containsKey("id")) {
                    gatewayId = (String) jsonObject.get("id");
                }

                intent.putExtra("gatewayId", gatewayId);
                intent.putExtra("message", dataText);

                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.deleteDeviceAction)) {
            if (actionStatus.equals(Constants.okStatus)) {
                intent = new Intent("onDeviceDeleted");
                intent.putExtra("message", "Device Deleted!");
                intent.putExtra("gatewayId", gatewayId);

                String deviceId = "";
                // deviceId comes from the top level of the message; when missing,
                // removeGatewayDevice is called with "".
                if (jsonObject.containsKey("deviceId")) {
                    deviceId = (String) jsonObject.get("deviceId");
                    intent.putExtra("deviceId", deviceId);
                }

                Account.getApiClient().removeGatewayDevice(deviceId, gatewayId);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onDeleteDeviceError");
                intent.putExtra("gatewayId", gatewayId);
                if (jsonObject.containsKey("deviceId")) {
                    String deviceId = (String) jsonObject.get("deviceId");
                    intent.putExtra("deviceId", deviceId);
                }
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.setModeAction)) {
            if (actionStatus.equals(Constants.okStatus)) {

                // post success message
                //
                intent = new Intent("onSetModeSuccess");
                intent.putExtra("message", dataText);
                intent.putExtra("mode", dataText);
                intent.putExtra("gatewayId", gatewayId);

                // The mode is stored only when the reply's gateway is the current one; replies for
                // other gateways are broadcast without changing stored state.
                if (Account.getApiClient().getCurrentGateway().getGatewayId().equals(gatewayId)) {
                    Account.getApiClient().getCurrentGateway().setMode(dataText);
                }
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onSetModeError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.getRulesAction)) {
            if (actionStatus.equals(Constants.okStatus)) {

                intent = new Intent("onGetRulesSuccess");
                intent.putExtra("gatewayId", gatewayId);

                // If a successful reply's data is not an array, nothing is stored and no broadcast
                // is sent.
                if (dataObj instanceof org.json.simple.JSONArray) {
                    array = (org.json.simple.JSONArray) dataObj;
                    Account.getApiClient().createOrUpdateRulesList(array, gatewayId);
                    LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
                }
            } else {
                intent = new Intent("onGetRulesError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.ruleTriggeredAction)) {
            if (actionStatus.equals(Constants.okStatus)) {

                intent = new Intent("onRuleTriggeredSuccess");
                intent.putExtra("gatewayId", gatewayId);
                intent.putExtra("ruleId", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onRuleTriggeredError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.saveRuleAction)) {
            if (actionStatus.equals(Constants.okStatus)) {

                intent = new Intent("onSaveRuleSuccess");
                intent.putExtra("gatewayId", gatewayId);
                intent.putExtra("ruleId", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onSaveRuleError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.saveRulesAction)) {
            if (actionStatus.equals(Constants.okStatus)) {

                intent = new Intent("onSaveRulesSuccess");
                intent.putExtra("gatewayId", gatewayId);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onSaveRulesError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.userInfoAction)) {
            if (actionStatus.equals(Constants.okStatus)) {
                intent = new Intent("onUserInfoReceived");
                intent.putExtra("message", dataText);

                jsonObject = (org.json.simple.JSONObject) dataObj;
                // The user info object replaces the fields held by App.logoutAccount, as read by
                // fromJson.
                App.logoutAccount.fromJson(jsonObject);

                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onUserInfoError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.forgotPasswordAction)) {
            if (actionStatus.equals(Constants.okStatus)) {
                intent = new Intent("onForgotPasswordReceived");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onForgotPasswordError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.alertListAction)) {
            if (actionStatus.equals(Constants.okStatus)) {

                intent = new Intent("onAlertListReceived");
                intent.putExtra("message", dataText);
                intent.putExtra("gatewayId", gatewayId);

                array = (org.json.simple.JSONArray) dataObj;
                Account.getApiClient().updateAlertList(array, gatewayId);

                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onAlertListError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.alertKey)) {
            if (actionStatus.equals(Constants.okStatus)) {

                intent = new Intent("onAlertReceived");
                intent.putExtra("message", dataText);
                intent.putExtra("gatewayId", gatewayId);

                jsonObject = (org.json.simple.JSONObject) dataObj;
                Account.getApiClient().updateAlertEntry(jsonObject, gatewayId);

                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onAlertError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.retireAlertsAction)) {
            if (actionStatus.equals(Constants.okStatus)) {

                array = (org.json.simple.JSONArray) dataObj;
                // A successful reply must carry an array as data, which is passed to
                // updateUserList for the header's gateway.
                Account.getApiClient().updateUserList(array, gatewayId);

                intent = new Intent("onRetireAlertsReceived");
                intent.putExtra("message", dataText);
                intent.putExtra("gatewayId", gatewayId);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onRetireAlertsError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.eventLogAction)) {
            if (actionStatus.equals(Constants.okStatus)) {

                intent = new Intent("onEventLogReceived");
                intent.putExtra("message", dataText);
                intent.putExtra("gatewayId", gatewayId);

                array = (org.json.simple.JSONArray) dataObj;

                // The event log array is handed to the API client for the header's gateway before
                // the broadcast.
                Account.getApiClient().forwardToGateway(array, gatewayId);

                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onEventLogError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.eventKey)) {
            if (actionStatus.equals(Constants.okStatus)) {

                intent = new Intent("onEventReceived");
                intent.putExtra("message", dataText);
                intent.putExtra("gatewayId", gatewayId);

                jsonObject = (org.json.simple.JSONObject)dataObj;
                Account.getApiClient().updateRule(jsonObject, gatewayId);

                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onEventError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.disinviteAction)) {
            if (actionStatus.equals(Constants.okStatus)) {

                intent = new Intent("onDisInviteReceived");

                if (intent.hasExtra("username") && !intent.getStringExtra("username").isEmpty())
                {
                    String usernameToDelete = intent.getStringExtra("username");
                    intent.putExtra("username", usernameToDelete);
                }
                intent.putExtra("message", dataText);

                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onDisinviteError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.removeRuleAction)) {
            if (actionStatus.equals(Constants.okStatus)) {

                intent = new Intent("onRemoveRuleReceived");

                intent.putExtra("message", dataText);
                // The data text is used as the id passed to removeDevice.
                Account.getApiClient().removeDevice(dataText, gatewayId);

                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onRemoveRuleError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.removeRulesAction)) {
            if (actionStatus.equals(Constants.okStatus)) {

                intent = new Intent("onRemoveRulesReceived");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onRemoveRulesError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.startStreamingAction)) {
            if (actionStatus.equals(Constants.okStatus)) {
                intent = new Intent("onStartStreamingReceived");

                // deviceId, sessionId and url are read from the top level of the message and
                // default to "" when missing.
                String deviceId = "";
                if (jsonObject.containsKey("deviceId")) {
                    deviceId = (String) jsonObject.get("deviceId");
                }

                String sessionId = "";
                if (jsonObject.containsKey("sessionId")) {
                    sessionId = (String) jsonObject.get("sessionId");
                }

                // This local shadows the field, so the manager's connection URL is not changed.
                String url = "";
                if (jsonObject.containsKey("url")) {
                    url = (String) jsonObject.get("url");
                }

                intent.putExtra("deviceId", deviceId);
                intent.putExtra("gatewayId", gatewayId);
                intent.putExtra("sessionId", sessionId);
                intent.putExtra("url", url);

                // The thumbnail extra is added only when present and non-empty, so listeners must
                // treat it as optional.
                if (jsonObject.containsKey("thumbnail")) {
                    String thumbnail = (String) jsonObject.get("thumbnail");
                    if (thumbnail != null && !thumbnail.isEmpty()) {
                        intent.putExtra("thumbnail", thumbnail);
                    }
                }

                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                // The error broadcast still carries deviceId and gatewayId so a listener can tell
                // which stream failed.
                String deviceId = "";
                if (jsonObject.containsKey("deviceId")) {
                    deviceId = (String) jsonObject.get("deviceId");
                }

                intent = new Intent("onStartStreamingError");
                intent.putExtra("deviceId", deviceId);
                intent.putExtra("gatewayId", gatewayId);
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.pairWiFiAction)) {
            if (actionStatus.equals(Constants.okStatus)) {

                intent = new Intent("onPairWifiReceived");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onPairWifiError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.tabletReadyAction)) {
            if (actionStatus.equals(Constants.okStatus)) {

                intent = new Intent("onTabletReadyReceived");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onTabletReadyError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.lockDeviceAction)) {
            if (actionStatus.equals(Constants.okStatus)) {

                intent = new Intent("onLockDeviceReceived");
                intent.putExtra("message", dataText);
                intent.putExtra("gatewayId", gatewayId);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onLockDeviceError");
                intent.putExtra("message", dataText);
                intent.putExtra("gatewayId", gatewayId);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.cameraMoveAbsoluteAction)) {
            if (actionStatus.equals(Constants.okStatus)) {

                intent = new Intent("onCameraMoveAbsoluteSuccess");
                intent.putExtra("gatewayId", gatewayId);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onCameraMoveAbsoluteError");
                intent.putExtra("gatewayId", gatewayId);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.cameraMoveAction)) {
            if (actionStatus.equals(Constants.okStatus)) {

                intent = new Intent("onCameraMoveSuccess");
                intent.putExtra("gatewayId", gatewayId);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onCameraMoveError");
                intent.putExtra("gatewayId", gatewayId);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.createGroupAction)) {
            if (actionStatus.equals(Constants.okStatus)) {
                intent = new Intent("onCreateGroupSuccess");

                if (gatewayId != null && !gatewayId.isEmpty()) {
                    intent.putExtra("gatewayId", gatewayId);
                }

                if (jsonObject.containsKey("id")) {
                    // String.valueOf accepts numeric ids, so id 12 becomes "12"; a key present
                    // with a null value becomes the text "null".
                    String id = String.valueOf(jsonObject.get("id"));
                    intent.putExtra("id", id);
                }

                if (jsonObject.containsKey("name")) {
                    String name = String.valueOf(jsonObject.get("name"));
                    intent.putExtra("name", name);
                }

                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onCreateGroupError");
                intent.putExtra("gatewayId", gatewayId);

                if (jsonObject.containsKey("name")) {
                    String name = String.valueOf(jsonObject.get("name"));
                    intent.putExtra("name", name);
                }

                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.createGroupAction)) {

        } else if (infoType.equals(Constants.setTimezoneAction)) {
            if (actionStatus.equals(Constants.okStatus)) {
                intent = new Intent("onSetTimeZoneReceived");

                // Extras are added only when the key exists with a non-null value; toString also
                // accepts non-string values.
                if (jsonObject.containsKey("timezone") && jsonObject.get("timezone") != null) {
                    String timezone = jsonObject.get("timezone").toString();
                    intent.putExtra("timezone", timezone);
                }

                intent.putExtra("gatewayId", gatewayId);

                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onSetTimeZoneError");
                intent.putExtra("message", dataText);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.setTempUnitAction)) {
            if (actionStatus.equals(Constants.okStatus)) {
                intent = new Intent("onSetTempUnitReceived");

                if (jsonObject.containsKey("unit") && jsonObject.get("unit") != null) {
                    String unit = jsonObject.get("unit").toString();
                    intent.putExtra("unit", unit);
                }

                intent.putExtra("gatewayId", gatewayId);

                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {
                intent = new Intent("onSetTempUnitError");
                intent.putExtra("message", dataText);
                intent.putExtra("gatewayId", gatewayId);

                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.attributeReportAction)) {

        } else if (infoType.equals(Constants.scheduleListAction)) {

        } else if (infoType.equals(Constants.wishListAction)) {

        } else if (infoType.equals(Constants.keepAliveAction)) {
            // Keep-alive replies, like the three empty branches before this one, need no handling;
            // matching them here keeps them from reaching the authorization fallback at the end.
            if (actionStatus.equals(Constants.okStatus)) {

            }
        } else if (infoType.equals(Constants.getSnapshotsAction)) {
            if (actionStatus.equals(Constants.okStatus)) {
                intent = new Intent("onGetSnapshotsReceived");
                intent.putExtra("gatewayId", gatewayId);

                // These values come from the top level of the message and default to "" when
                // missing.
                String videoUrl = "";
                if (jsonObject.containsKey("videoUrl")) {
                    videoUrl = (String) jsonObject.get("videoUrl");
                }

                String thumbnail = "";
                if (jsonObject.containsKey("thumbnail")) {
                    thumbnail = (String) jsonObject.get("thumbnail");
                }

                String alertId = "";
                if (jsonObject.containsKey("alertId")) {
                    alertId = (String) jsonObject.get("alertId");
                }
                // alertId is always put, so listeners get "" rather than a missing extra.
                intent.putExtra("alertId", alertId);

                // A successful snapshot reply is broadcast only when its data is an array and the
                // API client reports that the alert was updated; otherwise it is only logged.
                if (dataObj instanceof org.json.simple.JSONArray) {
                    array = (org.json.simple.JSONArray) dataObj;
                    boolean success = Account.getApiClient().updateAlertWithSnapshot(array, gatewayId, alertId, videoUrl, thumbnail);
                    if (success)
                    {
                        LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
                    } else {
                        Log.w(TAG, "onMessageReceived - " + Constants.getSnapshotsAction + " status: " + actionStatus + " - not updated");
                    }
                } else {
                    Log.w(TAG, "onMessageReceived - " + Constants.getSnapshotsAction + " - dataObj not instance of JsonArray");
                }
            } else {
                intent = new Intent("onGetSnapshotsError");
                intent.putExtra("message", dataText);
                intent.putExtra("gatewayId", gatewayId);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType.equals(Constants.getSnapshotsAction)) {
            intent = new Intent("onRequestCameraAction");

            String deviceId = "";
            if (jsonObject.containsKey("deviceId")) {
                deviceId = jsonObject.get("deviceId").toString();
            }

            intent.putExtra("deviceId", deviceId);

            LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
        } else if (infoType.equals(Constants.reqCameraActAction)) {
			// The info type constant is reused as the broadcast action; deviceId is read from the
			// top level and defaults to "".
			intent = new Intent(Constants.reqCameraActAction);

			String deviceId = "";
			if (jsonObject.containsKey("deviceId")) {
                deviceId = jsonObject.get("deviceId").toString();
			}

			intent.putExtra("deviceId", deviceId);

			LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
		} else if (infoType.equals(Constants.gatewayActionName)) {
            // action to activate a device
            //
			if (actionStatus.equals(Constants.okStatus)) {

                // The gatewayId and data extras are read again here via toString, so non-string
                // values pass through as their text form.
                intent = new Intent(Constants.gatewayActionName);

                String gatewayIdActivated = "";
                if (jsonObject.containsKey("gatewayId")) {
                    gatewayIdActivated = jsonObject.get("gatewayId").toString();
                }

                String data = "";
                if (jsonObject.containsKey("data")) {
                    // Unlike dataText, this uses toString on the raw value, so a numeric data
                    // value still yields text.
                    data = jsonObject.get("data").toString();
                }

                intent.putExtra("gatewayId", gatewayIdActivated);
                intent.putExtra("status", actionStatus);
                intent.putExtra("data", data);

                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
			} else {
			    // Failure is broadcast under a fixed action name, with the status so listeners can
			    // tell which status came back.
			    intent = new Intent("activateDeviceFailed");
                String gatewayIdAuthFailed = "";
                if (jsonObject.containsKey("gatewayId")) {
                    gatewayIdAuthFailed = jsonObject.get("gatewayId").toString();
                }
				intent.putExtra("gatewayId", gatewayIdAuthFailed);
                intent.putExtra("status", actionStatus);
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        } else if (infoType == null || actionStatus == null || !actionStatus.equals(Constants.errorStatus)
                || dataText == null || dataText.isEmpty()) {

        } else if (dataText != null && !dataText.isEmpty() && dataText.equals("Not authorized.")) {

            // Not authorized - logout
            //
            App.logout();
        }
    }

    /**
     * The only way to clear the connecting flag; until false is passed here, each openConnection
     * after the first returns at once.
     */
    public void setConnecting(boolean value) {
        connecting = value;
    }

    /**
     * Starts an asynchronous connection unless one is open or pending; results are reported only
     * by broadcasts. extraMessage must not be null, as isEmpty is called on it in the callbacks,
     * and a non-empty value is added to each connect and close broadcast.
     */
    public void openConnection(final String extraMessage) {
        if (webSocket != null && webSocket.isOpen()) {
            Log.d(TAG, "openConnection - still open");
            return;
        }

        // A pending attempt blocks new ones without any broadcast, so callers get no reply for a
        // call dropped here.
        if (connecting) {
            return;
        }

        connecting = true;

        // A previous future is cancelled and dropped so the callbacks of a stale attempt are not
        // the ones tracked; the isCancelled and isDone checks only log.
        if (webSocketFuture != null) {
            Log.d(TAG, "webSocketFuture - not null");

            if (webSocketFuture.isCancelled()) {
                Log.d(TAG, "webSocketFuture - isCancelled");
            }

            if (webSocketFuture.isDone()) {
                Log.d(TAG, "webSocketFuture - isDone");
            }

            // cancel() is called on any previous future and the reference is dropped, so only the
            // newest attempt is tracked.
            webSocketFuture.cancel();
            webSocketFuture = null;
        }

        // The connection requests the "superchat" subprotocol; its connect callback installs the
        // frame handlers and sends the connect broadcast.
        webSocketFuture = client.websocket(url, "superchat", new com.koushikdutta.async.http.AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, WebSocket webSocket) {
                // On error, the field is cleared only when the callback gives no socket; a
                // non-null socket here is logged and the field is left as it was.
                if (ex != null) {
                    Log.e(TAG, "openConnection - onCompleted - error: ", ex);

                    Intent intent;
                    if (webSocket != null) {
                        Log.w(TAG, "webSocket connectCallback - exception occured but websocket not null!!!!!");
                    }
                    else {
                        WebSocketManager.this.webSocket = null;
                        Log.w(TAG, "webSocket connectCallback - exception occured, websocket null, reset wso.websocket");
                    }

                    intent = new Intent("onConnectError");
                    intent.putExtra("message", "Open connection was not successfull!");
                    if (!extraMessage.isEmpty()) {
                        intent.putExtra("extraMessage", extraMessage);
                    }
                    LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
                } else {
                    // webSocket here is the callback parameter, which shadows the field; the field
                    // is only assigned in the future callback below.
                    webSocket.setStringCallback(new WebSocket.StringCallback() {
                        @Override
                        public void onStringAvailable(String message) {
                            try {
                                // The top-level JSON must be an object; an array or other value
                                // throws ClassCastException, which this catch does not handle.
                                org.json.simple.JSONObject jsonObject = (org.json.simple.JSONObject) jsonParser.parse(message);

                                // Empty objects are dropped before dispatch.
                                if (!jsonObject.isEmpty()) {
                                    handleMessage(jsonObject);
                                }
                            } catch (org.json.simple.parser.ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // The empty body discards any data delivered to this callback.
                    webSocket.setDataCallback(new DataCallback() {
                        @Override
                        public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                        }
                    });

                    // Close clears the keep-alive timer and always broadcasts onCloseConnection;
                    // an exception first triggers a connectivity check.
                    webSocket.setClosedCallback(new com.koushikdutta.async.callback.CompletedCallback() {
                        @Override
                        public void onCompleted(Exception ex) {
                            // The finally block sends the close broadcast even if the connectivity
                            // check or stopKeepAlive throws.
                            try {

                                if (ex != null) {
                                    Log.e(TAG, "closeConnection - Error");
                                    App.checkConnectivity(App.isMainThread());
                                }
                                stopKeepAlive();
                            } finally {
                                Intent intent = new Intent("onCloseConnection");
                                intent.putExtra("message", "closeConnection was received!");
                                if (!extraMessage.isEmpty()) {
                                    intent.putExtra("extraMessage", extraMessage);
                                }
                                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
                            }
                        }
                    });

                    // End of the stream does the same cleanup as close but sends no broadcast.
                    webSocket.setEndCallback(new com.koushikdutta.async.callback.CompletedCallback() {
                        @Override
                        public void onCompleted(Exception ex) {
                            if (ex != null) {
                                Log.e(TAG, "endConnection - Error");
                                App.checkConnectivity(App.isMainThread());
                            }
                            stopKeepAlive();
                        }
                    });

                    // Pongs are accepted and ignored; the keep-alive timer does not wait for them.
                    webSocket.setPongCallback(new WebSocket.PongCallback() {
                        @Override
                        public void onPongReceived(String message) {

                        }
                    });

                    // Sent from the connect callback; the field is set by the future callback, so
                    // sends work only once that callback has stored the socket.
                    Intent intent = new Intent("onConnectSuccess");
                    intent.putExtra("message", "Open connection was successful!");
                    if (!extraMessage.isEmpty()) {
                        intent.putExtra("extraMessage", extraMessage);
                    }
                    LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
                }
            }
        });

        // This is where the field gets the opened socket; on error it is only logged and the field
        // keeps its previous value.
        webSocketFuture.setCallback(new com.koushikdutta.async.future.FutureCallback<WebSocket>() {
                              @Override
                              public void onCompleted(Exception e, WebSocket webSocket) {
                                  if (e != null) {
                                      Log.e(TAG, "webSocketFuture - FutureCallback - onCompleted - Error: " + e.getMessage());
                                  } else {
                                      WebSocketManager.this.webSocket = webSocket;
                                  }
                              }
                          }
        );
    }

    public void setBroadcastEnabled(boolean broadcastEnabled) {
        this.broadcastEnabled = broadcastEnabled;
    }


    /**
     * Tracks the newest connection attempt; openConnection and closeConnection cancel it and set
     * it to null.
     */
    Future<WebSocket> webSocketFuture;

    public boolean getConnecting() {
        return connecting;
    }


    /**
     * Sends a ready-made JSON string as is, with no request id added; does nothing when no socket
     * is open.
     */
    public void sendMessage(String json) {
        if (webSocket == null || !webSocket.isOpen())
            return;

        // Null or empty input is logged and dropped instead of being sent as an empty frame.
        if (json == null || json.isEmpty()) {
            Log.w(TAG, "sending aborted because jsonToSend is null or empty");
            return;
        }

        try {
            synchronized (this) {
                this.wait(100);
            }
            webSocket.send(json);
        } catch (Exception e) {
            Log.wtf(TAG, "sending failed: " + e.getMessage());
        }
    }
    public boolean getBroadcastEnabled() {
        return broadcastEnabled;
    }

    /**
     * Same as openConnection with an empty extra message, so its broadcasts carry no extraMessage
     * extra.
     */
    public void connect()
    {
        openConnection("");
    }

    /**
     * Replaces any running keep-alive timer, so one timer runs per manager; this also clears
     * loggedIn through stopKeepAlive.
     */
    public void startKeepAlive() {
        stopKeepAlive();
        // Each tick sends a keep-alive action with the current UTC time and then a ping frame; any
        // exception is logged so the timer thread keeps running.
        keepAliveTask = new TimerTask() {
            public void run() {
            try {

                final Map<String, Object> dataDict = new HashMap<String, Object>();

                dataDict.put("action", Constants.keepAliveCommand);

                // The formatter is built on every run, so no SimpleDateFormat instance is shared
                // across threads; the pattern gives UTC time to the millisecond with a literal Z.
                TimeZone timeZone = TimeZone.getTimeZone("UTC");
                DateFormat formate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                formate.setTimeZone(timeZone);

                dataDict.put("data", formate.format(new Date()));

                // Goes through sendPayload, so it is skipped when no socket is open, gets a
                // request id and waits up to 100 ms on the timer thread.
                sendPayload(dataDict);

                // The ping runs whenever the field is non-null, even after close; an exception
                // from it is caught by the surrounding catch.
                if (webSocket != null) {
                    webSocket.ping(Constants.keepAliveCommand);
                }
            } catch (Exception e) {
                Log.e(TAG, "startOrRestartKeepAliveTimer - timerTaskKeepAlive run - error: " + e.getMessage());
            }
            }
        };

        // A new Timer is needed because a cancelled Timer cannot schedule tasks again.
        this.keepAliveTimer = new Timer();
        // The first run comes 55 seconds after login and then 55 seconds after each run, since
        // Timer.schedule uses a fixed delay.
        this.keepAliveTimer.schedule(keepAliveTask, 55000, 55000);
    }

    /**
     * Sends a ping with an empty payload, only when a socket is open.
     */
    public void ping()
    {
        if (webSocket != null && webSocket.isOpen()) {
            webSocket.ping("");
        }
    }

    /**
     * Clears the socket reference and cancels any pending attempt; afterwards every send method
     * returns early because the field is null.
     */
    public void closeConnection() {

        if (webSocket != null) {
            webSocket = null;
        }

        // Cancelling the future keeps a still pending attempt from being tracked after this call.
        if (webSocketFuture != null) {
            webSocketFuture.cancel();
            webSocketFuture = null;
        }
    }

}
