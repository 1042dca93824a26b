package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.DeviceScreens.COLOUR_LIGHT;
import static com.teldatec.ozom.app.DeviceScreens.bridge;
import static com.teldatec.ozom.app.DeviceScreens.pickMenuItem;
import static com.teldatec.ozom.app.DeviceScreens.pushes;
import static com.teldatec.ozom.app.DeviceScreens.settingsOf;
import static com.teldatec.ozom.app.DeviceScreens.shown;
import static com.teldatec.ozom.app.DeviceScreens.webView;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;

import com.teldatec.ozom.helpers.WebAppInterface;
import com.teldatec.ozom.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

/**
 * The help page ("learn more" in the settings menu) and a device web page (a page the settings
 * page navigates to), with the page's messages to the server and the replies back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceScreens.WebHostApp.class)
public class DeviceWebPagesTest {

    @Test
    public void learnMoreLoadsTheDevicesHelpPage() throws Exception {
        MainActivity main = StandInApp.logInToMainScreen();
        DialogFragment settings = settingsOf(main, COLOUR_LIGHT);

        pickMenuItem(settings.getView().findViewById(R.id.device_settings_fragment_kebab_menu), R.id.menu_learn_more);

        DialogFragment help = shown(main, "DeviceHelpFragment");
        assertEquals(main.getString(R.string.colorDimmableLightUrlDashboardHelpResource),
                shadowOf(webView(help, R.id.webView_device_help)).getLastLoadedUrl());
        help.getView().findViewById(R.id.button_connect_account_cancel).performClick();
        assertTrue(settings.isResumed());
    }

    @Test
    public void devicePageSendsThroughTheBridgeAndGetsTheRepliesWhileBroadcastingIsOn() throws Exception {
        MainActivity main = StandInApp.logInToMainScreen();
        bridge(settingsOf(main, COLOUR_LIGHT), R.id.device_settings_webView).navigate("schedules");

        DialogFragment page = shown(main, "WebCommunicationFragment");
        ShadowWebView web = shadowOf(webView(page, R.id.web_communication_webView));
        assertEquals("https://api.vendor.example/romp/?platform=a&gostVersion=" + App.appVersionName + "-" + App.appVersionCode
                + "&task=schedules&deviceId=" + COLOUR_LIGHT + "&appId=0102&endpoint=01", web.getLastLoadedUrl());
        WebAppInterface gost = (WebAppInterface) web.getJavascriptInterface("gost");
        String identify = "{\"action\":\"blinkDevice\",\"deviceId\":\"" + COLOUR_LIGHT + "\",\"endpoint\":\"01\"}";

        List<String> pushes = pushes(main);
        gost.send(identify);
        waitFor(() -> pushes.contains(COLOUR_LIGHT));
        assertNull(web.getLastEvaluatedJavascript());

        // the web app panel switches the connection's broadcasting on while it is shown
        Account.getSession().setActive(true);
        pushes.clear();
        gost.send(identify);
        waitFor(() -> pushes.contains(COLOUR_LIGHT));
        String script = web.getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("javascript:processReply('{\\\"") && script.contains("\\\"info\\\":\\\"device\\\"")
                && script.contains("\\\"gatewayId\\\":\\\"gw1\\\"") && script.endsWith("}');"));
    }
}
