/*
 * Each test logs in, finds a tile's control through Grid.control and works it as a user would. It
 * then waits until both the device value in the current gateway's model and the redrawn tile show
 * the new state. Tiles are looked up again after each change instead of reusing a view, since the
 * tile can be rebuilt. Grid.close runs after every test.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.Grid.control;
import static com.teldatec.ozom.app.Grid.icon;
import static com.teldatec.ozom.app.Grid.texts;
import static com.teldatec.ozom.app.Grid.tile;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.teldatec.ozom.model.Account;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The controls of the device tiles: each sends its command, the stand-in server changes the
 * device and pushes it back, and the tile shows the new state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "w400dp-h3000dp")
public class DeviceControlTest {

    /**
     * Reads one attribute of the device's control endpoint by cluster and attribute key, with no
     * null check along the chain.
     */
    private static String value(String deviceId, String cluster, String attribute) {
        return Account.getApiClient().getCurrentGateway().findDevice(deviceId).getControlEndpoint().values.get(cluster).get(attribute);
    }

    @After
    public void closeMainScreen() {
        Grid.close();
    }

    @Test
    public void theLampSwitchTurnsTheLampOffAndOn() throws Exception {
        MainActivity main = Grid.logIn();
        String lamp = "000D6F0000A1B201";
        // The lamp starts with "01" in cluster "0006"; each click of its switch flips the value
        // between "01" and "00".
        assertEquals("01", value(lamp, "0006", "state"));

        control(tile(main, "Living room lamp"), CompoundButton.class).performClick();
        // Waits for the model value and the icon together, because the tile can be redrawn after
        // the value has changed.
        waitFor(() -> "00".equals(value(lamp, "0006", "state")) && icon(tile(main, "Living room lamp"), R.id.imageView_device_icon) == R.drawable.di_smartbulb_state_a);
        assertFalse(control(tile(main, "Living room lamp"), CompoundButton.class).isChecked());

        control(tile(main, "Living room lamp"), CompoundButton.class).performClick();
        waitFor(() -> "01".equals(value(lamp, "0006", "state")) && icon(tile(main, "Living room lamp"), R.id.imageView_device_icon) == R.drawable.di_smartbulb_state_b);
        assertTrue(control(tile(main, "Living room lamp"), CompoundButton.class).isChecked());
    }

    @Test
    public void theDimmerSliderTheLockSwitchAndTheSirenButtonChangeTheirDevices() throws Exception {
        MainActivity main = Grid.logIn();

        SeekBar slider = control(tile(main, "Hall dimmer"), SeekBar.class);
        assertEquals(60, slider.getProgress());
        // setProgress alone sends nothing; the test calls the listener's onStopTrackingTouch by
        // hand, as the end of a drag would, to send level 35.
        slider.setProgress(35);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        // The != slider check waits until the tile holds a new SeekBar, one rebuilt from the
        // pushed device, so the next line reads 35 from the rebuilt control.
        waitFor(() -> "35".equals(value("000D6F0000A1B202", "0008", "level")) && control(tile(main, "Hall dimmer"), SeekBar.class) != slider);
        assertEquals(35, control(tile(main, "Hall dimmer"), SeekBar.class).getProgress());

        String unlocked = main.getString(R.string.doorLockAlertConditionText);
        assertFalse(texts(tile(main, "Back door lock")).contains(unlocked));
        control(tile(main, "Back door lock"), CompoundButton.class).performClick();
        // Unlocking sets cluster "0101" state to "02" and shows the unlocked alert text; locking
        // again sets "01" and removes it.
        waitFor(() -> "02".equals(value("000D6F0000A1B205", "0101", "state")) && texts(tile(main, "Back door lock")).contains(unlocked));
        control(tile(main, "Back door lock"), CompoundButton.class).performClick();
        waitFor(() -> "01".equals(value("000D6F0000A1B205", "0101", "state")) && !texts(tile(main, "Back door lock")).contains(unlocked));
        assertFalse(control(tile(main, "Back door lock"), CompoundButton.class).isChecked());

        String sounding = main.getString(R.string.sirenAlertConditionText);
        // The siren starts out sounding, so its tile shows the alert text and a turn-off button.
        // Clicking the button must clear alarm1 to "00" and remove the text.
        assertTrue(texts(tile(main, "Hall siren")).contains(sounding));
        Button turnOff = control(tile(main, "Hall siren"), Button.class);
        assertEquals(main.getString(R.string.btn_alert_turn_off_siren), turnOff.getText().toString());
        turnOff.performClick();
        waitFor(() -> "00".equals(value("000D6F0000A1B206", "0500", "alarm1")) && !texts(tile(main, "Hall siren")).contains(sounding));
    }
}
