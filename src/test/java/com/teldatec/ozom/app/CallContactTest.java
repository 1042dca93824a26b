/*
 * Checks calling an alert's contact from the alerts page. The first test gives the device
 * telephony and an activity that answers ACTION_CALL with tel: Intents. It then opens an alert
 * with Steps.alertPageWith, answers the CALL_PHONE permission request by hand and picks a contact
 * from the popup. The second test grants the permission up front, raises a fresh alert on the
 * server and checks that the popup lists only that gateway's contacts.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.Steps.alertCell;
import static com.teldatec.ozom.app.Steps.alertPageWith;
import static com.teldatec.ozom.app.Steps.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.PopupWindow;

import com.teldatec.ozom.model.Account;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Calling an alert contact from an alert, on a phone with a dialer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "h1200dp")
public class CallContactTest {

    @Test
    public void callingAnAlertContactAsksForThePermissionThenDials() throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // A component that answers ACTION_CALL with the tel scheme in the default category is
        // registered, so a call Intent has an activity to resolve to.
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.CallActivity");
        packages.addActivityIfNotPresent(dialer);
        IntentFilter calls = new IntentFilter(Intent.ACTION_CALL);
        calls.addDataScheme("tel");
        calls.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(dialer, calls);
        MainActivity main = alertPageWith("a1");

        alertCell(main, "a1").findViewById(R.id.btn_alert_call_contact).performClick();
        // The click first asks for CALL_PHONE. Robolectric records the request but never answers
        // it, so the grant and the result call below play the user's answer.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The result is delivered with the request's own code, so the activity can match it to the
        // request it made.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // idle() lets the contact popup opened by the result be shown before it is fetched as the
        // latest popup.
        idle();

        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View fourth = popup.getContentView().findViewById(R.id.layout_placeholder_alert_contact_4);
        assertEquals("Pablo", Steps.text(fourth, R.id.textView_alert_contact_name));
        assertEquals("+447700900004", Steps.text(fourth, R.id.textView_alert_contact_number));
        fourth.findViewById(R.id.btn_call_alert_contact).performClick();
        // The dial goes out as an ACTION_CALL Intent, with the chosen contact's number as a tel:
        // URI.
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+447700900004", call.getData().toString());
    }

    @Test
    public void aGatewayWithTwoContactsOffersJustThoseTwo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Because the permission is granted beforehand, the click goes straight to the contact
        // list with no request to answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        MainActivity main = StandInApp.logInToMainScreen("roc@example.com", "demo1234");
        // raiseAlert returns the new alert's id. The alert arrives asynchronously both on the
        // current gateway and on the alerts page, so both are awaited.
        String alertId = StandInApp.server.raiseAlert("gw7", "000D6F0000E5F601", "Shop lamp switched on");
        StandInApp.waitFor(() -> Account.getApiClient().getCurrentGateway().findAlert(alertId) != null);
        Steps.openPage(main, R.id.footer_button_alerts);
        StandInApp.waitFor(() -> alertCell(main, alertId) != null);

        alertCell(main, alertId).findViewById(R.id.btn_alert_call_contact).performClick();
        idle();
        View contacts = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Carmen", Steps.text(contacts.findViewById(R.id.layout_placeholder_alert_contact_2), R.id.textView_alert_contact_name));
        // Slots beyond the gateway's contacts are hidden: the second slot shows the second contact
        // and the third is gone.
        assertEquals(View.GONE, contacts.findViewById(R.id.layout_placeholder_alert_contact_3).getVisibility());
    }
}
