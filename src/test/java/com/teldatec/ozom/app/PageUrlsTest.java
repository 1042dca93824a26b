/*
 * Two tests on App's page URL builders. The first logs in under StandInApp, where
 * App.getServerHost is empty, and checks that the colour light's settings WebView never loads a
 * URL. The second runs under DeviceScreens.WebHostApp and checks buildDeviceUrl against
 * buildTaskUrl as its base.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.DeviceScreens.COLOUR_LIGHT;
import static com.teldatec.ozom.app.DeviceScreens.settingsOf;
import static com.teldatec.ozom.app.DeviceScreens.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules of the page URLs the device screens load: the web host comes from the "wsurl"
 * setting, and the device page's extra parameters need all of their values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class PageUrlsTest {

    @Test
    public void settingWithoutAServiceHostLoadsNoPage() throws Exception {
        MainActivity main = StandInApp.logInToMainScreen();
        assertEquals("", App.getServerHost());

        assertNull(shadowOf(webView(settingsOf(main, COLOUR_LIGHT), R.id.device_settings_webView)).getLastLoadedUrl());
    }

    @Test
    @Config(application = DeviceScreens.WebHostApp.class)
    public void devicePageWithoutItsGatewayDetailsIsThePlainTaskPage() {
        // The task URL for the same device serves as the base that buildDeviceUrl extends.
        String task = App.buildTaskUrl("buttons", "d1", "0102", "01");

        // An empty gateway id, or an empty branch on the next line, drops all four extras and
        // leaves the plain task URL.
        assertEquals(task, App.buildDeviceUrl("buttons", "d1", "0102", "01", "Lamp", "", "user@example.com", "main"));
        assertEquals(task, App.buildDeviceUrl("buttons", "d1", "0102", "01", "Lamp", "gw1", "user@example.com", ""));
        // The extras are appended in the order deviceName, gatewayId, userName, branch,
        // form-encoded: "á" becomes %C3%A1, a space becomes "+", "&" becomes %26 and "@" becomes
        // %40.
        assertEquals(task + "&deviceName=L%C3%A1mpara+%26+co&gatewayId=gw1&userName=user%40example.com&branch=main",
                App.buildDeviceUrl("buttons", "d1", "0102", "01", "Lámpara & co", "gw1", "user@example.com", "main"));
        // An empty device id makes buildTaskUrl return an empty string rather than a partial URL.
        assertEquals("", App.buildTaskUrl("buttons", "", "0102", "01"));
    }
}
