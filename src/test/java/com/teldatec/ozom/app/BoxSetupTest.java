/*
 * Drives sign-up through to a first box inside Robolectric. signedUp walks the account pages and
 * leaves CreateAccountActivity on the box-type page. checkCode fills the two-part code on the
 * "fragment_create_account_four" page and waits until that same page turns into the name form.
 * Each test then checks the screens against what StandInApp.server and Account.getApiClient()
 * hold. BoxStepAfterLoginTest reuses checkCode, so its wait on the name field is the point where
 * both callers may start typing the box's details.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.SignUpTest.page;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Gateway;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * The first box after sign-up: box type, model, instructions, the code check, activation with
 * the box's name and settings, then the main screen on the new gateway.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class BoxSetupTest {

    @Test
    public void aHomeBoxIsCheckedActivatedNamedAndTheMainScreenShowsIt() throws Exception {
        // signedUp uses the password "secret12", and the end of this test expects that password's
        // md5 among the stored credentials.
        CreateAccountActivity activity = signedUp("home.owner@example.com");
        // A home box goes through the model choice, the instructions and the connect-finished page
        // before the code; the car test shows a car box skipping all three.
        page(activity, "CreateAccountChooseBoxTypeFragment").findViewById(R.id.create_account_choose_box_type_home_layout).performClick();
        page(activity, "fragment_create_account_choose_box").findViewById(R.id.create_account_choose_box_two_layout).performClick();
        page(activity, "fragment_create_account_instructions_box").findViewById(R.id.button_create_account_next).performClick();
        page(activity, "fragment_create_account_connect_finished").findViewById(R.id.button_create_account_connect_finished).performClick();

        View four = checkCode(activity, "hom", "123");
        ((EditText) four.findViewById(R.id.connect_account_input_ozom_home_name)).setText("Casa");
        ((EditText) four.findViewById(R.id.connect_account_input_ozom_home_location)).setText("Valparaiso");
        ((Spinner) four.findViewById(R.id.spinner_connect_account_timezone)).setSelection(new ArrayList<>(App.timeZones.keySet()).indexOf("(UTC +01) Madrid"));
        ((Spinner) four.findViewById(R.id.spinner_connect_account_temp_unit)).setSelection(1);
        four.findViewById(R.id.button_connect_gateway_next).performClick();

        // Activation completes asynchronously, so the test waits for the finished page instead of
        // asserting right after the click.
        waitFor(() -> page(activity, "fragment_create_account_finished_layout") != null);
        Gateway gateway = Account.getApiClient().getCurrentGateway();
        assertEquals("gw10", gateway.getGatewayId());
        // The server's user record maps each gateway id to the user's role on it, and the new box
        // must be marked "owner".
        assertEquals("owner", ((JSONObject) StandInApp.server.findUser("home.owner@example.com").get("gateways")).get("gw10"));
        waitFor(() -> "Casa".equals(gateway.getName()) && "Valparaiso".equals(gateway.getLocation()));
        // Name and location arrive with activation, but the unit and timezone are checked only
        // after the gateway info is fetched again.
        gateway.requestGatewayInfo();
        waitFor(() -> "F".equals(gateway.getTempUnit()) && "(UTC +01) Madrid".equals(gateway.getTimezone()));

        page(activity, "fragment_create_account_finished_layout").findViewById(R.id.button_create_account_finished_choice_enter).performClick();
        // Entering starts MainActivity through an Intent and finishes the account activity. The
        // main screen is then built from that same Intent, so whatever it carries reaches
        // MainActivity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(Account.md5("secret12"), App.getCredential(activity, "md5password"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("HomeFragment"));
    }

    @Test
    public void aCarGoesFromTheBoxTypeStraightToTheCodeAndFinishesWithCarTexts() throws Exception {
        CreateAccountActivity activity = signedUp("car.owner@example.com");
        page(activity, "CreateAccountChooseBoxTypeFragment").findViewById(R.id.create_account_choose_box_type_car_layout).performClick();
        // For a car, the page shown straight after the box type is already the code page, with the
        // car's own label.
        View four = page(activity, "fragment_create_account_four");
        assertEquals(activity.getString(R.string.lbl_connect_ozom_box_car), ((TextView) four.findViewById(R.id.connect_gateway_lbl_connect)).getText().toString());

        checkCode(activity, "CAR", "123");
        // A car box has no timezone choice: once the code is checked the spinner stays hidden, so
        // only name and location are filled.
        assertEquals(View.GONE, four.findViewById(R.id.spinner_connect_account_timezone).getVisibility());
        ((EditText) four.findViewById(R.id.connect_account_input_ozom_home_name)).setText("Van");
        ((EditText) four.findViewById(R.id.connect_account_input_ozom_home_location)).setText("AB-1234");
        four.findViewById(R.id.button_connect_gateway_next).performClick();

        waitFor(() -> page(activity, "fragment_create_account_finished_layout") != null);
        View finished = page(activity, "fragment_create_account_finished_layout");
        assertEquals(activity.getString(R.string.create_account_completely_finished_text_car),
                ((TextView) finished.findViewById(R.id.create_account_finished_text)).getText().toString());
        // The car box ends up as a gateway of kind "gps".
        assertEquals("gps", Account.getApiClient().getCurrentGateway().getKind());
    }

    /** A new account, at its "account created" page, continued to the box type. */
    static CreateAccountActivity signedUp(String email) throws Exception {
        // Page one takes the email and the password "secret12"; page two gets the values from
        // SignUpTest.fillPageTwo.
        CreateAccountActivity activity = SignUpTest.openSignUp();
        SignUpTest.passPageOne(activity, email, "secret12");
        View two = page(activity, "fragment_create_account_two");
        SignUpTest.fillPageTwo(two);
        two.findViewById(R.id.button_create_account_two_next).performClick();
        // The account is created before the "one finished" page appears, so the wait covers that
        // round trip.
        waitFor(() -> page(activity, "fragment_create_account_one_finished") != null);
        page(activity, "fragment_create_account_one_finished").findViewById(R.id.button_create_account_finished).performClick();
        return activity;
    }

    /** The code typed in its two halves and checked: the page then asks for the box's name. */
    static View checkCode(CreateAccountActivity activity, String first, String second) throws Exception {
        // The code entry and the name form are two states of one page, which is why the same view
        // is returned and used for both.
        View four = page(activity, "fragment_create_account_four");
        ((EditText) four.findViewById(R.id.connect_gateway_input_part1)).setText(first);
        ((EditText) four.findViewById(R.id.connect_gateway_input_part2)).setText(second);
        four.findViewById(R.id.button_connect_gateway_next).performClick();
        // A visible name field marks that the code was accepted, and the page is returned in that
        // state.
        waitFor(() -> four.findViewById(R.id.connect_account_input_ozom_home_name).getVisibility() == View.VISIBLE);
        return four;
    }
}
