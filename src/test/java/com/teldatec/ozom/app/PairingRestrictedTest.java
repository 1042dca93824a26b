/*
 * Logs in as the restricted account and presses add on the device list twice. The first press
 * shows the start-pairing confirm, accepted with "don't show again". The second skips the confirm,
 * and both times the not-available message is shown. The progress screen is then opened to check
 * that nothing was started: the gateway is still "ready" and the add button stays enabled.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.PairingTest.addDevice;
import static com.teldatec.ozom.app.PairingTest.confirmStartPairing;
import static com.teldatec.ozom.app.PairingTest.shown;
import static com.teldatec.ozom.app.Steps.text;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.teldatec.ozom.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starting pairing on a box the service restricts (cached): the info popup, and nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "w360dp-h1000dp")
public class PairingRestrictedTest {

    @Test
    public void aRestrictedBoxGetsTheInfoPopupAndNothingIsSent() throws Exception {
        MainActivity main = StandInApp.logInAs("restricted@example.com", "demo1234");
        View list = addDevice(main, "fragment_pairing_explanation").getDialog().getWindow().getDecorView();

        // The confirm is ticked "don't show again" here, and the next press relies on that.
        list.findViewById(R.id.button_pairing_explanation_add).performClick();
        confirmStartPairing(true);
        assertEquals(main.getString(R.string.info_message_function_not_available_message), StandInApp.popupText());
        // The message shown after the confirm is dismissed through App.errorPopup before pressing
        // add again.
        App.errorPopup.dismiss();
        // "don't show again": no confirm the next time
        list.findViewById(R.id.button_pairing_explanation_add).performClick();
        // No confirm is shown this time, yet the same not-available message comes back.
        assertFalse(App.infoPopup.isShowing());
        assertEquals(main.getString(R.string.info_message_function_not_available_message), StandInApp.popupText());

        // the progress screen's history request comes back after any earlier reply
        list.findViewById(R.id.btn_pairing_explanation_status_bar).performClick();
        View progress = shown(main, "fragment_pairing_execution").getDialog().getWindow().getDecorView();
        // The test waits for the progress screen's timestamp before reading the gateway status.
        waitFor(() -> !text(progress, R.id.pairing_execution_description_timestamp).isEmpty());
        assertEquals("ready", Account.getApiClient().getCurrentGateway().getStatus());
        // The add button stays enabled because the box never entered pairing.
        assertTrue(list.findViewById(R.id.button_pairing_explanation_add).isEnabled());
    }
}
