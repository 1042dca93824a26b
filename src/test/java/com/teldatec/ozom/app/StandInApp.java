package com.teldatec.ozom.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import com.koushikdutta.async.AsyncServer;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.websocket.WebSocketManager;
import com.teldatec.ozom.websocket.WebSocketOperationManager;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.simple.JSONObject;

import standin.StandInServer;

/**
 * The app as it starts on a phone whose "wsurl" setting points at the stand-in server on this
 * machine: starts a fresh server for each test's app, stores the setting, then runs App's own start.
 */
public class StandInApp extends App {

    public static StandInServer server;

    @Override
    public void onCreate() {
        // As in a new process, the earlier test's connection is gone: a message it is still
        // handling ends (on the socket thread) before anything of this app starts
        WebSocketManager earlier = WebSocketOperationManager.client;
        if (earlier != null && earlier.webSocket != null) {
            earlier.webSocket.setStringCallback(message -> { });
            earlier.webSocket.setClosedCallback(ex -> { });
            earlier.webSocket.setEndCallback(ex -> { });
            earlier.webSocket.close();
            CountDownLatch handled = new CountDownLatch(1);
            AsyncServer.getDefault().post(handled::countDown);
            try {
                handled.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Each test's app gets its own broadcast manager, so the receivers that the earlier tests'
        // screens and sessions left registered no longer act in this one, not even for what the
        // earlier one still had to deliver; the session and device manager are new too (App's
        // start makes them only when there are none yet)
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            if (instance.get(null) != null) {
                Field pending = LocalBroadcastManager.class.getDeclaredField("mPendingBroadcasts");
                Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
                pending.setAccessible(true);
                receivers.setAccessible(true);
                synchronized (receivers.get(instance.get(null))) {
                    ((List<?>) pending.get(instance.get(null))).clear();
                }
            }
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (earlier != null) {
            cancelTimer(earlier, "keepAliveTimer");
        }
        if (Account.getSession() != null) {
            // a reconnect it scheduled would open the new app's socket
            cancelTimer(Account.getSession(), "reconnectTimer");
        }
        Account.setSession(null);
        Account.setApiClient(null);
        // and a new server seeded afresh: nothing an earlier test changed or sent is there
        try {
            if (server != null) {
                server.stop();
            }
            server = StandInServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        App.saveCredentials(this, App.getCredential(this, "username"), App.getCredential(this, "md5password"), wsUrl());
        super.onCreate();
    }

    private static void cancelTimer(Object owner, String field) {
        try {
            Field timer = owner.getClass().getDeclaredField(field);
            timer.setAccessible(true);
            if (timer.get(owner) != null) {
                ((java.util.Timer) timer.get(owner)).cancel();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The "wsurl" setting the run starts with: the stand-in server's address. */
    protected String wsUrl() {
        return server.url();
    }

    /**
     * Runs the main looper until the condition holds; the socket's replies arrive from its own
     * thread.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                List<JSONObject> requests = server.requests;
                throw new AssertionError("timed out; socket open: " + socketOpen()
                        + "; last requests: " + requests.subList(Math.max(0, requests.size() - 4), requests.size()));
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits until the app's socket is open, as the login and sign-up screens open it at start. */
    public static void waitForSocket() throws InterruptedException {
        waitFor(StandInApp::socketOpen);
    }

    private static boolean socketOpen() {
        WebSocketManager client = WebSocketOperationManager.client;
        return client != null && client.webSocket != null && client.webSocket.isOpen();
    }

    /** The text of the shown error or info popup, or null when none is shown. */
    public static String popupText() {
        shadowOf(Looper.getMainLooper()).idle();
        if (App.errorPopup == null || !App.errorPopup.isShowing()) {
            return null;
        }
        return ((TextView) App.errorPopup.getContentView().findViewById(R.id.error_popup_textView_text)).getText().toString();
    }

    /**
     * The start as a user goes through it: the login form, the demo user's login on the stand-in
     * server, then the main screen LoginActivity opens, shown with the current gateway's devices.
     */
    public static MainActivity logInToMainScreen() throws InterruptedException {
        return logInToMainScreen("demo@example.com", "demo1234");
    }

    /** The same for this user, whose current gateway has devices: once the grid shows them. */
    public static MainActivity logInToMainScreen(String username, String password) throws InterruptedException {
        MainActivity main = logInAs(username, password);
        waitFor(() -> Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getDevices().size() > 0
                && !Grid.titles(main).isEmpty());
        return main;
    }

    /** The login form with this user's login, then the main screen LoginActivity opens. */
    public static MainActivity logInAs(String username, String password) throws InterruptedException {
        return logInAs(null, username, password);
    }

    /** opening: the intent that opened the login screen (null: the launcher's). */
    public static MainActivity logInAs(Intent opening, String username, String password) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, opening).setup().get();
        waitForSocket();
        ((EditText) login.findViewById(R.id.editText_login_username)).setText(username);
        ((EditText) login.findViewById(R.id.editText_login_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        login.finish();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started[0]).setup().get();
        waitFor(() -> Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getStatus() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
