package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.StandInApp.logInToMainScreen;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static com.teldatec.ozom.app.Steps.openPage;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import com.teldatec.ozom.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A gateway without alerts, events or alert contacts: the empty pages, and a call from a new alert.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "h1200dp")
public class EmptyGatewayTest {

    @Test
    public void emptyPagesAndACallWithoutAlertContacts() throws Exception {
        MainActivity main = logInToMainScreen();
        Steps.switchToGateway(main, "gw2");
        // The pages are opened only after the server has received the event log request for gw2,
        // so they are read after the switch has taken effect.
        waitFor(() -> StandInApp.server.received("eventLog").stream().anyMatch(r -> "gw2".equals(r.get("gatewayId"))));

        openPage(main, R.id.footer_button_alerts);
        waitFor(() -> main.findViewById(R.id.fragment_alerts_content_empty_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.swipeContainerAlertsGrid).getVisibility());
        openPage(main, R.id.footer_button_activity_log);
        waitFor(() -> main.findViewById(R.id.fragment_activity_log_content_empty_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.swipeContainerEventGrid).getVisibility());

        // a smoke alarm at the beach house; the alert page shows it when opened again
        String alertId = StandInApp.server.raiseAlert("gw2", "000D6F0000C3D401", "Smoke detected");
        // raiseAlert returns the new alert's id; the wait ends once the app's copy of the current
        // gateway knows that id, so the reopened alerts page can list it.
        waitFor(() -> Account.getApiClient().getCurrentGateway().findAlert(alertId) != null);
        openPage(main, R.id.footer_button_alerts);
        // The device is made able to place calls before the tap, so the popup checked is the one
        // about alert contacts on a phone that can call.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Steps.alertCell(main, alertId).findViewById(R.id.btn_alert_call_contact).performClick();
        assertEquals("Add alert contacts with a name and a phone number in the settings first.", StandInApp.popupText());
    }
}
