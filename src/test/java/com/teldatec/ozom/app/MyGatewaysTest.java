/*
 * Robolectric tests that log in with StandInApp, open the gateway list from MainActivity's drawer,
 * and tap its rows to change the current gateway held by Account's API client. They then check
 * that the client, the activity and the drawer agree. The second and third tests go from the
 * list's connect button through the add-a-box pages, each found by its fragment tag through
 * SignUpTest.page, and back to the list. The shared helpers openMyGateways and row idle the main
 * looper and populate the ListView before any row is read, so each test can use getChildAt
 * directly.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.SignUpTest.page;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.teldatec.ozom.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The drawer's "My gateways": the user's gateways, switching the main screen to another one, and
 * adding another box from there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class MyGatewaysTest {

    @Test
    public void theListSwitchesToAnotherGatewayButRefusesAnUnreachableOne() throws Exception {
        // Each test starts from a fresh login, so the current gateway is gw1 here.
        MainActivity main = StandInApp.logInToMainScreen();
        ListView list = openMyGateways(main);
        // The third row's status is filled in after the list first shows, so the test polls for it
        // before reading the other rows.
        waitFor(() -> "Unreachable".equals(row(list, 2, R.id.textView_gateway_status)));
        assertEquals("Home", row(list, 0, R.id.textView_gateway_title));
        assertEquals("gw1", row(list, 0, R.id.textView_gateway_description));
        assertEquals(main.getString(R.string.ozom_box_owner_label) + "Demo User", row(list, 0, R.id.textView_gateway_owner));
        // Only the current gateway's row has a background: row 0 (gw1) has one and row 1 has none.
        assertNotNull(list.getChildAt(0).findViewById(R.id.listLayout_gateway).getBackground());
        assertNull(list.getChildAt(1).findViewById(R.id.listLayout_gateway).getBackground());

        // Tapping the unreachable row leaves gw1 current, yet the settings container still closes
        // and the main screen shows again.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals("gw1", Account.getApiClient().getCurrentGateway().getGatewayId());
        assertEquals(View.GONE, main.findViewById(R.id.settingsContainer).getVisibility());

        ListView drawer = (ListView) main.getNavigationDrawer().getView();
        // The drawer's row count and row 5's enabled state are recorded before the switch, to
        // compare afterwards: after switching to gw2 the count is the same but row 5 is disabled.
        int rows = drawer.getCount();
        assertTrue(drawer.getAdapter().isEnabled(5));
        // The list closed with the previous tap, so it is opened again through the drawer.
        ListView again = openMyGateways(main);
        again.performItemClick(again.getChildAt(1), 1, 1);
        assertEquals("gw2", Account.getApiClient().getCurrentGateway().getGatewayId());
        // The switch updates both the API client's current gateway and the activity's own gateway
        // id.
        assertEquals("gw2", main.getCurrentGatewayId());
        assertEquals(rows, drawer.getCount());
        assertFalse(drawer.getAdapter().isEnabled(5));
        // The new gateway's devices arrive after the switch, so the test polls until both are
        // there before reading the first one's name.
        waitFor(() -> Account.getApiClient().getCurrentGateway().getDevices().size() == 2);
        assertEquals("Kitchen smoke detector", Account.getApiClient().getCurrentGateway().getDevices().get(0).getName());
    }

    /**
     * Walks the add-a-box pages in order; each page is looked up by its fragment tag after the
     * previous button is tapped.
     */
    @Test
    public void anotherBoxIsAddedInTheSettingsAndJoinsTheList() throws Exception {
        MainActivity main = StandInApp.logInToMainScreen();
        openMyGateways(main);
        main.findViewById(R.id.btn_connect_new_gateway).performClick();
        page(main, "CreateAccountChooseBoxTypeFragment").findViewById(R.id.create_account_choose_box_type_home_layout).performClick();
        page(main, "CreateAccountChooseBoxFragment").findViewById(R.id.create_account_choose_box_one_layout).performClick();
        page(main, "CreateAccountInstructionsBoxFragment").findViewById(R.id.button_create_account_next).performClick();
        page(main, "CreateAccountConnectFinishedFragment").findViewById(R.id.button_create_account_connect_finished).performClick();

        // The box code is typed in two fields, "HOM" and "456".
        View four = page(main, "CreateAccountFourFragment");
        ((EditText) four.findViewById(R.id.connect_gateway_input_part1)).setText("HOM");
        ((EditText) four.findViewById(R.id.connect_gateway_input_part2)).setText("456");
        // The first tap submits the code; only afterwards does the name field become visible,
        // which the test polls for.
        four.findViewById(R.id.button_connect_gateway_next).performClick();
        waitFor(() -> four.findViewById(R.id.connect_account_input_ozom_home_name).getVisibility() == View.VISIBLE);
        // A second tap with the name still empty is refused with the empty-name validation dialog.
        four.findViewById(R.id.button_connect_gateway_next).performClick();
        assertEquals(main.getString(R.string.validation_message_gateway_name_empty), SignUpTest.dialogText());
        ((EditText) four.findViewById(R.id.connect_account_input_ozom_home_name)).setText("Office");
        ((EditText) four.findViewById(R.id.connect_account_input_ozom_home_location)).setText("Bilbao");
        // With a name and location filled in, the same button submits the new box.
        four.findViewById(R.id.button_connect_gateway_next).performClick();

        waitFor(() -> page(main, "CreateAccountFinishedFragment") != null);
        // Besides the finished page showing, the new box also becomes the current gateway, under
        // the name "Office".
        waitFor(() -> "Office".equals(Account.getApiClient().getCurrentGateway().getName()));
        // Entering from the finished page leads back to the gateway list, not to the main screen.
        page(main, "CreateAccountFinishedFragment").findViewById(R.id.button_create_account_finished_choice_enter).performClick();
        ListView list = (ListView) page(main, "MyGatewaysFragment").findViewById(R.id.listView_gateways);
        shadowOf(list).populateItems();
        // The list grows from 3 to 4 rows. The new box is the last row, described as gw11, and it
        // takes the highlight from row 0.
        assertEquals(4, list.getCount());
        assertEquals("gw11", row(list, 3, R.id.textView_gateway_description));
        assertNotNull(list.getChildAt(3).findViewById(R.id.listLayout_gateway).getBackground());
        assertNull(list.getChildAt(0).findViewById(R.id.listLayout_gateway).getBackground());

        // Switching back to the first box still works after the add flow.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("gw1", Account.getApiClient().getCurrentGateway().getGatewayId());
        assertEquals(View.GONE, main.findViewById(R.id.settingsContainer).getVisibility());
    }

    @Test
    public void theBoxTypePageShowsAloneAndAfterItsCancelTheListStillSwitches() throws Exception {
        MainActivity main = StandInApp.logInToMainScreen();
        openMyGateways(main);
        main.findViewById(R.id.btn_connect_new_gateway).performClick();
        View type = page(main, "CreateAccountChooseBoxTypeFragment");
        // The box type page replaces the list; it is not shown on top of it.
        assertNull(page(main, "MyGatewaysFragment"));

        // "Continue later" brings the list back without adding a box.
        type.findViewById(R.id.button_create_account_choose_box_type_continue_later).performClick();
        ListView list = (ListView) page(main, "MyGatewaysFragment").findViewById(R.id.listView_gateways);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("gw2", Account.getApiClient().getCurrentGateway().getGatewayId());
        assertEquals(View.GONE, main.findViewById(R.id.settingsContainer).getVisibility());
        // After the switch the box type page is gone as well.
        assertNull(page(main, "CreateAccountChooseBoxTypeFragment"));
    }

    /** The drawer's "My gateways" row, as a phone shows the drawer. */
    static ListView openMyGateways(MainActivity main) {
        // Row 2 of the drawer's ListView is tapped with a null view, as the item click needs only
        // the position.
        ListView drawer = (ListView) main.getNavigationDrawer().getView();
        drawer.performItemClick(null, 2, 2);
        ListView list = (ListView) page(main, "MyGatewaysFragment").findViewById(R.id.listView_gateways);
        // Robolectric does not lay out list rows by itself; populateItems creates the child views
        // so getChildAt can reach them.
        shadowOf(list).populateItems();
        return list;
    }

    static String row(ListView list, int position, int textViewId) {
        // Idling first lets queued main-thread work update the adapter. Repopulating then rebuilds
        // the children from the new data before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).populateItems();
        // Expects the row at position to be laid out as a child; getChildAt gives null for a
        // position past the last child.
        return ((TextView) list.getChildAt(position).findViewById(textViewId)).getText().toString();
    }
}
