/*
 * Checks the navigation drawer of a logged-in main screen: which rows are enabled, which fragment
 * each enabled row puts in the settings container, and how back returns to the dashboard. It also
 * checks how the rows depend on the account's role and on the current gateway, and the
 * not-available popup shown when there is no network. tapRow is the step shared with other tests:
 * it clicks a row through the list and idles the main looper, so the fragment transaction has run
 * before the container is read.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.StandInApp.logInToMainScreen;
import static com.teldatec.ozom.app.StandInApp.popupText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teldatec.ozom.app.settings.AccountAdminFragment;
import com.teldatec.ozom.app.settings.AlertContactsFragment;
import com.teldatec.ozom.app.settings.GatewayAdminFragment;
import com.teldatec.ozom.app.settings.MyGatewaysFragment;
import com.teldatec.ozom.app.settings.NotifSettingsFragment;
import com.teldatec.ozom.app.settings.UserListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The drawer's rows and the screens they open in the settings container, and the back key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class DrawerTest {

    /** Taps a drawer row as a user does, and returns what the settings container then shows. */
    static Fragment tapRow(MainActivity main, int position) {
        // The drawer fragment's view is the list itself, so this cast holds only while the
        // drawer's layout keeps that shape.
        ListView rows = (ListView) main.getNavigationDrawer().getView();
        // performItemClick needs a row view, which is built from the adapter with no recycled
        // view; the click reaches the list's item-click listener as a tap would, with the id equal
        // to the position.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        // Fragment transactions are posted to the main looper; without idling, the container would
        // still be empty when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
    }

    @Test
    public void eachRowOpensItsScreenAndBackReturnsToTheDashboard() throws Exception {
        MainActivity main = logInToMainScreen();
        ListView rows = (ListView) main.getNavigationDrawer().getView();
        View settings = main.findViewById(R.id.settingsContainer);
        // The adapter's count includes footer views, so they are subtracted to leave the 12 rows
        // that the screens array below covers.
        assertEquals(12, rows.getAdapter().getCount() - rows.getFooterViewsCount());
        // Indexed by row position: a class means the row is enabled and opens that screen, and
        // null means the row is not enabled. For example, row 2 opens MyGatewaysFragment, and row
        // 4 is disabled and shows the gateway name, as checked after the loop.
        Class<?>[] screens = {null, null, MyGatewaysFragment.class, null, null, UserListFragment.class, GatewayAdminFragment.class,
                AlertContactsFragment.class, null, null, AccountAdminFragment.class, NotifSettingsFragment.class};
        for (int position = 0; position < screens.length; position++) {
            // The enabled flag must match exactly: a non-null entry requires an enabled row and a
            // null entry a disabled one.
            assertEquals("row " + position, screens[position] != null, rows.getAdapter().isEnabled(position));
            if (screens[position] == null) {
                continue;
            }
            assertEquals(screens[position], tapRow(main, position).getClass());
            assertEquals(View.VISIBLE, settings.getVisibility());

            // Back must remove the settings fragment, hide the container and leave HomeFragment in
            // the main container, so the next row is tapped from the dashboard.
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(main.getSupportFragmentManager().findFragmentById(R.id.settingsContainer));
            assertEquals(View.GONE, settings.getVisibility());
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        }
        // the gateway header names the current gateway
        assertEquals("Home", ((TextView) rows.getAdapter().getView(4, null, rows).findViewById(R.id.drawer_list_item_title)).getText().toString());
    }

    @Test
    public void aUserOfTheGatewayCannotOpenItsUserGatewayAndContactRows() throws Exception {
        // A second account whose level on the gateway is user rather than owner.
        MainActivity main = logInToMainScreen("ana@example.com", "ana12345");
        ListView rows = (ListView) main.getNavigationDrawer().getView();
        // Rows 5 to 7, which open the users, gateway admin and alert contacts screens in the first
        // test, are disabled here, while the account admin row at 10 stays enabled.
        for (int position = 5; position <= 7; position++) {
            assertFalse("row " + position, rows.getAdapter().isEnabled(position));
        }
        assertTrue(rows.getAdapter().isEnabled(10));
        // Row 8 shows the account's level on the gateway, here the user level text.
        assertEquals(main.getString(R.string.drawer_level_description_user),
                ((TextView) rows.getAdapter().getView(8, null, rows).findViewById(R.id.drawer_list_item_title)).getText().toString());
    }

    @Test
    public void withoutNetworkTheGatewayAndAccountRowsShowNotAvailable() throws Exception {
        MainActivity main = logInToMainScreen();
        // With no active network, the gateway admin, alert contacts and account admin rows open
        // nothing and show the not-available popup instead.
        shadowOf(App.connectivityManager).setActiveNetworkInfo(null);
        for (int position : new int[]{6, 7, 10}) {
            assertNull(tapRow(main, position));
            assertEquals(main.getString(R.string.info_message_function_not_available_message), popupText());
        }
        // the other rows don't need the network
        assertTrue(tapRow(main, 11) instanceof NotifSettingsFragment);
    }

    @Test
    public void afterSwitchingToAGatewayOfWhichTheUserIsNoOwnerItsRowsAreDisabled() throws Exception {
        MainActivity main = logInToMainScreen();
        // Row 2 opens the gateway list; its second entry is a gateway that the demo account does
        // not own.
        ListView gateways = tapRow(main, 2).getView().findViewById(R.id.listView_gateways);
        gateways.performItemClick(gateways.getAdapter().getView(1, null, gateways), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        ListView rows = (ListView) main.getNavigationDrawer().getView();
        // The row count stays at 12 after the switch; only the header text and the enabled flags
        // change.
        assertEquals(12, rows.getAdapter().getCount() - rows.getFooterViewsCount());
        assertEquals("Beach house", ((TextView) rows.getAdapter().getView(4, null, rows).findViewById(R.id.drawer_list_item_title)).getText().toString());
        assertFalse(rows.getAdapter().isEnabled(6));
        assertTrue(rows.getAdapter().isEnabled(10));
    }
}
