package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.StandInApp.popupText;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class ForgotPasswordTest {

    @Test
    public void forgotPasswordIsSentForTheEnteredEmail() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The button's request goes over the socket, so the test waits for the socket to connect
        // first.
        StandInApp.waitForSocket();
        EditText username = activity.findViewById(R.id.editText_login_username);

        activity.findViewById(R.id.button_login_forgot_password).performClick();
        // The empty check needs no server answer, so the popup is read without waiting.
        assertEquals(activity.getString(R.string.error_message_login_error_message_empty), popupText());

        username.setText("demo@example.com");
        activity.findViewById(R.id.button_login_forgot_password).performClick();
        waitFor(() -> activity.getString(R.string.login_forgot_password_sent).equals(popupText()));

        username.setText("nobody@example.com");
        activity.findViewById(R.id.button_login_forgot_password).performClick();
        waitFor(() -> activity.getString(R.string.error_message_login_error_message_forgot_password).equals(popupText()));
    }
}
