/*
 * Drives MainActivity through the Grid helpers: logIn, header filters, titles of the laid-out
 * tiles, and close after each test. The tests check what each back press does, and they idle the
 * main looper after a press before reading the current page, the header button colours or the
 * started activities. The tall screen qualifier is set for the whole class.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.Grid.titles;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.teldatec.ozom.model.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The back key on the dashboard and smart modes pages, and the footer's page buttons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "w400dp-h3000dp")
public class PagesBackTest {

    /**
     * The selected header button is found by its text colour; this is the colour a selected button
     * uses.
     */
    private static final int ACTIVE = R.color.blue_corp;

    @After
    public void closeMainScreen() {
        // Runs after every test so the next one starts from a new login.
        Grid.close();
    }

    @Test
    public void backOnTheDashboardShowsAllDevicesAgainThenGoesToTheHomeScreen() throws Exception {
        MainActivity main = Grid.logIn();
        // the phone's launcher
        ResolveInfo launcher = new ResolveInfo();
        // A HOME handler is registered with the shadow package manager before the back press that
        // leaves the app.
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "org.example.launcher";
        launcher.activityInfo.name = "org.example.launcher.Home";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        Grid.header(main, R.string.myHome_header_lights);
        // The lights filter narrows the dashboard grid to 3 tiles.
        waitFor(() -> titles(main).size() == 3);

        main.onBackPressed();
        // The first back press does not leave the dashboard. It clears the filter, bringing back
        // all 11 tiles, and marks "All devices" active.
        waitFor(() -> titles(main).size() == 11);
        assertEquals(main.getResources().getColor(ACTIVE), ((Button) main.findViewById(R.id.BtnMyHomeAllDevices)).getCurrentTextColor());
        // Earlier started activities are drained so that the next getNextStartedActivity returns
        // only what the second back press starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the screens the login started
        }

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
        // Leaving for the home screen starts the HOME intent but keeps the dashboard as the
        // current page.
        assertEquals(Constants.dashboardPage, main.getCurrentPage());
    }

    @Test
    public void backOnSmartModesFirstSelectsTheGatewaysModeAgainThenShowsTheDashboard() throws Exception {
        MainActivity main = Grid.logIn();
        main.findViewById(R.id.footer_button_smart_modes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing Night differs from the gateway's current mode, so the smart modes page now has
        // pending changes.
        main.findViewById(R.id.BtnHeaderSmartModesNight).performClick();
        assertTrue(main.getSmartModeFragment().hasPendingChanges());

        // The first back press discards the pending choice and reselects Home, staying on smart
        // modes.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Constants.smartModesPage, main.getCurrentPage());
        assertFalse(main.getSmartModeFragment().hasPendingChanges());
        assertEquals(main.getResources().getColor(ACTIVE), ((Button) main.findViewById(R.id.BtnHeaderSmartModesHome)).getCurrentTextColor());

        // The second back press returns to the dashboard and removes the smart mode fragment. The
        // dashboard header and title come back, and the grid shows all 11 tiles again.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Constants.dashboardPage, main.getCurrentPage());
        assertNull(main.getSmartModeFragment());
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_fragment_header).getVisibility());
        assertEquals(main.getString(R.string.title_section_dashboard), main.getSupportActionBar().getTitle());
        waitFor(() -> titles(main).size() == 11);
    }

    @Test
    public void backFromASettingsScreenShowsThePageAgain() throws Exception {
        MainActivity main = Grid.logIn();
        ListView drawer = (ListView) main.getNavigationDrawer().getView();
        // Drawer row 11 opens a settings screen inside the settings container.
        drawer.performItemClick(null, 11, 11);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.settingsContainer).getVisibility());

        // Back closes the settings container and returns to the dashboard page at index 0.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.settingsContainer).getVisibility());
        assertEquals(0, main.currentIndex);
        assertEquals(Constants.dashboardPage, main.getCurrentPage());
        waitFor(() -> titles(main).size() == 11);
    }
}
