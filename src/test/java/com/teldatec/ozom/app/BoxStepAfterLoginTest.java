/*
 * Logs in as a user with no box and checks the box step that the login opens. logInWithoutBox
 * drives LoginActivity, catches the Intent it starts for CreateAccountActivity and builds that
 * activity from it, so each test starts on the box help page. From there a test either logs out or
 * continues later, which must end the session with Account.getUsername() null. The other path
 * moves to the code page and provokes the code, name and offline errors, read from App.infoPopup
 * and from SignUpTest's dialog.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.SignUpTest.page;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.teldatec.ozom.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The box step that a login without a box opens: its log out, the code's and the activation's
 * error messages, and continue later.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class BoxStepAfterLoginTest {

    @Test
    public void aLoginWithoutABoxOpensTheBoxHelpWhoseLogOutEndsTheSession() throws Exception {
        CreateAccountActivity activity = logInWithoutBox();
        Button back = page(activity, "fragment_create_account_connect_box_help").findViewById(R.id.button_connect_box_back);
        // On this path the help page's back button carries the log-out label.
        assertEquals(activity.getString(R.string.title_section_logout), back.getText().toString());

        // Log out finishes the activity, clears the username and leaves the stored md5 password
        // empty.
        back.performClick();
        assertTrue(activity.isFinishing());
        assertNull(Account.getUsername());
        assertEquals("", App.getCredential(activity, "md5password"));
    }

    @Test
    public void continueLaterAtTheBoxCodeAsksFirstThenEndsTheSession() throws Exception {
        CreateAccountActivity activity = logInWithoutBox();
        page(activity, "fragment_create_account_connect_box_help").findViewById(R.id.button_connect_box_next).performClick();
        // The page is looked up first, as in the other tests. The same fragment is then fetched by
        // tag as a DialogFragment so its dialog's back press can be driven.
        page(activity, "fragment_create_account_four");
        DialogFragment four = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_create_account_four");

        // Back on the dialog does not leave at once; it puts the cancel-account question in
        // App.infoPopup.
        four.getDialog().onBackPressed();
        assertEquals(activity.getString(R.string.dialog_cancel_create_account_message),
                ((TextView) App.infoPopup.getContentView().findViewById(R.id.custom_dialog_textView_text)).getText().toString());
        // Choosing cancel closes the popup and keeps both the activity and the logged-in user.
        App.infoPopup.getContentView().findViewById(R.id.button_custom_dialog_cancel).performClick();
        assertFalse(App.infoPopup.isShowing());
        assertFalse(activity.isFinishing());
        assertEquals("nobox@example.com", Account.getUsername());

        // The page's own cancel button leads to the same question; agreeing this time ends the
        // session as log out does.
        page(activity, "fragment_create_account_four").findViewById(R.id.button_connect_gateway_cancel).performClick();
        App.infoPopup.getContentView().findViewById(R.id.button_custom_dialog_agree).performClick();
        assertTrue(activity.isFinishing());
        assertNull(Account.getUsername());
    }

    @Test
    public void aWrongCodeAMissingNameAndAnOfflineBoxShowTheirMessages() throws Exception {
        CreateAccountActivity activity = logInWithoutBox();
        page(activity, "fragment_create_account_connect_box_help").findViewById(R.id.button_connect_box_next).performClick();
        View four = page(activity, "fragment_create_account_four");
        ((EditText) four.findViewById(R.id.connect_gateway_input_part1)).setText("ZZZ");
        ((EditText) four.findViewById(R.id.connect_gateway_input_part2)).setText("999");
        // The code check refuses ZZZ/999. The message comes back asynchronously in the popup,
        // hence the wait.
        four.findViewById(R.id.button_connect_gateway_next).performClick();
        waitFor(() -> activity.getString(R.string.error_message_gateway_code_message).equals(StandInApp.popupText()));

        // The same page is reused: this code passes the check and the name form appears.
        BoxSetupTest.checkCode(activity, "OFF", "123");
        // Pressing next with the name still empty is stopped by a validation dialog, not by the
        // popup.
        four.findViewById(R.id.button_connect_gateway_next).performClick();
        assertEquals(activity.getString(R.string.validation_message_gateway_name_empty), SignUpTest.dialogText());
        ((EditText) four.findViewById(R.id.connect_account_input_ozom_home_name)).setText("Casa");
        ((EditText) four.findViewById(R.id.connect_account_input_ozom_home_location)).setText("Lugo");
        four.findViewById(R.id.button_connect_gateway_next).performClick();
        // Activation of this box fails with the offline message, and the account's gateway list
        // stays empty.
        waitFor(() -> activity.getString(R.string.error_message_connect_ozom_box_offline_message).equals(StandInApp.popupText()));
        assertEquals(0, Account.getApiClient().getGateways().size());
    }

    /** The login of a user who has no box yet: account creation opens at the box step. */
    static CreateAccountActivity logInWithoutBox() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        StandInApp.waitForSocket();
        ((EditText) login.get().findViewById(R.id.editText_login_username)).setText("nobox@example.com");
        ((EditText) login.get().findViewById(R.id.editText_login_password)).setText("nobox1234");
        login.get().findViewById(R.id.button_login).performClick();
        // A one-element array lets the lambda keep the Intent it found, since a lambda cannot
        // assign a local variable and each getNextStartedActivity call takes the Intent off the
        // queue.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(login.get()).getNextStartedActivity()) != null);
        assertEquals(CreateAccountActivity.class.getName(), started[0].getComponent().getClassName());
        // The login screen is paused and stopped before the next activity is built from the caught
        // Intent, so anything the login put in it reaches CreateAccountActivity.
        login.pause().stop();
        return Robolectric.buildActivity(CreateAccountActivity.class, started[0]).setup().get();
    }
}
