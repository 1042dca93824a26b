package com.teldatec.ozom.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.teldatec.ozom.app.createaccount.CreateAccountBoxHelpFragment;
import com.teldatec.ozom.app.createaccount.CreateAccountOneFragment;
import com.teldatec.ozom.model.Account;

import java.util.Map;

/**
 * Account creation, opened from LoginActivity: sign-up starts at CreateAccountOneFragment. After a
 * login that found no gateway (LoginActivity's message "onFirstLoginSuccess") the account exists
 * and only its box is set up, starting at the box help page. Each step is a dialog fragment that
 * shows the next one.
 */
public class CreateAccountActivity extends FragmentActivity {

    private Dialog validationDialog;
    private Dialog errorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            if ("onFirstLoginSuccess".equals(getIntent().getStringExtra(LoginActivity.MESSAGE))) {
                new CreateAccountBoxHelpFragment().show(getSupportFragmentManager(), "fragment_create_account_connect_box_help");
            } else {
                new CreateAccountOneFragment().show(getSupportFragmentManager(), "fragment_create_account_one");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.cancelCountdown();
        App.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        App.onPause(true);
        super.onPause();
    }

    /**
     * Logs the session in again with the credentials of the account being set up, when the socket
     * (re)connects while this screen is shown.
     */
    public void signUpWithCredentials(String username, String second, String md5password) {
        Map<String, String> params = App.assembleLoginParams();
        params.put("username", username);
        params.put("password", md5password);
        Account.getSession().login(params);
    }

    /**
     * Text of the dialog that getValidationDialog() returns next.
     */
    public void setValidationMessage(String message) {
        validationDialog = messageDialog(message);
    }

    public Dialog getValidationDialog() {
        return validationDialog;
    }

    /**
     * Text of the dialog that getErrorDialog() returns next.
     */
    public void setErrorMessage(String message) {
        errorDialog = messageDialog(message);
    }

    public Dialog getErrorDialog() {
        return errorDialog;
    }

    private Dialog messageDialog(String message) {
        return new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).create();
    }

    /**
     * Page one was left: nothing was created, back to the login screen.
     */
    public void stopAccountCreation() {
        finish();
    }

    /**
     * Page two or "account created" was left: back to the login screen.
     */
    public void cancelAccountCreation() {
        finish();
    }

    /**
     * A box step was left to be continued at the next login (its caller finishes this screen): the
     * session that sign-up or the login opened is closed.
     */
    public void onAccountCreationCancelled() {
        App.logout();
    }

    /**
     * The box is connected: as after a login, the credentials are remembered and the main screen
     * shows the new gateway.
     */
    public void onAccountCreationFinished(String message) {
        App.saveCredentials(App.appContext, Account.getUsername(), Account.getPassword(), Account.getSession().getStatus());
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * The help pages' back button, labelled log out.
     */
    public void goBack() {
        logout();
    }

    /**
     * Logs out and returns to the login screen (App.logout finishes this screen).
     */
    public void logout() {
        App.logout();
    }
}
