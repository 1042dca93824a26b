package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.teldatec.ozom.model.Account;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.Protocol;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sign-up from the login form: e-mail and password, the availability check, personal data, the
 * account made on the server and its first login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class SignUpTest {

    @Test
    public void signUpCreatesTheAccountLogsInAndShowsAccountCreated() throws Exception {
        CreateAccountActivity activity = openSignUp();
        passPageOne(activity, "new.user@example.com", "secret12");

        View two = page(activity, "fragment_create_account_two");
        fillPageTwo(two);
        two.findViewById(R.id.button_create_account_two_next).performClick();

        // The one_finished step appears only once the server accepted the account and the login
        // after it; page returns null until then.
        waitFor(() -> page(activity, "fragment_create_account_one_finished") != null);
        assertNull(page(activity, "fragment_create_account_two"));
        // The new account is logged in on the client with no gateways yet.
        assertEquals(0, Account.getApiClient().getGateways().size());
        JSONObject user = StandInApp.server.findUser("new.user@example.com");
        // The server stores the MD5 of the password as md5password, so the plain password is
        // compared through Account.md5.
        assertEquals(Account.md5("secret12"), user.get("md5password"));
        // Country and phone code follow from the spinner position fillPageTwo selects.
        assertEquals("Chile", user.get("country"));
        assertEquals("+56", ((JSONObject) user.get("phone")).get("country_code"));
        assertEquals("female", user.get("gender"));
    }

    @Test
    public void pageOneChecksTheEmailItsAvailabilityThePasswordsAndTheTerms() throws Exception {
        CreateAccountActivity activity = openSignUp();
        View one = page(activity, "fragment_create_account_one");
        EditText email = one.findViewById(R.id.create_account_input_email);
        EditText password = one.findViewById(R.id.create_account_login_password);
        EditText confirm = one.findViewById(R.id.create_account_confirm_login_password);
        View next = one.findViewById(R.id.button_create_account_next);
        email.setText("not-an-email");
        next.performClick();
        // dialogText reads the latest shown alert dialog; each wrong input below is answered with
        // its own message.
        assertEquals(activity.getString(R.string.validation_create_account_username_not_valid), dialogText());

        // Each availability answer arrives as one of these two broadcasts, so the size of the list
        // counts the answers received.
        List<String> heard = listen("onCheckUserNameStillAvailable", "onCheckUserNameNotAvailable");
        email.setText("demo@example.com");
        next.performClick();
        waitFor(() -> heard.size() == 1);
        assertEquals(activity.getString(R.string.validation_create_account_username_already_taken), dialogText());

        email.setText("someone.new@example.com");
        next.performClick();
        // After the second answer, for a free address, the checks go on in order: a refused
        // password, then a confirmation that differs, then the unchecked terms box, each keeping
        // page one.
        waitFor(() -> heard.size() == 2);
        password.setText("letters");
        next.performClick();
        assertEquals(activity.getString(R.string.validation_create_account_password_not_valid), dialogText());
        password.setText("secret12");
        confirm.setText("secret21");
        next.performClick();
        assertEquals(activity.getString(R.string.validation_create_account_password_not_equal), dialogText());
        confirm.setText("secret12");
        next.performClick();
        assertEquals(activity.getString(R.string.validation_create_account_user_terms), dialogText());
        // None of the refusals moved the flow on to page two.
        assertNull(page(activity, "fragment_create_account_two"));
    }

    @Test
    public void pageTwoAsksForWhatIsMissingAndShowsWhyTheServerRefusedTheSignUp() throws Exception {
        CreateAccountActivity activity = openSignUp();
        passPageOne(activity, "race@example.com", "secret12");
        View two = page(activity, "fragment_create_account_two");
        // Next on an empty page two reports the missing name first.
        two.findViewById(R.id.button_create_account_two_next).performClick();
        assertEquals(activity.getString(R.string.create_account_two_error_name), dialogText());

        fillPageTwo(two);
        // The e-mail was free when page one checked it; another client takes it now, so the server
        // itself refuses the sign-up.
        signUpElsewhere("race@example.com");
        two.findViewById(R.id.button_create_account_two_next).performClick();
        // The server's refusal text is shown in the dialog as it came, and page two stays open.
        waitFor(() -> "An account with this e-mail already exists.".equals(dialogText()));
        assertTrue(page(activity, "fragment_create_account_two") != null);
    }

    @Test
    public void cancelOnTheFirstPageEndsSignUp() throws Exception {
        CreateAccountActivity activity = openSignUp();
        page(activity, "fragment_create_account_one").findViewById(R.id.button_create_account_cancel).performClick();
        // Cancel on page one finishes the whole activity, not only its step.
        assertTrue(activity.isFinishing());
        assertNull(page(activity, "fragment_create_account_one"));
    }

    /** The login form's sign-up button opens account creation at its first page. */
    static CreateAccountActivity openSignUp() throws InterruptedException {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        StandInApp.waitForSocket();
        login.get().findViewById(R.id.button_login_create_account).performClick();
        // The sign-up button starts CreateAccountActivity by intent, so the test builds that
        // activity from the captured intent.
        Intent started = shadowOf(login.get()).getNextStartedActivity();
        // Pausing and stopping login mirrors the system sending it to the background when the new
        // screen opens.
        login.pause().stop();
        CreateAccountActivity activity = Robolectric.buildActivity(CreateAccountActivity.class, started).setup().get();
        // The new activity is used only once its socket is up, as with the login screen.
        StandInApp.waitForSocket();
        return activity;
    }

    /** Page one filled and accepted, after the server reported the e-mail available. */
    static void passPageOne(CreateAccountActivity activity, String email, String password) throws Exception {
        View one = page(activity, "fragment_create_account_one");
        ((EditText) one.findViewById(R.id.create_account_input_email)).setText(email);
        ((EditText) one.findViewById(R.id.create_account_login_password)).setText(password);
        ((EditText) one.findViewById(R.id.create_account_confirm_login_password)).setText(password);
        ((CheckBox) one.findViewById(R.id.checkBox_user_terms)).setChecked(true);
        // The first click asks the server whether the e-mail is free; listening starts before it
        // so the answer is not missed.
        List<String> heard = listen("onCheckUserNameStillAvailable", "onCheckUserNameNotAvailable");
        one.findViewById(R.id.button_create_account_next).performClick();
        waitFor(() -> !heard.isEmpty());
        // With an answer in, the second click passes page one; an e-mail already taken would keep
        // page one and fail the assertion below.
        one.findViewById(R.id.button_create_account_next).performClick();
        assertTrue(page(activity, "fragment_create_account_two") != null);
    }

    /**
     * Fills every page-two field with fixed values; spinner position 1 is the country the
     * full-path test checks on the server.
     */
    static void fillPageTwo(View two) {
        ((EditText) two.findViewById(R.id.create_account_input_name)).setText("New User");
        ((RadioButton) two.findViewById(R.id.checkBox_gender_female)).setChecked(true);
        ((Spinner) two.findViewById(R.id.spinner_country_selector)).setSelection(1);
        ((EditText) two.findViewById(R.id.create_account_input_region)).setText("Santiago");
        ((EditText) two.findViewById(R.id.create_account_input_city)).setText("Santiago");
        ((EditText) two.findViewById(R.id.create_account_two_phone_number)).setText("912345678");
    }

    /** Another phone signs up with this e-mail meanwhile. */
    static void signUpElsewhere(String email) throws Exception {
        // The latch opens on the first message the server sends back, taken as the answer to the
        // signup.
        CountDownLatch answered = new CountDownLatch(1);
        WebSocketClient other = new WebSocketClient(new URI(StandInApp.server.url()),
                new Draft_6455(Collections.emptyList(), List.of(new Protocol("superchat")))) {
            public void onOpen(ServerHandshake handshake) {
            }

            public void onMessage(String message) {
                answered.countDown();
            }

            public void onClose(int code, String reason, boolean remote) {
            }

            public void onError(Exception ex) {
            }
        };
        // connectBlocking returns after the handshake, so the send below goes out on an open
        // socket.
        other.connectBlocking();
        // The password goes as an MD5 hash, as in the app's requests; the e-mail is placed in the
        // JSON unescaped, so it must hold no quotes.
        other.send("{\"action\":\"signup\",\"username\":\"" + email + "\",\"password\":\"" + Account.md5("other123") + "\"}");
        // Fails the test if no answer comes within 10 seconds.
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        other.closeBlocking();
    }

    /** The view of the step shown under this tag, or null when it is not shown. */
    static View page(FragmentActivity activity, String tag) {
        // Idling first runs pending main-thread work, such as fragment transactions, so the lookup
        // sees the current steps.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment step = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that is added but not resumed counts as not shown.
        return step == null || !step.isResumed() ? null : step.getView();
    }

    /** The message of the shown alert dialog, or null. */
    static String dialogText() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A latest dialog that was dismissed also gives null.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /** The actions of the app's broadcasts of these kinds, as they arrive. */
    static List<String> listen(String... actions) {
        List<String> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        };
        for (String action : actions) {
            // One receiver serves every action, so a single list collects them all in arrival
            // order.
            LocalBroadcastManager.getInstance(App.appContext).registerReceiver(receiver, new IntentFilter(action));
        }
        return heard;
    }
}
