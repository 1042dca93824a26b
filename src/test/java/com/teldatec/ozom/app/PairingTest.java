/*
 * Tests of the add-device list, plus static helpers used by the other pairing tests. addDevice
 * waits for the dashboard's add tile, taps it and returns the dialog fragment with the given tag
 * through shown. shown idles the main looper and then looks the fragment up, so it gives null once
 * a dialog is gone. confirmStartPairing must be called only while App.infoPopup shows the
 * start-pairing confirm, because it asserts that first.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.StandInApp.waitFor;
import static com.teldatec.ozom.app.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.PairingDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Adding a device: the list of device types, their instructions, and starting pairing from the
 * list. Helpers of the other pairing tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "w400dp-h3000dp")
public class PairingTest {

    /** Taps the dashboard's add tile, the grid's last tile. */
    static DialogFragment addDevice(MainActivity main, String tag) throws InterruptedException {
        GridView grid = (GridView) main.findViewById(R.id.gridView);
        // The grid fills in after login, so the helper polls until the last child is the add tile
        // before clicking it.
        waitFor(() -> grid.getChildCount() > 0 && grid.getChildAt(grid.getChildCount() - 1).getId() == R.id.gridLayout_new_device);
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        return shown(main, tag);
    }

    static DialogFragment shown(MainActivity main, String tag) {
        // Dialog transactions are committed on the main looper; idling first lets
        // findFragmentByTag see them.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The "start pairing" confirm: optionally ticks "don't show again", then agrees. */
    static void confirmStartPairing(boolean dontShowAgain) {
        // The asserts fail the calling test if any other popup, or none, is showing.
        View confirm = App.infoPopup.getContentView();
        assertTrue(App.infoPopup.isShowing());
        assertEquals(App.appContext.getString(R.string.dialog_start_pairing_title), text(confirm, R.id.custom_dialog_textView_title));
        if (dontShowAgain) {
            // Clicking toggles the "don't show again" box from its current state.
            confirm.findViewById(R.id.checkBox_show_again).performClick();
        }
        confirm.findViewById(R.id.button_custom_dialog_agree).performClick();
    }

    @Test
    public void theListShowsTheDeviceTypesInTheirOrderAndATypeOpensItsInstructions() throws Exception {
        MainActivity main = StandInApp.logInToMainScreen();
        DialogFragment list = addDevice(main, "fragment_pairing_explanation");
        GridView grid = (GridView) list.getDialog().findViewById(R.id.gridView_device_pairing);

        ListAdapter types = grid.getAdapter();
        // The list holds every pairing device in the store.
        assertEquals(Account.getApiClient().getDeviceStore().pairingDevices.size(), types.getCount());
        // Adjacent items are compared pairwise, so sort indexes must rise strictly, with no two
        // equal.
        for (int i = 1; i < types.getCount(); i++) {
            assertTrue(((PairingDevice) types.getItem(i - 1)).getSortIndex() < ((PairingDevice) types.getItem(i)).getSortIndex());
        }
        // The grid's first child shows the "Lights" category title, and the second is the first
        // device of that category.
        assertEquals("Lights", text(grid.getChildAt(0), R.id.textView_category_title));
        View bulb = grid.getChildAt(1);
        assertEquals("E27 white bulb", text(bulb, R.id.textView_device_title));

        bulb.findViewById(R.id.btn_device_pairing_instructions).performClick();
        DialogFragment instructions = shown(main, "fragment_device_pairing_instructions");
        WebView page = (WebView) instructions.getDialog().findViewById(R.id.webView_device_pairing_instructions);
        // The help page URL and the video URL are both for the smart bulb, and the video URL
        // travels in the fragment's arguments.
        assertEquals("https://docs.vendor.example/en/pairing/smart_bulb.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, instructions.getDialog().findViewById(R.id.pairing_instructions_watch_video).getVisibility());
        assertEquals("https://docs.vendor.example/en/videos/smart_bulb_e27white.mp4", instructions.getArguments().getString("videoUrl"));
        instructions.getDialog().findViewById(R.id.button_pairing_instructions_cancel).performClick();
        // Cancel removes the instructions fragment, so shown finds nothing under its tag.
        assertNull(shown(main, "fragment_device_pairing_instructions"));

        // a type without a video: no "watch video"
        int wallSwitch = 0;
        while (((PairingDevice) types.getItem(wallSwitch)).getUrlHelpResource() == 0 || ((PairingDevice) types.getItem(wallSwitch)).getUrlVideoResource() != 0) {
            wallSwitch++;
        }
        // The row is built with getView, so it does not depend on which rows the grid currently
        // has as children.
        types.getView(wallSwitch, null, grid).findViewById(R.id.btn_device_pairing_instructions).performClick();
        instructions = shown(main, "fragment_device_pairing_instructions");
        assertEquals(View.GONE, instructions.getDialog().findViewById(R.id.pairing_instructions_watch_video).getVisibility());
    }

    @Test
    public void plusStartsPairingAfterTheConfirmAndTheListFollowsItToItsEnd() throws Exception {
        MainActivity main = StandInApp.logInToMainScreen();
        View list = addDevice(main, "fragment_pairing_explanation").getDialog().getWindow().getDecorView();
        View add = list.findViewById(R.id.button_pairing_explanation_add);
        View logo = list.findViewById(R.id.pairing_explanation_imageView_logo);

        add.performClick();
        confirmStartPairing(true);
        // Ticking "don't show again" is stored, and App then reports that the confirm should not
        // show again.
        assertFalse(App.isPairingPopupShowAgain());
        // Once pairing starts, add is disabled, the gateway status is "pairing", and the logo's
        // frame animation is running.
        waitFor(() -> !add.isEnabled());
        assertEquals("pairing", Account.getApiClient().getCurrentGateway().getStatus());
        assertTrue(((AnimationDrawable) logo.getBackground()).isRunning());
        assertEquals(main.getString(R.string.pairing_explanation_status_bar_description_label_pairing), text(list, R.id.pairing_explanation_status_bar_description));

        // the box ends pairing
        waitFor(add::isEnabled);
        // When pairing ends, the logo's animation is replaced and the status text goes back to its
        // idle description.
        assertFalse(logo.getBackground() instanceof AnimationDrawable);
        assertEquals(main.getString(R.string.pairing_execution_status_info), text(list, R.id.pairing_explanation_status_bar_description));
    }
}
