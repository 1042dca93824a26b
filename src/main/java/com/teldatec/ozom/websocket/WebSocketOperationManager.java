/*
 * Keeps one shared WebSocket client and turns app requests into sends or connection attempts. Each
 * request method sends at once on a new thread when the socket is open. Otherwise it starts a
 * connect that carries an action name, which is often the login command. A local broadcast
 * receiver handles the results. On success it ends the connect cycle and, based on the carried
 * action and the screen in front, logs in, signs up or checks a username. On error or close it
 * starts a first connect, or retries one second apart, and after the tenth retry gives up and
 * returns the user to the login screen. The receiver, the request methods and the retry timer
 * share connectionAttempts, reconnecting and the static client.
 */
package com.teldatec.ozom.websocket;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.CreateAccountActivity;
import com.teldatec.ozom.app.LoginActivity;
import com.teldatec.ozom.app.MainActivity;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Constants;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WebSocketOperationManager {
  private String tag = "WebSocketOperationMan";
  /**
   * Static, so every instance and any other class that reads it use the same connection; each
   * constructor call replaces it.
   */
  public static WebSocketManager client;
  /**
   * Set true by requestGatewayInfo and cleared when the connection errors or closes.
   */
  private boolean waiting = false;
  /**
   * -1 means no connect cycle is running; startConnecting and connectIfIdle move it to 0, each
   * timed retry raises it by one, and a successful connect resets it. The timer thread writes it
   * while the receiver reads it.
   */
  private volatile int connectionAttempts = -1;
  /**
   * True from scheduling a retry until that retry runs, so more error broadcasts in that second
   * add no second timer.
   */
  private boolean reconnecting = false;
  private Timer reconnectTimer;
  private TimerTask reconnectTask;
  /**
   * Cleared on every connect error or close; other code sets and reads it through the accessors.
   */
  private Boolean lastResult = false;
  private ProgressDialog progressDialog;

  /**
   * Registered by the constructor for four broadcast actions and dispatches on the intent action
   * name.
   */
  private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, Intent intent) {
      intent.getStringExtra("message");
      if (intent.getAction().equals("onConnectSuccess")) {
        // Cleared so that a later sendWhenConnected on a socket that is not open closes it before
        // reopening instead of reopening directly.
        client.setConnecting(false);
        if(progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
        // log in again after a reconnect attempt, or on a fresh connect while the main screen is shown
        boolean loginPerform = false;
        // Worked values: a counter of 3 (third retry succeeded) sets the flag; 0 (first connect of
        // a cycle) does not, so login then depends only on the carried action; -1 sets it only
        // while MainActivity is current.
        if((connectionAttempts>-1 && connectionAttempts<10 && connectionAttempts>0)
                || (connectionAttempts==-1 && App.currentActivity != null && App.currentActivity.getClass() == MainActivity.class)) {
          loginPerform = true;
        }
        // Must come after the flag is computed, since the check reads the counter; resetting ends
        // the cycle so the next failure starts a new one.
        resetAttempts();
          // Either the connect carried the login command or the flag above asks for a new login;
          // the current screen decides how it is done.
          if ((intent.getExtras().containsKey("extraMessage") && intent.getExtras().get("extraMessage") != null && intent.getExtras().get("extraMessage").equals(Constants.loginCommand))
                  || (loginPerform == true)) {
            if (App.currentActivity != null) {
              if (App.currentActivity.getClass() == LoginActivity.class) {
                // Credentials already in Account are preferred; stored username and md5password
                // are the fallback; with neither, the login form is shown.
                if(Account.getUsername() != null && Account.getPassword() != null && !Account.getUsername().isEmpty() && !Account.getPassword().isEmpty()) {
                  ((LoginActivity) App.currentActivity).loginWithCredentials(Account.getUsername(), "", Account.getPassword());
                } else {
                  if(App.getCredential(App.appContext, "username") != null && !App.getCredential(App.appContext, "username").isEmpty() && App.getCredential(App.appContext, "md5password") != null && !App.getCredential(App.appContext, "md5password").isEmpty()) {
                    ((LoginActivity) App.currentActivity).loginWithCredentials(App.getCredential(App.appContext, "username"), "", App.getCredential(App.appContext, "md5password"));
                  } else {
                    ((LoginActivity)App.currentActivity).showLogin();
                  }
                }
              } else if(App.currentActivity.getClass() == CreateAccountActivity.class) {
                // Same credential order as the login screen, but with nothing available only a
                // warning is logged.
                if(Account.getUsername() != null && Account.getPassword() != null && !Account.getUsername().isEmpty() && !Account.getPassword().isEmpty()) {
                  ((CreateAccountActivity) App.currentActivity).signUpWithCredentials(Account.getUsername(), "", Account.getPassword());
                } else {
                  if(App.getCredential(App.appContext, "username") != null && !App.getCredential(App.appContext, "username").isEmpty() && App.getCredential(App.appContext, "md5password") != null && !App.getCredential(App.appContext, "md5password").isEmpty()) {
                    ((CreateAccountActivity) App.currentActivity).signUpWithCredentials(App.getCredential(App.appContext, "username"), "", App.getCredential(App.appContext, "md5password"));
                  } else {
                    Log.w(tag, "onConnectSuccess - login will be tried - account and shared pref credentials missing - onReconnectAttemptLogin");
                  }
                }
              } else if(App.currentActivity.getClass() == MainActivity.class) {
                if(Account.getUsername() != null && Account.getPassword() != null && !Account.getUsername().isEmpty() && !Account.getPassword().isEmpty()) {
                  // login() sends straight away if the socket is open; otherwise it starts another
                  // connect carrying the login command.
                  Map<String, String> params = App.assembleLoginParams();
                  params.put("username", Account.getUsername());
                  params.put("password", Account.getPassword());
                  login(params);
                } else {
                  if(App.getCredential(App.appContext, "username") != null && !App.getCredential(App.appContext, "username").isEmpty() && App.getCredential(App.appContext, "md5password") != null && !App.getCredential(App.appContext, "md5password").isEmpty()) {
                    Map<String, String> params = App.assembleLoginParams();
                    params.put("username", App.getCredential(App.appContext, "username"));
                    params.put("password", App.getCredential(App.appContext, "md5password"));
                    login(params);
                  }
                }
              } else {
                Log.w(tag, "onConnectSuccess - activity class is unknown");
              }
            }
          } else if (intent.getExtras().containsKey("extraMessage") && intent.getExtras().get("extraMessage") != null && intent.getExtras().get("extraMessage").equals(Constants.checkUsernameCommand)) {
            // Only the Account username is tested; the username passed to checkUsername is read
            // again here, since the first request's argument was not kept.
            if (Account.getUsername() != null && Account.getUsername() != null) {
              checkUsername(Account.getUsername());
            } else {
              Log.w(tag, "BroadcastReceiver - checkUsername - tempAccount Username null");
            }
          } else if (intent.getExtras().containsKey("extraMessage") && intent.getExtras().get("extraMessage") != null && intent.getExtras().get("extraMessage").equals(Constants.signupCommand)) {
            // The checks look at Account, but the payload sent is built from App.defaultAccount.
            if (Account.getUsername() != null && Account.getPassword() != null) {
              signUp(App.defaultAccount.toMap());
            } else {
              Log.w(tag, "BroadcastReceiver - signUp - tempAccount Username or password null");
            }
          } else if (intent.getExtras().containsKey("extraMessage") && intent.getExtras().get("extraMessage") != null && intent.getExtras().get("extraMessage").equals(Constants.updateUserCommand)) {
            // A connect that carried the update-user command only logs; the update is not sent
            // again.
            Log.w(tag, "BroadcastReceiver - updateUser - tempAccount Username or password null");
          }
      } else if (intent.getAction().equals("onConnectError") || intent.getAction().equals("onCloseConnection")) {
        // Error and close are handled alike.
        setLastResult(false);
        if (intent.getExtras().containsKey("extraMessage")) {
        }
        client.setConnecting(false);
        if (getWaiting()) {
          setWaiting(false);
        }
        // Reconnects happen only while the app is in the foreground; in the background the counter
        // is left as it is.
        if (App.isForeground == true) {
          // No cycle is running yet: with a carried action it reconnects with that action so the
          // success branch can resume it; without one it connects plainly.
          if (getConnectionAttempts() == -1) {
            if (!intent.getExtras().containsKey("extraMessage")) {
              connectIfIdle();
            } else {
              if (intent.getExtras().get("extraMessage") != null) {
                startConnecting(intent.getExtras().get("extraMessage").toString());
              } else {
                Log.w(tag, "BroadcastReceiver - onConnectError/onCloseConnection - intent.getExtras().get('extraMessage') is NULL");
              }
            }
          } else if (connectionAttempts > -1) {
            // Retries run while the counter is below 10; while one is pending, further errors are
            // ignored.
            if (connectionAttempts < 10) {
              if (!reconnecting) {
                scheduleReconnect();
                reconnecting = true;
              } else if (reconnecting) {
              }
            } else {
              // Give-up path: the counter has reached 10.
              if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
              }
              // The counter is not reset here, so a later error in the foreground lands in this
              // branch again until a connect succeeds.
              client.closeConnection();
              if (App.currentActivity != null) {
                if(App.currentActivity instanceof LoginActivity) {
                  ((LoginActivity) App.currentActivity).onConnectionLost();
                } else if (App.currentActivity instanceof MainActivity) {
                  // On the main screen the session is ended and the login screen is opened with a
                  // marker extra telling it the connection was lost.
                  App.logout();
                  Intent i = new Intent(App.appContext, LoginActivity.class);
                  i.putExtra("com.teldatec.ozom.controllers.WebSocketOperationManagerMESSAGE", "onWSConnectionLost");
                  i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  // NEW_TASK is needed because the start comes from the application context, not
                  // an activity; CLEAR_TOP drops activities stacked above an existing login
                  // screen.
                  i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  App.appContext.startActivity(i);
                }
              } else {
                Log.w(tag, "BroadcastReceiver - Nr of connectionAttempts reached - App.currentActivity is null");
              }
            }
          }
        }
      } else if (intent.getAction().equals("onGatewayInfoReceived")) {
        // Device info is requested only when the broadcast gateway id matches the currently
        // selected gateway.
        if(Account.getApiClient().getCurrentGateway().getGatewayId().equals(intent.getStringExtra("gatewayId"))) {
          Map<String, String> params = new HashMap<String, String>();
          params.put("gatewayId", intent.getStringExtra("gatewayId"));
          requestGatewayInfo(params);
        }
      }

    }
  };

  public WebSocketOperationManager() {
    // The stored "wsurl" credential is used unless it is null, empty or equal to the built-in
    // default, and in each of those cases the default is used.
    String url = (App.getCredential(App.appContext, "wsurl")!=null && !App.getCredential(App.appContext, "wsurl").isEmpty() && !App.getCredential(App.appContext, "wsurl").equals("wss://api.smarthome.example:443/glient")) ?
            App.getCredential(App.appContext, "wsurl") : "wss://api.smarthome.example:443/glient";
    client = new WebSocketManager(url);
    // The same receiver is registered once for each of the four actions.
    LocalBroadcastManager.getInstance(App.appContext).registerReceiver(connectionReceiver, new IntentFilter("onConnectSuccess"));
    LocalBroadcastManager.getInstance(App.appContext).registerReceiver(connectionReceiver, new IntentFilter("onConnectError"));
    LocalBroadcastManager.getInstance(App.appContext).registerReceiver(connectionReceiver, new IntentFilter("onCloseConnection"));
    LocalBroadcastManager.getInstance(App.appContext).registerReceiver(connectionReceiver, new IntentFilter("onGatewayInfoReceived"));
  }

  public void setLastResult(Boolean res) {
    lastResult = res;
  }

  /**
   * Hands the string to client.setUrl; nothing is transmitted here.
   */
  public void sendMessage(String string) {
    client.setUrl(string);
  }

  /**
   * The params are copied before the thread starts, so later changes by the caller do not reach
   * the send; the caller never waits on the network.
   */
  public void sendRequest(final String action, Map<String,String> params) {
    final Map<String, String> pars = new HashMap<String, String>(params);
    final Thread runStatusThread = new Thread() {
      public void run() {
        client.sendAction(action, pars);
      }
    };
    runStatusThread.start();

  }

  /**
   * On the closed-socket path the given params are dropped; the connect carries the sign-up
   * command and the receiver later sends App.defaultAccount instead.
   */
  public void signUp(Map<String, Object> params) {
    Map<String, Object> pars = new HashMap<String, Object>(params);
    if(client != null && client.webSocket != null && client.webSocket.isOpen()) {
      pars.put("action", Constants.signupCommand);
      sendObjectAsync(pars);
    } else {
      sendWhenConnected(Constants.signupCommand);
    }
  }

  public void setWaiting(boolean val) {
    waiting = val;
  }

  public boolean getWaiting() {
    return waiting;
  }

  public int getConnectionAttempts() {
    return connectionAttempts;
  }

  /**
   * No socket object yet means the connect runs on a new thread. A socket that exists but is not
   * open is reopened on the caller's thread, directly if a connect is in progress, otherwise after
   * closing it. An open socket does nothing, and the action is not sent.
   */
  public void sendWhenConnected(final String action) {
    if (client != null) {
      if (client.webSocket == null) {
        final Thread connectThread = new Thread() {
          public void run() {
            client.openConnection(action);
          }
        };
        connectThread.start();
      } else if ((client.webSocket != null) && !client.webSocket.isOpen()) {
        if(client.getConnecting()) {
          client.openConnection(action);
        } else {
          client.closeConnection();
          client.openConnection(action);
        }
      } else if ((client.webSocket != null) && client.webSocket.isOpen()) {//ws connection open
      }
    }
  }

  /**
   * When closed, a connect carrying the login command starts; the update itself is not queued.
   */
  public void updateUser(Map<String, Object> params) {
    Map<String, Object> pars = new HashMap<String, Object>(params);
    pars.put("action", Constants.updateUserCommand);
    if(client != null && client.webSocket != null && client.webSocket.isOpen()) {
      sendObjectAsync(pars);
    } else {
      Log.w(tag,  "updateUser not possible - attempt to open connection and login...");
      startConnecting(Constants.loginCommand);
    }
  }

  /**
   * true closes the socket and cancels its pending future; false only pings, and only if the
   * socket is open.
   */
  public void toggleConnection(boolean checked) {
    if(checked == true) {
      if(client != null && client.webSocket != null) {
        if(client.getConnecting() == true) {
        }
        client.webSocket.close();
        client.webSocketFuture.cancel();
      }
    } else {
      refresh();
    }
  }

  /**
   * Called by the retry task before each reconnect.
   */
  public void incrementAttempts() {
    connectionAttempts++;
  }

  /**
   * Only starts a cycle when none is running; with the counter at 0..9 the call does nothing and
   * its action is lost.
   */
  public void startConnecting(final String action) {
    if (connectionAttempts == -1) {
      connectionAttempts = 0;
      sendWhenConnected(action);
    } else if (connectionAttempts < 10) {
    }
  }

  /**
   * Like the other request methods that fall back to the login command, the request is not kept;
   * only the session is restored, and the caller must ask again.
   */
  public void inviteUser(Map<String,String> params) {
    Map<String, String> pars = new HashMap<String, String>(params);
    if(client != null && client.webSocket != null && client.webSocket.isOpen()) {
      sendRequest(Constants.inviteCommand, pars);
    } else {
      Log.w(tag,  "inviteUser not possible - attempt to open connection and login...");
      startConnecting(Constants.loginCommand);
    }
  }

  /**
   * Passes through to the client's broadcast switch; client must already exist.
   */
  public void setActive(boolean val) {
    client.setBroadcastEnabled(val);
  }

  public void resetAttempts() {
    connectionAttempts = -1;
  }

  /**
   * The username is not carried into the connect; on success the receiver reads
   * Account.getUsername instead.
   */
  public void checkUsername(String username) {
    Map<String,String> params = new HashMap<String,String>();
    params.put("username", username);
    if(client != null && client.webSocket != null && client.webSocket.isOpen()) {
      sendRequest(Constants.checkUsernameCommand, params);
    } else {
      sendWhenConnected(Constants.checkUsernameCommand);
    }
  }

  public void disInviteUser(Map<String, String> params) {
    Map<String, String> pars = new HashMap<String, String>(params);
    if(client != null && client.webSocket != null && client.webSocket.isOpen()) {
      sendRequest(Constants.disinviteCommand, pars);
    } else {
      Log.w(tag,  "disInviteUser not possible - attempt to open connection and login...");
      startConnecting(Constants.loginCommand);
    }
  }

  public Boolean getLastResult() {
    return lastResult;
  }

  public void pairGateway(String hash) {
    Map<String,String> params = new HashMap<String,String>();
    params.put("gatewayId", hash);
    if(client != null && client.webSocket != null && client.webSocket.isOpen()) {
      sendRequest(Constants.pairCommand, params);
    } else {
      Log.w(tag,  "pairGateway not possible - attempt to open connection and login...");
      startConnecting(Constants.loginCommand);
    }
  }

  public void checkGateway(Map<String, String> params) {
    Map<String, String> pars = new HashMap<String, String>(params);
    if(client != null && client.webSocket != null && client.webSocket.isOpen()) {
      sendRequest(Constants.checkGatewayCommand, pars);
    } else {
      Log.w(tag,  "checkGateway not possible - attempt to open connection and login...");
      startConnecting(Constants.loginCommand);
    }
  }

  /**
   * Returns the client URL, not the connection state.
   */
  public String getStatus() {
    return client.getUrl();
  }

  /**
   * Raw string send on a new thread, with no check that the socket is open.
   */
  public void sendInBackground(final String message) {
    final Thread sendMessageThread = new Thread() {
      public void run() {
        client.sendMessage(message);
      };
    };
    sendMessageThread.start();
  }

  public void activateGateway(Map<String,String> params) {
    Map<String,String> pars = new HashMap<String,String>(params);
    if(client != null && client.webSocket != null && client.webSocket.isOpen()) {
      sendRequest(Constants.activateGatewayCommand, pars);
    } else {
      Log.w(tag,  "activateGateway not possible - attempt to open connection and login...");
      startConnecting(Constants.loginCommand);
    }
  }

  /**
   * Same decisions as sendWhenConnected but with no pending action.
   */
  public void connect() {
    if (client != null) {
      // Only the no-socket case uses a worker thread; the other branches run on the caller's
      // thread, which for retries is the timer thread.
      if (client.webSocket == null) {
        final Thread connectThread = new Thread() {
          public void run() {
            client.connect();
          }
        };
        connectThread.start();
      } else if ((client.webSocket != null) && !client.webSocket.isOpen()) {
        if(client.getConnecting()) {
          client.connect();
        } else {
          client.closeConnection();
          client.connect();
        }
      } else if ((client.webSocket != null) && client.webSocket.isOpen()) {//ws connection open
      }
    }
  }

  public void updateGateway(Map<String, Object> params) {
    Map<String, Object> pars = new HashMap<String, Object>(params);
    pars.put("action", Constants.updateGatewayCommand);
    if(client != null && client.webSocket != null && client.webSocket.isOpen()) {
      sendObjectAsync(pars);
    } else {
      Log.w(tag,  "updateGateway not possible - attempt to open connection and login...");
      startConnecting(Constants.loginCommand);
    }
  }

  /**
   * Sends a ping on a new thread; with a closed socket nothing happens.
   */
  public void refresh() {
    if(client != null && client.webSocket != null && client.webSocket.isOpen()) {
      final Thread pingThread = new Thread() {
        public void run() {
          client.ping();
        };
      };
      pingThread.start();
    }
  }

  /**
   * Unlike most request methods, it queues its own action through sendWhenConnected instead of
   * startConnecting, so the attempt counter is not touched.
   */
  public void login(Map<String, String> params) {
    if (client != null && client.webSocket != null && client.webSocket.isOpen()) {
      loginAsync(params);
    } else {
      sendWhenConnected(Constants.loginCommand);
    }
  }

  /**
   * Same gate as startConnecting, but the connect carries no action.
   */
  public void connectIfIdle() {
    if (connectionAttempts == -1) {
      connectionAttempts = 0;
      connect();
    } else if (connectionAttempts < 10) {
    }
  }

  public void getRules(Map<String,String> params) {
    Map<String, String> pars = new HashMap<String, String>(params);
    if(client != null && client.webSocket != null && client.webSocket.isOpen()) {
      sendRequest(Constants.getRulesCommand, pars);
    } else {
      Log.w(tag,  "getRules not possible - attempt to open connection and login...");
      startConnecting(Constants.loginCommand);
    }
  }

  /**
   * A new Timer is made per retry; the task cancels it first so its thread ends after the single
   * run one second later.
   */
  public void scheduleReconnect() {
    reconnectTask = new TimerTask() {
      @Override
      public void run() {
        // reconnecting is cleared before connecting, so a failure of this try can schedule the
        // next one. The count rises before each try: starting from 0, runs lift it to 1, 2, ... 10,
        // and the error after the tenth run takes the give-up path.
        reconnectTimer.cancel();
        reconnecting = false;
        incrementAttempts();
        connect();
      }
    };
    reconnectTimer = new Timer();
    reconnectTimer.schedule(reconnectTask, 1000);
  }

  /**
   * On a closed socket the params are not kept; only the action name travels with the connect.
   */
  public void forgotPassword(Map<String,String> params) {
    Map<String,String> pars = new HashMap<String,String>(params);
    if(client != null && client.webSocket != null && client.webSocket.isOpen()) {
      sendRequest(Constants.forgotPasswordCommand, pars);
    } else {
      sendWhenConnected(Constants.forgotPasswordCommand);
    }
  }

  /**
   * Payload carries its action inside the map, as sendObjectAsync expects.
   */
  public void userInfo() {
    Map<String,Object> params = new HashMap<String,Object>();
    params.put("action", Constants.userInfoCommand);
    if(client != null && client.webSocket != null && client.webSocket.isOpen()) {
      sendObjectAsync(params);
    } else {
      Log.w(tag,  "userInfo not possible - attempt to open connection and login...");
      startConnecting(Constants.loginCommand);
    }
  }

  public void getAlerts(Map<String,String> params) {
    Map<String,String> pars = new HashMap<String,String>(params);
    if(client != null && client.webSocket != null && client.webSocket.isOpen()) {
      sendRequest(Constants.alertListCommand, pars);
    } else {
      Log.w(tag,  "getAlerts not possible - attempt to open connection and login...");
      startConnecting(Constants.loginCommand);
    }
  }

  public void getEvents(Map<String,String> params) {
    Map<String,String> pars = new HashMap<String,String>(params);
    if(client != null && client.webSocket != null && client.webSocket.isOpen()) {
      sendRequest(Constants.eventLogCommand, pars);
    } else {
      Log.w(tag,  "getEvents not possible - attempt to open connection and login...");
      startConnecting(Constants.loginCommand);
    }
  }

  public void getPairingHistory(Map<String, String> params) {
    Map<String,String> pars = new HashMap<String,String>(params);
    if(client != null && client.webSocket != null && client.webSocket.isOpen()) {
      sendRequest(Constants.getPairingHistoryAction, pars);
    } else {
      Log.w(tag,  "getPairingHistory not possible - attempt to open connection and login...");
      startConnecting(Constants.loginCommand);
    }
  }

  public void pairWifi(Map<String, String> params) {
    Map<String,String> pars = new HashMap<String,String>(params);
    if(client != null && client.webSocket != null && client.webSocket.isOpen()) {
      sendRequest(Constants.pairWiFiCommand, pars);
    } else {
      Log.w(tag,  "pairWifi not possible - attempt to open connection and login...");
      startConnecting(Constants.loginCommand);
    }
  }

  /**
   * Sends without checking the socket; login() is the checked entry point.
   */
  public void loginAsync(Map<String,String> params) {
    final Map<String, String> pars = new HashMap<String, String>(params);
    final Thread loginThread = new Thread() {
      public void run() {
        client.sendAction(Constants.loginCommand, pars);
      };
    };
    loginThread.start();
  }

  /**
   * The flag is raised before the send so it is already set when the worker thread runs; a later
   * connect error or close clears it.
   */
  public void requestGatewayInfo(Map<String,String> params) {
    setWaiting(true);
    final Map<String, String> pars = new HashMap<String, String>(params);
    final Thread runStatusThread = new Thread() {
      public void run() {
        client.sendAction(Constants.getDevicesCommand, pars);
      }
    };
    runStatusThread.start();
  }

  /**
   * For payloads that hold their action under the "action" key, unlike sendAction, which takes the
   * action separately.
   */
  public void sendObjectAsync(Map<String,Object> params) {
    final Map<String, Object> pars = new HashMap<String, Object>(params);
    final Thread sendObjectAsyncThread = new Thread() {
      public void run() {
        client.sendPayload(pars);
      }
    };
    sendObjectAsyncThread.start();
  }

  /**
   * No socket check, like requestGatewayInfo and requestSnapshot.
   */
  public void sendGatewayAction(Map<String,String> params) {
    final Map<String, String> pars = new HashMap<String, String>(params);
    final Thread sendGatewayActionThread = new Thread() {
      public void run() {
        client.sendAction(Constants.gatewayInfoCommand, pars);
      }
    };
    sendGatewayActionThread.start();
  }

  public void setMode(Map<String, String> params) {
    Map<String,String> pars = new HashMap<String,String>(params);
    if(client != null && client.webSocket != null && client.webSocket.isOpen()) {
      sendRequest(Constants.setModeCommand, pars);
    } else {
      Log.w(tag,  "setMode not possible - attempt to open connection and login...");
      startConnecting(Constants.loginCommand);
    }
  }

  /**
   * Sends the start-streaming command on a new thread without a socket check.
   */
  public void requestSnapshot(Map<String, String> params) {
    final Map<String, String> pars = new HashMap<String, String>(params);
    final Thread runRequestSnapshotThread = new Thread() {
      public void run() {
        client.sendAction(Constants.startStreamingCommand, pars);
      }
    };
    runRequestSnapshotThread.start();
  }

  /**
   * The action key is added only when sending; the closed path drops the rule and starts a login
   * connect.
   */
  public void saveRule(Map<String, Object> params) {
    Map<String, Object> pars = new HashMap<String, Object>(params);
    if(client != null && client.webSocket != null && client.webSocket.isOpen()) {
      pars.put("action", Constants.saveRuleCommand);
      sendObjectAsync(pars);
    } else {
      Log.w(tag,  "saveRule not possible - attempt to open connection and login...");
      startConnecting(Constants.loginCommand);
    }
  }

  /**
   * True only for an existing client with an open socket.
   */
  public boolean isConnected() {
    return client != null && client.webSocket != null && client.webSocket.isOpen();
  }

  /**
   * True only while a retry is scheduled and has not yet run.
   */
  public boolean isReconnecting() {
    return reconnecting;
  }
}
