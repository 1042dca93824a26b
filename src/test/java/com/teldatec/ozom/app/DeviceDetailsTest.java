/*
 * Each test logs in and opens a device's settings page from its dashboard tile. It then calls
 * navigate("groups") on that page's "gost" bridge, and shown asserts that the
 * DeviceDetailsFragment dialog is up. Changes made in the dialog go to the server. A test waits
 * until an "onDeviceReceived" broadcast names the device and the dialog shows the change, then
 * checks the model in the current gateway. groupRow and isMember find views by group id or member
 * name and throw AssertionError when none matches, so a missing row fails loudly instead of
 * returning false.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.DeviceScreens.COLOUR_LIGHT;
import static com.teldatec.ozom.app.DeviceScreens.GROUP;
import static com.teldatec.ozom.app.DeviceScreens.bridge;
import static com.teldatec.ozom.app.DeviceScreens.device;
import static com.teldatec.ozom.app.DeviceScreens.isShown;
import static com.teldatec.ozom.app.DeviceScreens.pickMenuItem;
import static com.teldatec.ozom.app.DeviceScreens.pushes;
import static com.teldatec.ozom.app.DeviceScreens.settingsOf;
import static com.teldatec.ozom.app.DeviceScreens.shown;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldatec.ozom.model.DeviceProperty2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Device details, as a device's settings page opens them (gost.navigate("groups")): a groupable
 * device's groups, a group's members, and the group's menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceScreens.WebHostApp.class)
public class DeviceDetailsTest {

    /**
     * Throws AssertionError through shown unless the details dialog is resumed and showing.
     */
    private static DialogFragment detailsOf(MainActivity main, String deviceId) {
        bridge(settingsOf(main, deviceId), R.id.device_settings_webView).navigate("groups");
        return shown(main, "DeviceDetailsFragment");
    }

    /**
     * Returns the membership checkbox on the row whose item cluster equals groupId. The adapter
     * position i is used as a child index, which only matches while the list starts at position 0
     * and has no header views.
     */
    private static CheckBox groupRow(DialogFragment details, String groupId) {
        ListView list = (ListView) details.getView().findViewById(R.id.listView_groups);
        // Footer views come after the items, so subtracting their count stops the loop before the
        // create-group row.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            if (((DeviceProperty2) list.getAdapter().getItem(i)).getCluster().equals(groupId)) {
                return (CheckBox) list.getChildAt(i).findViewById(R.id.checkBox_group_membership);
            }
        }
        throw new AssertionError("no row for " + groupId);
    }

    /**
     * A member's button text is drawn in white, so any other colour counts as not a member. Only
     * laid-out children are searched.
     */
    private static boolean isMember(DialogFragment groupDetails, String name) {
        GridView grid = (GridView) groupDetails.getView().findViewById(R.id.gridView_group_devices);
        for (int i = 0; i < grid.getChildCount(); i++) {
            Button button = (Button) grid.getChildAt(i);
            if (button.getText().toString().equals(name)) {
                return button.getCurrentTextColor() == groupDetails.getResources().getColor(R.color.white);
            }
        }
        throw new AssertionError("no member button " + name);
    }

    @Test
    public void deviceShowsItsGroupsAndLeavesAndRejoinsOne() throws Exception {
        MainActivity main = StandInApp.logInToMainScreen();
        DialogFragment details = detailsOf(main, COLOUR_LIGHT);

        View root = details.getView();
        assertEquals("Kitchen colour light", ((TextView) root.findViewById(R.id.device_details_fragment_lbl_name)).getText().toString());
        // The header text is the device name, a space, then the lbl_group_header string.
        assertEquals("Kitchen colour light " + main.getString(R.string.lbl_group_header), ((TextView) root.findViewById(R.id.lbl_group_header)).getText().toString());
        assertTrue(groupRow(details, GROUP).isChecked());

        // Registered after the dialog is shown, so only pushes from this point on are collected.
        List<String> pushes = pushes(main);
        groupRow(details, GROUP).performClick();
        // Waits for both the push and the checkbox. The shown screens registered their receivers
        // earlier, so the push being listed means they have handled it.
        waitFor(() -> pushes.contains(COLOUR_LIGHT) && !groupRow(details, GROUP).isChecked());
        assertTrue(device(COLOUR_LIGHT).getControlEndpoint().getGroups().isEmpty());

        // Cleared so that the push from leaving the group cannot satisfy the wait for rejoining
        // it.
        pushes.clear();
        groupRow(details, GROUP).performClick();
        waitFor(() -> pushes.contains(COLOUR_LIGHT) && groupRow(details, GROUP).isChecked());
        assertTrue(device(COLOUR_LIGHT).getControlEndpoint().getGroups().contains(GROUP));
    }

    @Test
    public void createGroupOpensTheNewGroupWithTheDeviceAndDissolvingItClosesIt() throws Exception {
        MainActivity main = StandInApp.logInToMainScreen();
        DialogFragment details = detailsOf(main, COLOUR_LIGHT);
        ListView list = (ListView) details.getView().findViewById(R.id.listView_groups);

        // The list's last child is the create-group footer row. Tapping it opens a new
        // DeviceDetailsFragment under the same tag, so the wait is for the tag to return a
        // different instance.
        list.getChildAt(list.getChildCount() - 1).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("DeviceDetailsFragment") != details);
        DialogFragment group = shown(main, "DeviceDetailsFragment");
        // The new group's id is only known from the "deviceId" argument of the opened fragment.
        String groupId = group.getArguments().getString("deviceId");
        assertEquals("New group", device(groupId).getName());
        // The colour light's membership is awaited because the group dialog can show before its
        // member buttons are in the new state.
        waitFor(() -> isMember(group, "Kitchen colour light"));
        assertTrue(device(COLOUR_LIGHT).getControlEndpoint().getGroups().contains(groupId));
        assertEquals("", main.getPendingGroupId());

        pickMenuItem(group.getView().findViewById(R.id.device_details_fragment_kebab_menu), R.id.menu_remove_device);
        // Removing a group asks with the dissolve message in App.infoPopup, and nothing is removed
        // until the agree button is pressed.
        assertEquals(main.getString(R.string.dialog_dissolve_group_message),
                ((TextView) App.infoPopup.getContentView().findViewById(R.id.custom_dialog_textView_text)).getText().toString());
        App.infoPopup.getContentView().findViewById(R.id.button_custom_dialog_agree).performClick();

        // After the dissolve, the group dialog is no longer resumed and the group is gone from the
        // gateway and from the light's groups. The light's own details dialog is resumed again
        // underneath.
        waitFor(() -> !group.isResumed());
        assertTrue(device(groupId) == null);
        assertFalse(device(COLOUR_LIGHT).getControlEndpoint().getGroups().contains(groupId));
        assertTrue(details.isResumed());
    }

    @Test
    public void groupMembersAreRemovedAndAdded() throws Exception {
        MainActivity main = StandInApp.logInToMainScreen();
        DialogFragment group = detailsOf(main, GROUP);
        assertTrue(isMember(group, "Kitchen colour light"));

        List<String> pushes = pushes(main);
        ((GridView) group.getView().findViewById(R.id.gridView_group_devices)).getChildAt(0).performClick();
        waitFor(() -> pushes.contains(COLOUR_LIGHT) && !isMember(group, "Kitchen colour light"));
        assertFalse(device(COLOUR_LIGHT).getControlEndpoint().getGroups().contains(GROUP));

        pushes.clear();
        ((GridView) group.getView().findViewById(R.id.gridView_group_devices)).getChildAt(0).performClick();
        waitFor(() -> pushes.contains(COLOUR_LIGHT) && isMember(group, "Kitchen colour light"));
        assertTrue(device(COLOUR_LIGHT).getControlEndpoint().getGroups().contains(GROUP));
    }

    @Test
    public void groupIsRenamedAndPinged() throws Exception {
        MainActivity main = StandInApp.logInToMainScreen();
        DialogFragment group = detailsOf(main, GROUP);
        View root = group.getView();
        TextView header = (TextView) root.findViewById(R.id.lbl_group_header);
        // The group header ends in two spaces followed by the group name, so a rename must also
        // update the header.
        assertTrue(header.getText().toString().endsWith("  Kitchen lights"));

        pickMenuItem(root.findViewById(R.id.device_details_fragment_kebab_menu), R.id.menu_rename_device);
        ((EditText) root.findViewById(R.id.device_details_fragment_edittext_name)).setText("Cooking lights");
        root.findViewById(R.id.device_details_fragment_save_button).performClick();
        // The new name is awaited on the label, then checked in the model and in the header.
        waitFor(() -> ((TextView) root.findViewById(R.id.device_details_fragment_lbl_name)).getText().toString().equals("Cooking lights"));
        assertEquals("Cooking lights", device(GROUP).getName());
        assertTrue(header.getText().toString().endsWith("  Cooking lights"));

        List<String> pushes = pushes(main);
        pickMenuItem(root.findViewById(R.id.device_details_fragment_kebab_menu), R.id.menu_ping_device);
        // The ping popup appears at once, so it is checked without waiting; the push for GROUP
        // follows later, and the dialog stays open.
        assertEquals(main.getString(R.string.info_dashboard_ping_message), StandInApp.popupText());
        waitFor(() -> pushes.contains(GROUP));
        assertTrue(isShown(main, "DeviceDetailsFragment"));
    }
}
