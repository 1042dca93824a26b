/*
 * Stand-in for the app's cloud service. The real service commands the customers' home gateways, so
 * it is not rebuilt: this small WebSocket server (subprotocol "superchat") only lets the app's code
 * run. Its state lives in memory, seeded from server-data.json beside this file (one demo user,
 * two gateways and their devices), and every reply is built from that state.
 *
 * It answers: login, gatewayInfo, getDevices (with a "deviceList" message), forgotPassword, and
 * takes keepAlive without a reply. gatewayInfo and getDevices need a logged-in connection. Other
 * actions are logged and ignored.
 * Alerts and cameras (logged in): alertList, retireAlerts, getSnapshots (the recordings' files are
 * served over HTTP from media/ beside this file), eventLog, startStreaming (the camera's stream
 * URL), cameraMoveAbsolute and cameraMove (the camera's pan/tilt, pushed back as a "device"
 * message), sendActionCmd (the camera's talk-back audio, no reply) and stopAlarmDevice (silences
 * the gateway's alert sirens, no reply). What happens at home is started with raiseAlert and
 * logEvent, which push an "alert" or an "event" message to the gateway's users; received(action)
 * lists the requests that came in.
 *
 * Start it in-process on a free port of 127.0.0.1 and point the app's "wsurl" setting at it:
 *   StandInServer server = StandInServer.start();
 *   App.saveCredentials(context, username, md5password, server.url());
 *   ...
 *   server.stop();
 */
package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("unchecked")
public class StandInServer {
    // Gateway fields sent in the login reply (Gateway constructor) and in gatewayInfo
    // (Gateway.updateGatewayObject).
    private static final String[] LOGIN_KEYS = {"id", "name", "location", "kind", "vendor", "branch", "connected", "alert_contacts"};
    private static final String[] INFO_KEYS = {"status", "mode", "gagent_api", "gerver", "name", "location", "timezone", "tempUnit",
            "wifi_channel", "zigbee_channel", "kind", "vendor", "branch", "alert_contacts"};

    private final JSONArray users;
    private final JSONArray gateways;
    private final Server server = new Server();
    private final List<JSONObject> received = new ArrayList<>();
    private HttpServer media;

    private StandInServer(JSONObject data) {
        users = (JSONArray) data.get("users");
        gateways = (JSONArray) data.get("gateways");
    }

    /**
     * Loads the seed data, starts listening on a free port of 127.0.0.1 and returns once it listens.
     */
    public static StandInServer start() throws Exception {
        JSONObject data;
        try (Reader in = new InputStreamReader(StandInServer.class.getResourceAsStream("server-data.json"), StandardCharsets.UTF_8)) {
            data = (JSONObject) new JSONParser().parse(in);
        }
        StandInServer standIn = new StandInServer(data);
        standIn.media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        standIn.media.createContext("/media/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/media/".length());
            try (InputStream file = name.contains("/") ? null : StandInServer.class.getResourceAsStream("media/" + name);
                 OutputStream out = exchange.getResponseBody()) {
                byte[] bytes = file == null ? new byte[0] : file.readAllBytes();
                exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : bytes.length);
                out.write(bytes);
            }
        });
        standIn.media.start();
        standIn.server.start();
        if (!standIn.server.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("stand-in server did not start");
        }
        if (standIn.server.failure != null) {
            throw standIn.server.failure;
        }
        return standIn;
    }

    public String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/glient";
    }

    /**
     * Closes every connection (the app's socket sees a close) and stops listening.
     */
    public void stop() {
        media.stop(0);
        try {
            server.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The requests received so far with this action, oldest first. */
    public synchronized List<JSONObject> received(String action) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject request : received) {
            if (action.equals(request.get("action"))) {
                list.add(request);
            }
        }
        return list;
    }

    private synchronized void handle(WebSocket conn, JSONObject request) {
        String action = String.valueOf(request.get("action"));
        received.add(request);
        switch (action) {
            case "login":
                login(conn, request);
                break;
            case "forgotPassword":
                forgotPassword(conn, request);
                break;
            case "keepAlive":
                // the app ignores any keepAlive reply, so none is sent
                break;
            case "gatewayInfo":
                if (loggedIn(conn, action)) {
                    gatewayInfo(conn, request);
                }
                break;
            case "getDevices":
                if (loggedIn(conn, action)) {
                    getDevices(conn, request);
                }
                break;
            case "alertList":
            case "eventLog":
                if (loggedIn(conn, action)) {
                    gatewayList(conn, request, action.equals("alertList") ? "alerts" : "events");
                }
                break;
            case "retireAlerts":
                if (loggedIn(conn, action)) {
                    retireAlerts(conn, request);
                }
                break;
            case "getSnapshots":
                if (loggedIn(conn, action)) {
                    getSnapshots(conn, request);
                }
                break;
            case "startStreaming":
                if (loggedIn(conn, action)) {
                    startStreaming(conn, request);
                }
                break;
            case "cameraMoveAbsolute":
            case "cameraMove":
                if (loggedIn(conn, action)) {
                    cameraMove(conn, request);
                }
                break;
            case "sendActionCmd":
                // talk-back audio (cluster C38D) is played by the camera: nothing is kept or answered
                break;
            case "stopAlarmDevice":
                if (loggedIn(conn, action)) {
                    stopAlarmDevice(conn, request);
                }
                break;
            default:
                // not answered: several of the app's reply branches cast data to an object even on error
                System.err.println("StandInServer: unsupported action " + action);
        }
    }

    private void login(WebSocket conn, JSONObject request) {
        JSONObject user = findUser(request.get("username"));
        if (user == null || !md5((String) user.get("password")).equalsIgnoreCase(String.valueOf(request.get("password")))) {
            conn.setAttachment(null);
            send(conn, reply("login", "error", null, "Invalid username or password."));
            return;
        }
        conn.setAttachment(user);
        JSONArray list = new JSONArray();
        JSONObject levels = (JSONObject) user.get("gateways");
        for (Object o : gateways) {
            JSONObject gateway = (JSONObject) o;
            Object level = levels.get(gateway.get("id"));
            if (level != null) {
                JSONObject view = copy(gateway, LOGIN_KEYS);
                view.put("level", level);
                view.put("cached", "no");
                view.put("users", gatewayUsers(gateway.get("id")));
                list.add(view);
            }
        }
        JSONObject data = new JSONObject();
        data.put("gateways", list);
        send(conn, reply("login", "ok", null, data));
    }

    private void gatewayInfo(WebSocket conn, JSONObject request) {
        String gatewayId = String.valueOf(request.get("gatewayId"));
        JSONObject gateway = findGateway(conn, gatewayId);
        if (gateway == null) {
            send(conn, reply("gatewayInfo", "error", gatewayId, "Unknown gateway."));
            return;
        }
        JSONObject message = reply("gatewayInfo", "ok", gatewayId, copy(gateway, INFO_KEYS));
        message.put("cached", "no");
        send(conn, message);
    }

    private void getDevices(WebSocket conn, JSONObject request) {
        String gatewayId = String.valueOf(request.get("gatewayId"));
        JSONObject gateway = findGateway(conn, gatewayId);
        if (gateway == null) {
            send(conn, reply("getDevices", "error", gatewayId, "Unknown gateway."));
            return;
        }
        send(conn, reply("deviceList", "ok", gatewayId, gateway.get("devices")));
    }

    private void forgotPassword(WebSocket conn, JSONObject request) {
        JSONObject user = findUser(request.get("username"));
        if (user == null) {
            send(conn, reply("forgotPassword", "error", null, "Unknown user."));
        } else {
            send(conn, reply("forgotPassword", "ok", null, "Password reset instructions sent to " + user.get("username") + "."));
        }
    }

    // The gateway's alert or event list (key "alerts" or "events"), newest first.
    private void gatewayList(WebSocket conn, JSONObject request, String key) {
        String gatewayId = String.valueOf(request.get("gatewayId"));
        JSONObject gateway = findGateway(conn, gatewayId);
        String action = String.valueOf(request.get("action"));
        if (gateway == null) {
            send(conn, reply(action, "error", gatewayId, "Unknown gateway."));
            return;
        }
        send(conn, reply(action, "ok", gatewayId, gateway.get(key)));
    }

    private void retireAlerts(WebSocket conn, JSONObject request) {
        String gatewayId = String.valueOf(request.get("gatewayId"));
        JSONObject gateway = findGateway(conn, gatewayId);
        JSONArray alertIds = (JSONArray) request.get("alertIds");
        if (gateway == null || alertIds == null) {
            send(conn, reply("retireAlerts", "error", gatewayId, "Unknown gateway."));
            return;
        }
        for (Object o : (JSONArray) gateway.get("alerts")) {
            JSONObject alert = (JSONObject) o;
            if (alertIds.contains(alert.get("alertId"))) {
                alert.put("status", "retired");
            }
        }
        send(conn, reply("retireAlerts", "ok", gatewayId, alertIds));
    }

    // The alert's recordings; the reply's URL templates point at the media files served over HTTP.
    private void getSnapshots(WebSocket conn, JSONObject request) {
        String gatewayId = String.valueOf(request.get("gatewayId"));
        JSONObject gateway = findGateway(conn, gatewayId);
        Object alertId = request.get("alertId");
        JSONArray entries = gateway == null ? null : (JSONArray) ((JSONObject) gateway.get("snapshots")).get(alertId);
        if (entries == null) {
            send(conn, reply("getSnapshots", "error", gatewayId, "No recording for this alert."));
            return;
        }
        JSONObject message = reply("getSnapshots", "ok", gatewayId, entries);
        String mediaUrl = "http://127.0.0.1:" + media.getAddress().getPort() + "/media/";
        message.put("alertId", alertId);
        message.put("videoUrl", mediaUrl + "{VIDEO}");
        message.put("thumbnail", mediaUrl + "{THUMBNAIL}");
        send(conn, message);
    }

    private void startStreaming(WebSocket conn, JSONObject request) {
        String gatewayId = String.valueOf(request.get("gatewayId"));
        Object deviceId = request.get("deviceId");
        JSONObject camera = findCamera(conn, gatewayId, deviceId);
        JSONObject message = reply("startStreaming", camera == null ? "error" : "ok", gatewayId, camera == null ? "Unknown camera." : "streaming");
        message.put("deviceId", deviceId);
        if (camera != null) {
            message.put("sessionId", UUID.randomUUID().toString());
            message.put("url", camera.get("stream"));
        }
        send(conn, message);
    }

    // cameraMoveAbsolute sets pan and tilt; cameraMove "gohome" moves back to the camera's home.
    private void cameraMove(WebSocket conn, JSONObject request) {
        String action = String.valueOf(request.get("action"));
        String gatewayId = String.valueOf(request.get("gatewayId"));
        JSONObject camera = findCamera(conn, gatewayId, request.get("deviceId"));
        JSONObject device = findDevice(findGateway(conn, gatewayId), request.get("deviceId"));
        JSONObject position = action.equals("cameraMove") ? (camera == null ? null : (JSONObject) camera.get("home")) : request;
        JSONObject panTilt = findCap(device, "C38B");
        if (panTilt == null || position == null || (action.equals("cameraMove") && !"gohome".equals(request.get("direction")))) {
            send(conn, reply(action, "error", gatewayId, "Camera cannot move."));
            return;
        }
        panTilt.put("pan", String.valueOf(position.get("pan")));
        panTilt.put("tilt", String.valueOf(position.get("tilt")));
        send(conn, reply(action, "ok", gatewayId, "moved"));
        push(gatewayId, "device", device);
    }

    // Silences the gateway's sounding sirens: its alerts no longer have a siren to turn off.
    private void stopAlarmDevice(WebSocket conn, JSONObject request) {
        JSONObject gateway = findGateway(conn, String.valueOf(request.get("gatewayId")));
        if (gateway != null) {
            for (Object o : (JSONArray) gateway.get("alerts")) {
                ((JSONObject) o).put("siren_set", "no");
            }
        }
    }

    /**
     * A sensor at home raises an alert: it heads the gateway's alert list and is pushed to the
     * gateway's users. Returns the alert's id.
     */
    public synchronized String raiseAlert(String gatewayId, String deviceId, String title) {
        JSONObject gateway = findGateway(gatewayId);
        JSONObject alert = new JSONObject();
        alert.put("alertId", "a" + UUID.randomUUID());
        alert.put("deviceId", deviceId);
        alert.put("deviceName", findDevice(gateway, deviceId).get("name"));
        alert.put("title", title);
        alert.put("notificationText", title);
        alert.put("status", "");
        alert.put("ts", String.valueOf(System.currentTimeMillis()));
        alert.put("camera_set", "no");
        alert.put("siren_set", "no");
        alert.put("smart_mode", gateway.get("mode"));
        ((JSONArray) gateway.get("alerts")).add(0, alert);
        push(gatewayId, "alert", alert);
        return (String) alert.get("alertId");
    }

    /** A device reports a fact at home: the event heads the gateway's log and is pushed to its users. */
    public synchronized void logEvent(String gatewayId, String deviceId, String fact) {
        JSONObject gateway = findGateway(gatewayId);
        JSONObject event = new JSONObject();
        event.put("id", "e" + UUID.randomUUID());
        event.put("deviceId", deviceId);
        event.put("deviceName", findDevice(gateway, deviceId).get("name"));
        event.put("endpointId", "01");
        event.put("fact", fact);
        event.put("value", "");
        event.put("smart_mode", gateway.get("mode"));
        event.put("ts", String.valueOf(System.currentTimeMillis()));
        ((JSONArray) gateway.get("events")).add(0, event);
        push(gatewayId, "event", event);
    }

    // Sends the message to every logged-in connection whose user has access to the gateway.
    private void push(String gatewayId, String info, JSONObject data) {
        for (WebSocket conn : server.getConnections()) {
            JSONObject user = conn.getAttachment();
            if (user != null && ((JSONObject) user.get("gateways")).containsKey(gatewayId)) {
                send(conn, reply(info, "ok", gatewayId, data));
            }
        }
    }

    private JSONObject findCamera(WebSocket conn, String gatewayId, Object deviceId) {
        JSONObject gateway = findGateway(conn, gatewayId);
        return gateway == null ? null : (JSONObject) ((JSONObject) gateway.get("cameras")).get(deviceId);
    }

    private static JSONObject findDevice(JSONObject gateway, Object deviceId) {
        for (Object o : gateway == null ? new JSONArray() : (JSONArray) gateway.get("devices")) {
            if (((JSONObject) o).get("id").equals(deviceId)) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    // The device's capability entry of this cluster, from its endpoints' incaps and outcaps.
    private static JSONObject findCap(JSONObject device, String clusterId) {
        for (Object e : device == null ? new JSONArray() : (JSONArray) device.get("endpoints")) {
            for (String caps : new String[]{"incaps", "outcaps"}) {
                for (Object cap : (JSONArray) ((JSONObject) e).get(caps)) {
                    if (clusterId.equals(((JSONObject) cap).get("cluster_id"))) {
                        return (JSONObject) cap;
                    }
                }
            }
        }
        return null;
    }

    private boolean loggedIn(WebSocket conn, String action) {
        if (conn.getAttachment() == null) {
            send(conn, reply(action, "error", null, "Not authorized."));
            return false;
        }
        return true;
    }

    private JSONObject findUser(Object username) {
        for (Object o : users) {
            JSONObject user = (JSONObject) o;
            if (username != null && username.toString().equalsIgnoreCase((String) user.get("username"))) {
                return user;
            }
        }
        return null;
    }

    // The gateway with this id, if the connection's user has access to it.
    private JSONObject findGateway(WebSocket conn, String gatewayId) {
        JSONObject user = conn.getAttachment();
        if (!((JSONObject) user.get("gateways")).containsKey(gatewayId)) {
            return null;
        }
        return findGateway(gatewayId);
    }

    private JSONObject findGateway(String gatewayId) {
        for (Object o : gateways) {
            if (gatewayId.equals(((JSONObject) o).get("id"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private JSONArray gatewayUsers(Object gatewayId) {
        JSONArray list = new JSONArray();
        for (Object o : users) {
            JSONObject user = (JSONObject) o;
            Object level = ((JSONObject) user.get("gateways")).get(gatewayId);
            if (level != null) {
                JSONObject entry = copy(user, new String[]{"username", "name", "gender", "created"});
                entry.put("level", level);
                list.add(entry);
            }
        }
        return list;
    }

    private static JSONObject copy(JSONObject source, String[] keys) {
        JSONObject result = new JSONObject();
        for (String key : keys) {
            if (source.containsKey(key)) {
                result.put(key, source.get(key));
            }
        }
        return result;
    }

    private static JSONObject reply(String info, String status, String gatewayId, Object data) {
        JSONObject message = new JSONObject();
        message.put("info", info);
        message.put("status", status);
        if (gatewayId != null) {
            message.put("gatewayId", gatewayId);
        }
        message.put("data", data);
        return message;
    }

    private static void send(WebSocket conn, JSONObject message) {
        if (conn.isOpen()) {
            conn.send(message.toJSONString());
        }
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private class Server extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        Server() {
            super(new InetSocketAddress("127.0.0.1", 0),
                    List.of(new Draft_6455(Collections.emptyList(), List.of(new Protocol("superchat")))));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            Object request;
            try {
                request = new JSONParser().parse(message);
            } catch (Exception e) {
                System.err.println("StandInServer: unreadable message " + message);
                return;
            }
            if (request instanceof JSONObject) {
                handle(conn, (JSONObject) request);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                // the server itself failed, e.g. while binding
                failure = ex;
                started.countDown();
            } else {
                ex.printStackTrace();
            }
        }
    }
}
