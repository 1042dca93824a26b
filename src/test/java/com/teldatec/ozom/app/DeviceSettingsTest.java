/*
 * Opens device settings from the dashboard tile for COLOUR_LIGHT, SIREN and a sensor. It checks
 * the URL the settings page loads, the "gost" bridge, the kebab menu's rename, ping, test and
 * remove items, and the close handshake. In that handshake the back button evaluates canClose() on
 * the page, and the dialog's fate depends on the answer the page returns.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.DeviceScreens.COLOUR_LIGHT;
import static com.teldatec.ozom.app.DeviceScreens.SIREN;
import static com.teldatec.ozom.app.DeviceScreens.bridge;
import static com.teldatec.ozom.app.DeviceScreens.device;
import static com.teldatec.ozom.app.DeviceScreens.isShown;
import static com.teldatec.ozom.app.DeviceScreens.pickMenuItem;
import static com.teldatec.ozom.app.DeviceScreens.pushes;
import static com.teldatec.ozom.app.DeviceScreens.settingsOf;
import static com.teldatec.ozom.app.DeviceScreens.webView;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.teldatec.ozom.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Device settings, as the dashboard tile opens them: the device's "buttons" page and the menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceScreens.WebHostApp.class)
public class DeviceSettingsTest {

    @Test
    public void tileOpensTheButtonsPageAndARenameShowsAfterTheServersUpdate() throws Exception {
        MainActivity main = StandInApp.logInToMainScreen();
        DialogFragment settings = settingsOf(main, COLOUR_LIGHT);

        // Example of the expected query: the name "Kitchen colour light" is form-encoded as
        // Kitchen+colour+light and the "@" in the user name as %40. gostVersion joins
        // App.appVersionName and App.appVersionCode with "-", and the host is the one that
        // WebHostApp appends to the socket URL.
        assertEquals("https://api.vendor.example/romp/?platform=a&gostVersion=" + App.appVersionName + "-" + App.appVersionCode
                        + "&task=buttons&deviceId=" + COLOUR_LIGHT + "&appId=0102&endpoint=01&deviceName=Kitchen+colour+light"
                        + "&gatewayId=gw1&userName=demo%40example.com&branch=main",
                shadowOf(webView(settings, R.id.device_settings_webView)).getLastLoadedUrl());
        assertTrue(bridge(settings, R.id.device_settings_webView) != null);
        View root = settings.getView();
        TextView name = (TextView) root.findViewById(R.id.device_settings_fragment_lbl_name);
        assertEquals("Kitchen colour light", name.getText().toString());

        // Picking rename shows the edit header; saving hides it again, and the label only changes
        // after the server has sent the update.
        pickMenuItem(root.findViewById(R.id.device_settings_fragment_kebab_menu), R.id.menu_rename_device);
        assertEquals(View.VISIBLE, root.findViewById(R.id.device_settings_fragment_header_edit).getVisibility());
        ((EditText) root.findViewById(R.id.device_settings_fragment_edittext_name)).setText("Island light");
        root.findViewById(R.id.device_settings_fragment_save_button).performClick();

        waitFor(() -> name.getText().toString().equals("Island light"));
        assertEquals("Island light", device(COLOUR_LIGHT).getName());
        assertEquals(View.VISIBLE, root.findViewById(R.id.device_settings_fragment_header).getVisibility());
    }

    @Test
    public void pingMakesTheDeviceIdentifyItself() throws Exception {
        MainActivity main = StandInApp.logInToMainScreen();
        DialogFragment settings = settingsOf(main, COLOUR_LIGHT);
        // Registered before the ping, so the pushed COLOUR_LIGHT answer cannot be missed.
        List<String> pushes = pushes(main);

        pickMenuItem(settings.getView().findViewById(R.id.device_settings_fragment_kebab_menu), R.id.menu_ping_device);

        // The ping popup is shown at once, without waiting for the server; only the push is
        // awaited.
        assertEquals(main.getString(R.string.info_dashboard_ping_message), StandInApp.popupText());
        waitFor(() -> pushes.contains(COLOUR_LIGHT));
    }

    @Test
    public void sirenTestStartsTheAlarmAndTheSameItemStopsIt() throws Exception {
        MainActivity main = StandInApp.logInToMainScreen();
        View kebab = settingsOf(main, SIREN).getView().findViewById(R.id.device_settings_fragment_kebab_menu);

        // The same item both starts and stops the test. The wait is on the MenuItem returned by
        // the first pick, whose title turns to menu_off_device while alarm1 is "01" and back to
        // menu_test_device when it is "00".
        MenuItem test = pickMenuItem(kebab, R.id.menu_test_device);
        waitFor(() -> test.getTitle().toString().equals(main.getString(R.string.menu_off_device)));
        assertEquals("01", device(SIREN).getControlEndpoint().values.get("0500").get("alarm1"));

        pickMenuItem(kebab, R.id.menu_test_device);
        waitFor(() -> test.getTitle().toString().equals(main.getString(R.string.menu_test_device)));
        assertEquals("00", device(SIREN).getControlEndpoint().values.get("0500").get("alarm1"));
    }

    @Test
    public void removeAfterTheConfirmDeletesTheDeviceAndClosesItsSettings() throws Exception {
        MainActivity main = StandInApp.logInToMainScreen();
        String sensor = "000D6F0000A1B204";
        DialogFragment settings = settingsOf(main, sensor);

        pickMenuItem(settings.getView().findViewById(R.id.device_settings_fragment_kebab_menu), R.id.menu_remove_device);
        // Remove first only shows the confirmation popup; the device stays in the model until
        // agree is pressed.
        assertTrue(App.infoPopup.isShowing());
        assertTrue(device(sensor) != null);
        App.infoPopup.getContentView().findViewById(R.id.button_custom_dialog_agree).performClick();

        // After agree, the settings dialog closes, the device and the popup are gone, and ten
        // devices remain of the eleven.
        waitFor(() -> !isShown(main, "DeviceSettingsFragment"));
        assertTrue(device(sensor) == null);
        assertFalse(App.infoPopup.isShowing());
        assertEquals(10, Account.getApiClient().getCurrentGateway().getDevices().size());
    }

    @Test
    public void closeAsksThePageAndClosesOnItsYes() throws Exception {
        MainActivity main = StandInApp.logInToMainScreen();
        DialogFragment settings = settingsOf(main, COLOUR_LIGHT);

        settings.getView().findViewById(R.id.device_settings_fragment_back_button).performClick();
        // Back does not close the dialog by itself; it evaluates canClose() on the page and the
        // dialog stays shown until the page answers.
        assertEquals("javascript:canClose();", shadowOf(webView(settings, R.id.device_settings_webView)).getLastEvaluatedJavascript());
        assertTrue(isShown(main, "DeviceSettingsFragment"));

        bridge(settings, R.id.device_settings_webView).canCloseCallback("yes");
        // A "yes" closes the dialog at once, so this is asserted without waiting.
        assertFalse(isShown(main, "DeviceSettingsFragment"));
    }

    @Test
    public void closeGoesAheadWhenThePageDoesNotAnswer() throws Exception {
        MainActivity main = StandInApp.logInToMainScreen();
        DialogFragment settings = settingsOf(main, COLOUR_LIGHT);

        settings.getView().findViewById(R.id.device_settings_fragment_back_button).performClick();
        // The answer "maybe" is neither yes nor no, and the dialog still closes, though only after
        // a wait.
        bridge(settings, R.id.device_settings_webView).canCloseCallback("maybe");

        waitFor(() -> !isShown(main, "DeviceSettingsFragment"));
    }

    @Test
    public void closeReadsThePagesOwnNoDecoded() throws Exception {
        MainActivity main = StandInApp.logInToMainScreen();
        DialogFragment settings = settingsOf(main, COLOUR_LIGHT);

        // evaluateJavascript hands back the script's value JSON-encoded: "no" arrives as "\"no\""
        settings.getView().findViewById(R.id.device_settings_fragment_back_button).performClick();
        shadowOf(webView(settings, R.id.device_settings_webView)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"no\"");
        // A fixed sleep is used because waitFor cannot prove that something does not happen; it
        // gives any delayed close time to run before the dialog is checked as still shown.
        Thread.sleep(700);
        assertTrue(isShown(main, "DeviceSettingsFragment"));
    }
}
