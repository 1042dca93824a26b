/*
 * Checks the alert page with Robolectric and the test server, on a tall screen so that the grid
 * builds a view for every alert. The second test rebuilds the activity and expects the alert page
 * to stay selected.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.StandInApp.logInToMainScreen;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static com.teldatec.ozom.app.Steps.headerColor;
import static com.teldatec.ozom.app.Steps.idle;
import static com.teldatec.ozom.app.Steps.openPage;
import static com.teldatec.ozom.app.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;

import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Constants;
import com.teldatec.ozom.model.Gateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The alert page: the current gateway's alerts, loaded once its devices are, pulled again, and a
 * new one arriving live.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "h1200dp")
public class AlertsTest {

    @Test
    public void alertPageShowsTheAlertsPullsThemAgainAndAddsANewOne() throws Exception {
        MainActivity main = logInToMainScreen();
        Gateway gateway = Account.getApiClient().getCurrentGateway();
        // Waiting on the model first means the page opens with both alerts already loaded.
        waitFor(() -> gateway.getAlerts().size() == 2);
        openPage(main, R.id.footer_button_alerts);

        GridView grid = main.findViewById(R.id.gridView_alerts);
        assertEquals(2, grid.getChildCount());
        View active = grid.getChildAt(0);
        assertEquals("Front door Contact sensor opened", text(active, R.id.textView_alert_description));
        assertTrue(text(active, R.id.textView_alert_date).startsWith("2023-11-15 "));
        // The active alert has a red header and both of its buttons enabled. The retired alert
        // below has a grey header, a disabled recording button, and a text on its siren button.
        assertEquals(Color.RED, headerColor(active));
        assertTrue(active.findViewById(R.id.btn_alert_watch_recording).isEnabled());
        assertTrue(active.findViewById(R.id.btn_alert_turn_off_siren).isEnabled());
        View retired = grid.getChildAt(1);
        assertEquals(main.getResources().getColor(R.color.gray), headerColor(retired));
        assertFalse(retired.findViewById(R.id.btn_alert_watch_recording).isEnabled());
        assertEquals("Siren silenced", text(retired, R.id.btn_alert_turn_off_siren));

        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeContainerAlertsGrid);
        // Counting first lets get(requests) pick out exactly the request the pull caused.
        int requests = StandInApp.server.received("alertList").size();
        Steps.pull(swipe);
        // Also waiting for the refresh indicator to stop makes sure the reply was handled.
        waitFor(() -> StandInApp.server.received("alertList").size() > requests && !swipe.isRefreshing());
        assertEquals("gw1", StandInApp.server.received("alertList").get(requests).get("gatewayId"));

        // The grid shows the device name together with the app's own description, not the text
        // passed to raiseAlert.
        StandInApp.server.raiseAlert("gw1", "000D6F0000A1B204", "Room sensor alarm");
        // the grid shows it once the app has passed the new list on
        waitFor(() -> grid.getChildCount() == 3
                && "Room sensor Room sensor reported a change".equals(text(grid.getChildAt(0), R.id.textView_alert_description)));
        View live = grid.getChildAt(0);
        assertEquals(Color.RED, headerColor(live));
        // An alert from today shows only hours and minutes.
        assertTrue(text(live, R.id.textView_alert_date).matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void turningThePhoneKeepsTheAlertPage() throws Exception {
        MainActivity main = logInToMainScreen();
        openPage(main, R.id.footer_button_alerts);

        // recreate destroys the activity and builds it again from saved state, as turning the
        // phone does.
        main.recreate();
        idle();
        // App.currentActivity is read because recreate makes a new instance. The old reference
        // would still hold the state from before.
        MainActivity turned = (MainActivity) App.currentActivity;
        assertTrue(turned != main);
        assertEquals(Constants.alertPage, turned.getCurrentPage());
    }
}
