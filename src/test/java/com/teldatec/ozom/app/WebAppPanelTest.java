/*
 * Logs in a user whose gateway is a car box, under DeviceScreens.WebHostApp, and checks the web
 * fragment that fills the main screen's container. panel waits until the active fragment is
 * resumed, then returns its WebView. The first test checks the loaded URL and a gatewayInfo round
 * trip through the "gost" JavaScript interface. The second checks that a tel: link first requests
 * CALL_PHONE and, once that is granted, starts an ACTION_CALL intent. The third checks that back
 * closes an open drawer before it steps back in the page.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.Steps.idle;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.webkit.WebView;

import com.teldatec.ozom.helpers.WebAppInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/**
 * The web app panel: a car box (kind "gps") has no devices, so its web app fills the main
 * screen's content panel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceScreens.WebHostApp.class)
public class WebAppPanelTest {

    private static WebView panel(MainActivity main) throws InterruptedException {
        // Waiting for the resumed state, and not just for a fragment, ensures getView() is read
        // only after the fragment's view exists.
        waitFor(() -> main.getActiveFragment() != null && main.getActiveFragment().isResumed());
        return (WebView) main.getActiveFragment().getView().findViewById(R.id.web_fragment_webView);
    }

    @Test
    public void carBoxShowsItsWebAppWhosePageTalksToTheServer() throws Exception {
        MainActivity main = StandInApp.logInAs("driver@example.com", "drive1234");
        ShadowWebView web = shadowOf(panel(main));

        assertSame(main.getSupportFragmentManager().findFragmentById(R.id.container), main.getActiveFragment());
        // The expected URL encodes the username's @ as %40, joins the version name and code with a
        // hyphen, and ends with a bare #.
        assertEquals("https://api.vendor.example/romp/?platform=a&rapp=MIGPS&gatewayId=gw4&gostVersion=" + App.appVersionName
                + "-" + App.appVersionCode + "&branch=main&username=driver%40example.com#", web.getLastLoadedUrl());

        ((WebAppInterface) web.getJavascriptInterface("gost")).send("{\"action\":\"gatewayInfo\"}");
        // the page's reply is the one that carries its rapp
        waitFor(() -> String.valueOf(web.getLastEvaluatedJavascript()).contains("\"rapp\":\"MIGPS\""));
        // String.valueOf in the wait above guards against a null script; once the wait has passed,
        // the script is known to be set.
        String script = web.getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("javascript:processReply('{") && script.contains("\"info\":\"gatewayInfo\"")
                && script.contains("\"rapp\":\"MIGPS\"") && script.contains("\"gatewayId\":\"gw4\""));
    }

    @Test
    public void telLinkAsksForTheCallPermissionThenCalls() throws Exception {
        MainActivity main = StandInApp.logInAs("driver@example.com", "drive1234");
        WebView web = panel(main);
        ShadowActivity activity = shadowOf(main);
        String number = "tel:+34600000001";

        // A true result means the client handles the tel: link itself, so the WebView does not
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, number));
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Before the result is delivered, the test sets up what a phone able to place the call
        // reports: the granted permission, the telephony feature, and an activity resolving this
        // exact ACTION_CALL intent.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse(number));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new android.content.pm.ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dialer";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(call, dialer);
        // The grant goes straight to the activity with the request's own code and permissions, as
        // the system delivers it after the user accepts.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent started = activity.getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_CALL, started.getAction());
        assertEquals(number, started.getDataString());
    }

    @Test
    public void backClosesTheOpenDrawerElseStepsBackInThePage() throws Exception {
        MainActivity main = StandInApp.logInAs("driver@example.com", "drive1234");
        ShadowWebView web = shadowOf(panel(main));
        // Claiming page history makes the goBack count meaningful: without it, a back press could
        // not step back in the page.
        web.setCanGoBack(true);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);

        drawer.openDrawer(Gravity.START, false);
        idle();
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        main.onBackPressed();
        // the drawer slides shut over the next frames, which Robolectric does not draw by itself
        for (int frame = 0; frame < 50 && drawer.isDrawerOpen(Gravity.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // The first back press must be used up by the drawer, so no goBack has reached the page
        // yet.
        assertEquals(0, web.getGoBackInvocations());

        main.onBackPressed();
        idle();
        assertEquals(1, web.getGoBackInvocations());
    }
}
