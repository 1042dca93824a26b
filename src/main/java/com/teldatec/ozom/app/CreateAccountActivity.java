package com.teldatec.ozom.app;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.teldatec.ozom.model.Account;

import java.util.Map;

/**
 * Account creation, opened from LoginActivity.
 */
public class CreateAccountActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

    public void setValidationMessage(String message) {
    }

    public Dialog getValidationDialog() {
        return null;
    }

    public void setErrorMessage(String message) {
    }

    public Dialog getErrorDialog() {
        return null;
    }

    public Dialog getErrorPopup() {
        return getErrorDialog();
    }

    public void stopAccountCreation() {
    }

    public void cancelAccountCreation() {
    }

    public void onAccountCreationCancelled() {
    }

    public void onAccountCreationFinished(String message) {
    }

    public void goBack() {
    }

    public void logout() {
    }
}
