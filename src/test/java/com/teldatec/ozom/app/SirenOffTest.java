package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.StandInApp.waitFor;
import static com.teldatec.ozom.app.Steps.alertCell;
import static com.teldatec.ozom.app.Steps.alertPageWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Alert;
import com.teldatec.ozom.model.Gateway;

import org.json.simple.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "h1200dp")
public class SirenOffTest {

    @Test
    public void turningOffTheSirenSilencesItAndRetiresTheAlert() throws Exception {
        MainActivity main = alertPageWith("a2");
        Gateway gateway = Account.getApiClient().getCurrentGateway();

        alertCell(main, "a2").findViewById(R.id.btn_alert_turn_off_siren).performClick();
        // Waits for exactly one stop request; the fields below are read from its body.
        waitFor(() -> StandInApp.server.received("stopAlarmDevice").size() == 1);
        JSONObject stop = StandInApp.server.received("stopAlarmDevice").get(0);
        assertEquals("gw1", stop.get("gatewayId"));
        assertEquals("80C07D1D00000012", stop.get("deviceId"));
        assertEquals("01", stop.get("endpoint"));
        // The retired status is waited for, since it follows the server's answer rather than the
        // click.
        waitFor(() -> "retired".equals(gateway.findAlert("a2").getStatus()));

        // The old object lets the wait below tell when the refresh has put a reloaded alert in its
        // place.
        Alert before = gateway.findAlert("a2");
        Steps.pull(main.findViewById(R.id.swipeContainerAlertsGrid));
        // The button text is checked only after the alert object changed, so it comes from the
        // reloaded data.
        waitFor(() -> gateway.findAlert("a2") != before
                && "Siren silenced".equals(Steps.text(alertCell(main, "a2"), R.id.btn_alert_turn_off_siren)));
        assertFalse(alertCell(main, "a2").findViewById(R.id.btn_alert_turn_off_siren).isEnabled());
    }
}
