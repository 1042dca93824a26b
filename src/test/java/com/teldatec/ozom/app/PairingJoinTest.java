/*
 * One test on a tall screen: from the add-device list the status bar opens the progress screen,
 * and add is pressed there with the confirm accepted. The test then polls the progress grid and
 * texts as the box reports a device joining and finishes pairing. The views are found through each
 * dialog's decor view. Closing both dialogs finally shows the joined device on the dashboard grid.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.PairingTest.addDevice;
import static com.teldatec.ozom.app.PairingTest.confirmStartPairing;
import static com.teldatec.ozom.app.PairingTest.shown;
import static com.teldatec.ozom.app.Steps.text;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.regex.Pattern;

/**
 * Watching devices join: the progress screen while the stand-in's box reports a device joining,
 * then the dashboard with the new device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "w400dp-h3000dp")
public class PairingJoinTest {

    @Test
    public void theProgressScreenShowsTheDeviceJoiningAndTheDashboardThenShowsIt() throws Exception {
        MainActivity main = StandInApp.logInToMainScreen();
        View list = addDevice(main, "fragment_pairing_explanation").getDialog().getWindow().getDecorView();
        list.findViewById(R.id.btn_pairing_explanation_status_bar).performClick();
        View progress = shown(main, "fragment_pairing_execution").getDialog().getWindow().getDecorView();
        GridView joining = (GridView) progress.findViewById(R.id.gridView_device_pairing_progress);
        // Every timestamp line starts with this label followed by a space.
        String lastUpdated = main.getString(R.string.device_pairing_execution_last_updated) + " ";
        // no pairing history yet: the time now
        waitFor(() -> text(progress, R.id.pairing_execution_description_timestamp).startsWith(lastUpdated));
        // Before pairing starts, the progress grid has no joining devices.
        assertEquals(0, joining.getChildCount());

        progress.findViewById(R.id.button_pairing_execution_add).performClick();
        confirmStartPairing(false);
        // While the box is pairing, the add button stays disabled.
        waitFor(() -> !progress.findViewById(R.id.button_pairing_execution_add).isEnabled());

        // Exactly one device joins, and its value reads "100 %".
        waitFor(() -> joining.getChildCount() == 1 && text(joining.getChildAt(0), R.id.textView_new_device_progress_value).equals("100 %"));
        // Once every joining device reaches 100 %, the description switches to the found-all text.
        waitFor(() -> main.getString(R.string.pairing_execution_status_info_found_hundred_percent).equals(text(progress, R.id.pairing_execution_description)));
        // the joining device's time (sent in milliseconds) is shown as today's
        assertTrue(text(progress, R.id.pairing_execution_description_timestamp).matches(Pattern.quote(lastUpdated) + "\\d\\d:\\d\\d"));
        // the box ends pairing; the joined device shows its kind
        waitFor(() -> progress.findViewById(R.id.button_pairing_execution_add).isEnabled());
        // After pairing ends, the joined device's label shows its kind, here the contact sensor
        // label.
        assertEquals(main.getString(R.string.contactSensorDeviceLabelResource), text(joining.getChildAt(0), R.id.textView_new_device_progress_label));

        // Both dialogs are closed, progress first and then the list, before the dashboard grid is
        // checked for the new "Back door" tile.
        progress.findViewById(R.id.button_pairing_execution_cancel).performClick();
        list.findViewById(R.id.button_pairing_explanation_cancel).performClick();
        waitFor(() -> Grid.titles(main).contains("Back door"));
    }
}
