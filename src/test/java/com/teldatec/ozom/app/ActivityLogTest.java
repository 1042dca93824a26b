/*
 * Checks the activity log page from start to finish, with Robolectric and the test server. It runs
 * on a tall screen so that the grid builds a child view for every event and getChildCount can
 * count them.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.StandInApp.logInToMainScreen;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static com.teldatec.ozom.app.Steps.idle;
import static com.teldatec.ozom.app.Steps.openPage;
import static com.teldatec.ozom.app.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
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
 * The activity log: the current gateway's events, loaded once its devices are, pulled again, a new
 * one arriving live, and back to the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "h1200dp")
public class ActivityLogTest {

    @Test
    public void activityLogShowsTheEventsPullsThemAgainAndAddsANewOne() throws Exception {
        MainActivity main = logInToMainScreen();
        Gateway gateway = Account.getApiClient().getCurrentGateway();
        // Waiting on the model first means the page opens with the full list, not before the
        // events have arrived.
        waitFor(() -> gateway.getEvents().size() == 2);
        openPage(main, R.id.footer_button_activity_log);

        GridView grid = main.findViewById(R.id.gridView_activity_log);
        assertEquals(2, grid.getChildCount());
        View alarm = grid.getChildAt(0);
        assertEquals("Front door", text(alarm, R.id.textView_event_title));
        // Only the date part is checked, because the shown time depends on the time zone of the
        // machine running the test.
        assertTrue(text(alarm, R.id.textView_event_date).startsWith("2023-11-15 "));
        assertEquals("Contact sensor opened", text(alarm, R.id.textView_event_description));
        assertEquals("Mode: Away", text(alarm, R.id.textView_event_mode));
        assertEquals("Living room lamp", text(grid.getChildAt(1), R.id.textView_event_title));

        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeContainerEventGrid);
        // Counting the requests before the pull lets get(requests) pick out exactly the request
        // the pull caused.
        int requests = StandInApp.server.received("eventLog").size();
        Steps.pull(swipe);
        // Also waiting for the refresh indicator to stop makes sure the reply has been handled,
        // not just sent.
        waitFor(() -> StandInApp.server.received("eventLog").size() > requests && !swipe.isRefreshing());
        assertEquals("gw1", StandInApp.server.received("eventLog").get(requests).get("gatewayId"));

        // The server records a new event for gw1 and the app takes it in without a pull. The
        // assertions below expect it at the top of the grid.
        StandInApp.server.logEvent("gw1", "000D6F0000A1B201", "off");
        // the grid shows it once the app has passed the new list on
        waitFor(() -> grid.getChildCount() == 3 && "Light switched off".equals(text(grid.getChildAt(0), R.id.textView_event_description)));
        View live = grid.getChildAt(0);
        assertEquals("Living room lamp", text(live, R.id.textView_event_title));
        // An event from today shows only hours and minutes, unlike the older events, which start
        // with a date.
        assertTrue(text(live, R.id.textView_event_date).matches("\\d\\d:\\d\\d"));

        // back with the drawer open (it opens at the first start) only closes it; then back
        // leaves for the dashboard
        assertTrue(main.getNavigationDrawer().isDrawerOpen());
        main.onBackPressed();
        idle();
        assertEquals(Constants.activityLogPage, main.getCurrentPage());
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(main.findViewById(R.id.navigation_drawer), false);
        // The drawer was closed without animation just above, so this back is handled by the page
        // and returns to the dashboard.
        main.onBackPressed();
        idle();
        assertEquals(Constants.dashboardPage, main.getCurrentPage());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
    }
}
