package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.StandInApp.popupText;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.teldatec.ozom.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class LoginRefusedTest {

    @Test
    public void anEmptyFieldOrAWrongPasswordShowsTheLoginError() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        StandInApp.waitForSocket();
        EditText username = activity.findViewById(R.id.editText_login_username);
        EditText password = activity.findViewById(R.id.editText_login_password);

        username.setText("demo@example.com");
        activity.findViewById(R.id.button_login).performClick();
        assertEquals(activity.getString(R.string.error_message_login_error_message_empty), popupText());
        // The account's password stays null, which shows the empty-field check stops the login
        // before anything is set.
        assertNull("nothing was sent", Account.getPassword());

        password.setText("wrong");
        activity.findViewById(R.id.button_login).performClick();
        waitFor(() -> activity.getString(R.string.error_message_login_error_message_credentials).equals(popupText()));
        // No activity was started, so the app stays on the login screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The refused password's hash is not remembered for the next start.
        assertEquals("", App.getCredential(activity, "md5password"));
    }
}
