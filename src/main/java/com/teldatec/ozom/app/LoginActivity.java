/*
 * Login, password-reminder and sign-up start from the form's three buttons; the first two check
 * their input and send requests through the shared Account session. Replies arrive as local
 * broadcasts, which the receiver gets only between onResume and onPause. A login reply saves the
 * credentials and opens the next screen with the event name under MESSAGE. A connection-lost
 * marker in the launching intent is handled once on resume.
 */
package com.teldatec.ozom.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.teldatec.ozom.model.Account;

import java.util.HashMap;
import java.util.Map;

/**
 * The launcher: logs in with remembered credentials when the socket connects, else shows the
 * login form. Opens MainActivity after a login, and CreateAccountActivity for sign-up.
 */
public class LoginActivity extends AppCompatActivity {

    /** Set by WebSocketOperationManager when it gave up reconnecting from the main screen. */
    private static final String CONNECTION_LOST_EXTRA = "com.teldatec.ozom.controllers.WebSocketOperationManagerMESSAGE";

    /** The login event ("onLoginSuccess" or "onFirstLoginSuccess") that opened the next screen. */
    public static final String MESSAGE = "com.teldatec.ozom.app.LoginActivityMESSAGE";

    /**
     * The action is compared with equals on a non-null value, since registration is by action
     * filter. Both login successes remember the credentials before leaving this screen.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("onLoginSuccess") || action.equals("onFirstLoginSuccess")) {
                App.saveCredentials(App.appContext, Account.getUsername(), Account.getPassword(), Account.getSession().getStatus());
                // onFirstLoginSuccess goes to CreateAccountActivity, which reads MESSAGE to begin
                // at the box help page instead of sign-up.
                startActivity(new Intent(LoginActivity.this, action.equals("onLoginSuccess") ? MainActivity.class : CreateAccountActivity.class).putExtra(MESSAGE, action));
            } else if (action.equals("onLoginFailed")) {
                showError(R.string.error_message_login_error_message_credentials);
            } else if (action.equals("onForgotPasswordReceived")) {
                App.showInfoPopup(getString(R.string.login_forgot_password), getString(R.string.login_forgot_password_sent), findViewById(R.id.login_form));
            } else if (action.equals("onForgotPasswordError")) {
                showError(R.string.error_message_login_error_message_forgot_password);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty user name or password shows the empty-fields error and sends no
                // request.
                if (App.defaultAccount.determineUser().isEmpty() || App.defaultAccount.determinePassword().isEmpty()) {
                    showError(R.string.error_message_login_error_message_empty);
                } else {
                    // The middle argument is unused by loginWithCredentials, so an empty string is
                    // passed.
                    loginWithCredentials(Account.getUsername(), "", Account.getPassword());
                }
            }
        });
        findViewById(R.id.button_login_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the user name is needed; the outcome comes back as onForgotPasswordReceived
                // or onForgotPasswordError.
                String username = App.defaultAccount.determineUser();
                if (username.isEmpty()) {
                    showError(R.string.error_message_login_error_message_empty);
                } else {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username);
                    Account.getSession().forgotPassword(params);
                }
            }
        });
        findViewById(R.id.button_login_create_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, CreateAccountActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(App.appContext);
        // One receiver serves all five events; it is unregistered in onPause, so a reply that
        // arrives while another screen is in front is not handled here.
        for (String action : new String[]{"onLoginSuccess", "onFirstLoginSuccess", "onLoginFailed", "onForgotPasswordReceived", "onForgotPasswordError"}) {
            broadcasts.registerReceiver(receiver, new IntentFilter(action));
        }
        App.cancelCountdown();
        App.setCurrentActivity(this);
        // The extra is removed so that resuming again with the same intent does not repeat the
        // connection error.
        if ("onWSConnectionLost".equals(getIntent().getStringExtra(CONNECTION_LOST_EXTRA))) {
            getIntent().removeExtra(CONNECTION_LOST_EXTRA);
            onConnectionLost();
        }
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(App.appContext).unregisterReceiver(receiver);
        App.onPause(true);
        super.onPause();
    }

    /**
     * Sends the login request; md5password is the MD5 hex of the password.
     */
    public void loginWithCredentials(String username, String second, String md5password) {
        // Stored before the request so the success handler can save these same values.
        Account.setUsername(username);
        Account.setPassword(md5password);
        // opened from an alert's notification: the alert's gateway becomes the current one
        if (getIntent().hasExtra("gatewayId")) {
            App.logoutAccount.saveCredential(this, "chosengatewayid", getIntent().getStringExtra("gatewayId"));
        }
        // Common login parameters come from App; username and password are then put into that map,
        // replacing any entries under those keys.
        Map<String, String> params = App.assembleLoginParams();
        params.put("username", username);
        params.put("password", md5password);
        Account.getSession().login(params);
    }

    public void showLogin() {
        findViewById(R.id.login_form).setVisibility(View.VISIBLE);
    }

    /**
     * The socket could not be reopened after repeated attempts.
     */
    public void onConnectionLost() {
        // The form is made visible first because the error popup is anchored to the login_form
        // view.
        showLogin();
        showError(R.string.error_message_login_error_message_connection);
    }

    /**
     * Every error uses the same login-error title; only the message resource changes.
     */
    private void showError(int messageResource) {
        App.showErrorPopup(getString(R.string.error_message_login_error_title), getString(messageResource), findViewById(R.id.login_form));
    }
}
