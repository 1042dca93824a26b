package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.StandInApp.waitFor;
import static com.teldatec.ozom.app.Steps.alertCell;
import static com.teldatec.ozom.app.Steps.alertPageWith;
import static org.junit.Assert.assertEquals;

import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Gateway;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "h1200dp")
public class RetireAlertTest {

    @Test
    public void tappingAnActiveAlertRetiresIt() throws Exception {
        // raiseAlert returns the new alert's id, which addresses both its cell and its model entry
        // below.
        String alertId = StandInApp.server.raiseAlert("gw1", "000D6F0000A1B203", "Front door opened");
        MainActivity main = alertPageWith(alertId);
        Gateway gateway = Account.getApiClient().getCurrentGateway();

        alertCell(main, alertId).findViewById(R.id.gridLayout_alert_header).performClick();
        int gray = main.getResources().getColor(R.color.gray);
        waitFor(() -> Steps.headerColor(alertCell(main, alertId)) == gray);
        assertEquals("retired", gateway.findAlert(alertId).getStatus());
        // received lists the request bodies the server got for that action; the first must carry
        // exactly this one id.
        assertEquals(Collections.singletonList(alertId), StandInApp.server.received("retireAlerts").get(0).get("alertIds"));

        // the server keeps it retired
        Object before = gateway.findAlert(alertId);
        Steps.pull(main.findViewById(R.id.swipeContainerAlertsGrid));
        waitFor(() -> gateway.findAlert(alertId) != before);
        assertEquals("retired", gateway.findAlert(alertId).getStatus());
    }
}
