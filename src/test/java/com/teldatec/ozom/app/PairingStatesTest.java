/*
 * Two tests that need no login. One builds DevGridPairingExAdapter directly on App.appContext with
 * four TempDevices and reads the row views it creates. The other feeds Gateway.upsertTempDevice
 * and reads allTempDevicesSucceeded after each change.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.teldatec.ozom.helpers.adapters.DevGridPairingExAdapter;
import com.teldatec.ozom.model.Gateway;
import com.teldatec.ozom.model.TempDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The pair states the progress screen rests on: how a joining device's state is shown, and when
 * the box counts as having found its devices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class PairingStatesTest {

    @Test
    public void aJoiningDeviceShowsItsPercentOrWhyItFailed() {
        // The second TempDevice argument is the pair state: a number is a percent, while "error",
        // "not_approved" and "NOT_OZOM" are failure states.
        DevGridPairingExAdapter adapter = new DevGridPairingExAdapter(App.appContext, new ArrayList<>(Arrays.asList(
                new TempDevice("a", "42", "0402", ""), new TempDevice("b", "error", "0402", ""),
                new TempDevice("c", "not_approved", "0402", ""), new TempDevice("d", "NOT_OZOM", "0402", ""))));
        // A bare FrameLayout is enough as the parent for inflating rows.
        FrameLayout grid = new FrameLayout(App.appContext);

        View joining = adapter.getView(0, null, grid);
        // A numeric state "42" gives "42 %" as the value, "Joining" as the label, and progress 42
        // on the bar.
        assertEquals("42 %", text(joining, R.id.textView_new_device_progress_value));
        assertEquals("Joining", text(joining, R.id.textView_new_device_progress_label));
        assertEquals(42, ((ProgressBar) joining.findViewById(R.id.new_device_progress_progressBar)).getProgress());
        // The "error" state shows "Error" in the value field, while the two refusal states on the
        // next lines show their reason in the label field.
        assertEquals("Error", text(adapter.getView(1, null, grid), R.id.textView_new_device_progress_value));
        assertEquals("Device not approved", text(adapter.getView(2, null, grid), R.id.textView_new_device_progress_label));
        assertEquals("Device not supported", text(adapter.getView(3, null, grid), R.id.textView_new_device_progress_label));
    }

    @Test
    public void devicesCountAsFoundOnlyWhenAllReached100() {
        Gateway gateway = new Gateway();
        // Upsert keys on the device id, so "b" replaces its 75 entry with 100 rather than adding a
        // second entry. A duplicate would leave the 75 entry behind, and the check would stay
        // false.
        gateway.upsertTempDevice("a", "100", "0402", "");
        gateway.upsertTempDevice("b", "75", "0402", "");
        assertFalse(gateway.allTempDevicesSucceeded());
        gateway.upsertTempDevice("b", "100", "0402", "");
        assertTrue(gateway.allTempDevicesSucceeded());
        // A single device in the "error" state makes the check false again, even with the others
        // at 100.
        gateway.upsertTempDevice("c", "error", "0402", "");
        assertFalse(gateway.allTempDevicesSucceeded());
    }
}
