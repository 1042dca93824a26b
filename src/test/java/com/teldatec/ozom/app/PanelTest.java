package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.SignUpTest.page;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.teldatec.ozom.app.createaccount.ConnectPanelHelpFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The panel step of account creation: its help page, pairing the panel over the new box's WiFi,
 * the third step and the end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class PanelTest {

    @Test
    public void aPanelPairedWithTheNewBoxLeadsThroughTheThirdStepToTheMainScreen() throws Exception {
        // The activity comes from BoxStepAfterLoginTest.logInWithoutBox; its box help step must be
        // resumed here, or page returns null and the click throws.
        CreateAccountActivity activity = BoxStepAfterLoginTest.logInWithoutBox();
        page(activity, "fragment_create_account_connect_box_help").findViewById(R.id.button_connect_box_next).performClick();
        // checkCode with "HOM" and "123" returns the view of the following step, which holds the
        // home name and location fields filled below.
        View four = BoxSetupTest.checkCode(activity, "HOM", "123");
        ((EditText) four.findViewById(R.id.connect_account_input_ozom_home_name)).setText("Casa");
        ((EditText) four.findViewById(R.id.connect_account_input_ozom_home_location)).setText("Lugo");
        four.findViewById(R.id.button_connect_gateway_next).performClick();
        waitFor(() -> page(activity, "fragment_create_account_finished_layout") != null);

        // The panel is stage three, after the box; nothing in the code opens its help page, so it
        // is shown here as the steps show each other.
        new ConnectPanelHelpFragment().show(activity.getSupportFragmentManager(), "fragment_create_account_connect_panel_help");
        View help = page(activity, "fragment_create_account_connect_panel_help");
        assertEquals("https://docs.vendor.example/en/panel_help.html", shadowOf((WebView) help.findViewById(R.id.webView_connect_panel)).getLastLoadedUrl());
        help.findViewById(R.id.button_connect_panel_next).performClick();
        // listen is set up before the click so no broadcast sent during pairing is missed; it
        // records every delivery in arrival order.
        List<String> heard = SignUpTest.listen("onPairWifiReceived", "onTabletReadyReceived");
        page(activity, "fragment_create_account_connect_panel").findViewById(R.id.button_create_account_connect_panel).performClick();
        waitFor(() -> page(activity, "fragment_create_account_three_finished_layout") != null);
        // Equality with this two-item list also fails if either broadcast came twice or in the
        // other order.
        assertEquals(List.of("onPairWifiReceived", "onTabletReadyReceived"), heard);

        page(activity, "fragment_create_account_three_finished_layout").findViewById(R.id.button_create_account_three_finished_enter).performClick();
        page(activity, "fragment_create_account_finished_layout").findViewById(R.id.button_create_account_finished_choice_enter).performClick();
        // getNextStartedActivity gives the intent the finish button started, and isFinishing shows
        // the creation flow closed itself.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
