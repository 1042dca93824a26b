package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.DeviceScreens.COLOUR_LIGHT;
import static com.teldatec.ozom.app.DeviceScreens.bridge;
import static com.teldatec.ozom.app.DeviceScreens.isShown;
import static com.teldatec.ozom.app.DeviceScreens.pickMenuItem;
import static com.teldatec.ozom.app.DeviceScreens.settingsOf;
import static com.teldatec.ozom.app.DeviceScreens.shown;
import static com.teldatec.ozom.app.DeviceScreens.webView;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;

import com.teldatec.ozom.helpers.WebAppInterface;
import com.teldatec.ozom.websocket.WebSocketOperationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * The help page ("learn more" in the settings menu) and a device web page (a page the settings
 * page navigates to), with the page's messages to the server and the replies back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceScreens.WebHostApp.class)
public class DeviceWebPagesTest {

    @Test
    public void learnMoreLoadsTheDevicesHelpPage() throws Exception {
        // The login helper ends on the main screen, which settingsOf needs in order to open the
        // device's dialog.
        MainActivity main = StandInApp.logInToMainScreen();
        DialogFragment settings = settingsOf(main, COLOUR_LIGHT);

        // The kebab view is looked up in the settings dialog's own layout, so the settings dialog
        // must already be shown.
        pickMenuItem(settings.getView().findViewById(R.id.device_settings_fragment_kebab_menu), R.id.menu_learn_more);

        DialogFragment help = shown(main, "DeviceHelpFragment");
        assertEquals("https://docs.vendor.example/en/help/color_dimmable_light.html",
                shadowOf(webView(help, R.id.webView_device_help)).getLastLoadedUrl());
        // Cancelling the help dialog must hand control back to the settings dialog, which the
        // resumed check proves.
        help.getView().findViewById(R.id.button_connect_account_cancel).performClick();
        assertTrue(settings.isResumed());
    }

    @Test
    public void theSettingsAndTaskPagesGetTheRepliesToWhatTheySendWhileTheyAreOpen() throws Exception {
        MainActivity main = StandInApp.logInToMainScreen();
        DialogFragment settings = settingsOf(main, COLOUR_LIGHT);
        ShadowWebView settingsWeb = shadowOf(webView(settings, R.id.device_settings_webView));
        // A blinkDevice request for the colour light's endpoint 01, sent from both pages so that
        // both replies can be checked for the same content.
        String identify = "{\"action\":\"blinkDevice\",\"deviceId\":\"" + COLOUR_LIGHT + "\",\"endpoint\":\"01\"}";

        bridge(settings, R.id.device_settings_webView).send(identify);
        // The reply arrives asynchronously over the socket, so the wait polls until the last
        // evaluated script holds the escaped info:device pair; String.valueOf turns a null into
        // text before any script has been evaluated.
        waitFor(() -> String.valueOf(settingsWeb.getLastEvaluatedJavascript()).contains("\\\"info\\\":\\\"device\\\""));
        // The settings page gets the reply in double quotes, while the task page below gets it in
        // single quotes.
        assertTrue(settingsWeb.getLastEvaluatedJavascript().startsWith("javascript:processReply(\"{\\\""));

        bridge(settings, R.id.device_settings_webView).navigate("schedules");
        DialogFragment page = shown(main, "WebCommunicationFragment");
        ShadowWebView web = shadowOf(webView(page, R.id.web_communication_webView));
        // The task page's URL carries the platform, the app version name and code joined by a
        // dash, the task name given to navigate, the device id, the app id and the endpoint.
        assertEquals("https://api.vendor.example/romp/?platform=a&gostVersion=" + App.appVersionName + "-" + App.appVersionCode
                + "&task=schedules&deviceId=" + COLOUR_LIGHT + "&appId=0102&endpoint=01", web.getLastLoadedUrl());
        ((WebAppInterface) web.getJavascriptInterface("gost")).send(identify);
        waitFor(() -> String.valueOf(web.getLastEvaluatedJavascript()).contains("\\\"info\\\":\\\"device\\\""));
        String script = web.getLastEvaluatedJavascript();
        // The script is the failure message, so a failed check shows what was evaluated; the reply
        // must also carry the gateway id gw1 and close the single-quoted argument.
        assertTrue(script, script.startsWith("javascript:processReply('{\\\"") && script.contains("\\\"info\\\":\\\"device\\\"")
                && script.contains("\\\"gatewayId\\\":\\\"gw1\\\"") && script.endsWith("}');"));

        // closing the task page leaves the settings page's replies on, closing that one ends them
        page.getView().findViewById(R.id.web_communication_fragment_back_button).performClick();
        assertFalse(isShown(main, "WebCommunicationFragment"));
        assertTrue(WebSocketOperationManager.client.getBroadcastEnabled());
        settings.getView().findViewById(R.id.device_settings_fragment_back_button).performClick();
        // Back alone does not close the settings page; the page answers through canCloseCallback,
        // and the answer yes lets it close.
        bridge(settings, R.id.device_settings_webView).canCloseCallback("yes");
        assertFalse(isShown(main, "DeviceSettingsFragment"));
        assertFalse(WebSocketOperationManager.client.getBroadcastEnabled());
    }
}
