/*
 * Logs in as the offline account with StandInApp.logInAs and opens the add-device list with
 * PairingTest.addDevice. The test goes from the list's status bar to the progress screen and
 * presses add there, agreeing to the start-pairing confirm without "don't show again". It then
 * polls until App shows a popup, checks that it is the pairing-failed message, and checks that the
 * gateway status stayed "ready".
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
 * Starting pairing on a box that cannot pair (offline): the service's error reply shows the "pairing failed" popup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "w360dp-h1000dp")
public class PairingFailedTest {

    @Test
    public void aBoxThatCannotPairShowsThePairingFailedPopup() throws Exception {
        MainActivity main = StandInApp.logInAs("offline@example.com", "demo1234");
        // The status bar button opens the progress screen, tagged fragment_pairing_execution.
        addDevice(main, "fragment_pairing_explanation").getDialog().findViewById(R.id.btn_pairing_explanation_status_bar).performClick();
        View progress = shown(main, "fragment_pairing_execution").getDialog().getWindow().getDecorView();

        progress.findViewById(R.id.button_pairing_execution_add).performClick();
        confirmStartPairing(false);
        // The error reply arrives later, so the popup text is polled for rather than read at once.
        waitFor(() -> StandInApp.popupText() != null);
        assertEquals(main.getString(R.string.info_message_gateway_pairing_failed_message), StandInApp.popupText());
        // A failed start leaves the gateway in "ready" and does not move it to "pairing".
        assertEquals("ready", Account.getApiClient().getCurrentGateway().getStatus());
    }
}
