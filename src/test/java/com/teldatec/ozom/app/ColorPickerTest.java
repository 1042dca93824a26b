/*
 * Opens the colour light's picker dialog the way its settings page does, by navigating the page's
 * bridge to "colorPicker", and checks what the picker sends. colour and primaries read the light's
 * current attributes from the device. xyOf turns a colour into the rounded strings the light
 * should end up holding. Each test waits until the list from DeviceScreens.pushes shows an update
 * of the light, then compares those attributes with what the picker showed.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.DeviceScreens.COLOUR_LIGHT;
import static com.teldatec.ozom.app.DeviceScreens.bridge;
import static com.teldatec.ozom.app.DeviceScreens.device;
import static com.teldatec.ozom.app.DeviceScreens.pushes;
import static com.teldatec.ozom.app.DeviceScreens.settingsOf;
import static com.teldatec.ozom.app.DeviceScreens.shown;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.teldatec.ozom.helpers.ColorConverter;
import com.teldatec.ozom.helpers.views.ColorPicker;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;

/**
 * The colour light's picker, as its settings page opens it (gost.navigate("colorPicker")).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceScreens.WebHostApp.class)
public class ColorPickerTest {

    private static DialogFragment picker(MainActivity main) {
        bridge(settingsOf(main, COLOUR_LIGHT), R.id.device_settings_webView).navigate("colorPicker");
        return shown(main, "ColorPickerFragment");
    }

    /** The light's colour attributes as the picker reads them (x, y and the primaries). */
    private static JSONObject colour() {
        // Looked up again on each call rather than kept, so that after an update it gives the
        // light's new values.
        return device(COLOUR_LIGHT).getControlEndpoint().findCluster("0300");
    }

    private static HashMap<String, Object> primaries() {
        HashMap<String, Object> light = new HashMap<>();
        String[][] keys = {{"xPrimaryOne", "0011"}, {"yPrimaryOne", "0012"}, {"xPrimaryTwo", "0015"}, {"yPrimaryTwo", "0016"},
                {"xPrimaryThree", "0019"}, {"yPrimaryThree", "001A"}};
        for (String[] key : keys) {
            // The attribute values are strings. They are parsed to numbers and stored under the
            // key names rgbToXy reads.
            light.put(key[0], Double.valueOf((String) colour().get(key[1])));
        }
        return light;
    }

    /** The light's x and y once it shows the colour, as the colour command sets them. */
    private static String[] xyOf(int color) {
        List<Double> xy = ColorConverter.rgbToXy(Color.red(color), Color.green(color), Color.blue(color), primaries());
        // The values are rounded to whole numbers and turned into strings to match the form of the
        // light's attributes; for example, x = 39321.6 is expected as "39322".
        return new String[]{String.valueOf(Math.round(xy.get(0))), String.valueOf(Math.round(xy.get(1)))};
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each call sends one event with the same timestamp for both times, so a test can read the
        // picker between the press and the release.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void presetColourIsSentAndTheUpdateMovesTheWheel() throws Exception {
        MainActivity main = StandInApp.logInToMainScreen();
        View root = picker(main).getView();
        ColorPicker wheel = (ColorPicker) root.findViewById(R.id.colorPicker);
        HashMap<String, HashMap<String, String>> values = device(COLOUR_LIGHT).getControlEndpoint().values;
        // The picker opens on the light's current level and on/off state.
        assertEquals(values.get("0008").get("level"), String.valueOf(((SeekBar) root.findViewById(R.id.color_picker_seekbar)).getProgress()));
        assertEquals(values.get("0006").get("state").equals("01"), ((CompoundButton) root.findViewById(R.id.color_picker_switch)).isChecked());

        // The colour expected from the first preset button is read from its own background, so the
        // test does not rely on which preset comes first.
        View red = ((LinearLayout) root.findViewById(R.id.color_picker_fragment_buttons_container)).getChildAt(0);
        // The list is taken before the click, so that it sees the light's update when it arrives.
        List<String> pushes = pushes(main);
        red.performClick();
        waitFor(() -> pushes.contains(COLOUR_LIGHT));

        // The light must then hold the button colour's x and y, computed with the light's own
        // primaries.
        String[] xy = xyOf(((ColorDrawable) red.getBackground()).getColor());
        assertEquals(xy[0], colour().get("0003"));
        assertEquals(xy[1], colour().get("0004"));
        HashMap<String, Object> light = primaries();
        light.put("x", Double.valueOf(xy[0]));
        light.put("y", Double.valueOf(xy[1]));
        // The wheel follows the update, not the click: its colour is what the stored x and y
        // convert back to, passed through HSV, and this can differ slightly from the button's
        // colour.
        List<Float> rgb = ColorConverter.xyToRgbFromMap(light);
        float[] hsv = new float[3];
        Color.RGBToHSV(Math.round(rgb.get(0)), Math.round(rgb.get(1)), Math.round(rgb.get(2)), hsv);
        assertEquals(Color.HSVToColor(hsv), wheel.getColor());
    }

    @Test
    public void wheelSendsTheColourUnderTheFingerWhenItLifts() throws Exception {
        MainActivity main = StandInApp.logInToMainScreen();
        ColorPicker wheel = (ColorPicker) picker(main).getView().findViewById(R.id.colorPicker);
        float x = wheel.getWidth() * 0.8f;
        float y = wheel.getHeight() * 0.3f;

        List<String> pushes = pushes(main);
        touch(wheel, MotionEvent.ACTION_DOWN, x, y);
        // The wheel's colour is read while the finger is down; lifting the finger is what sends
        // it.
        int picked = wheel.getColor();
        touch(wheel, MotionEvent.ACTION_UP, x, y);
        waitFor(() -> pushes.contains(COLOUR_LIGHT));

        assertEquals(xyOf(picked)[0], colour().get("0003"));
        assertEquals(xyOf(picked)[1], colour().get("0004"));
    }

    @Test
    public void sliderSendsTheLevelAndTheSwitchTurnsTheLightOffAndOn() throws Exception {
        MainActivity main = StandInApp.logInToMainScreen();
        View root = picker(main).getView();
        SeekBar slider = (SeekBar) root.findViewById(R.id.color_picker_seekbar);
        CompoundButton toggle = (CompoundButton) root.findViewById(R.id.color_picker_switch);

        List<String> pushes = pushes(main);
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() * 0.3f, slider.getHeight() / 2f);
        touch(slider, MotionEvent.ACTION_UP, slider.getWidth() * 0.3f, slider.getHeight() / 2f);
        waitFor(() -> pushes.contains(COLOUR_LIGHT));
        // A touch at 30% of the width gives a level strictly between 0 and 60, and the light
        // stores that level as text.
        assertTrue(slider.getProgress() > 0 && slider.getProgress() < 60);
        assertEquals(String.valueOf(slider.getProgress()), device(COLOUR_LIGHT).getControlEndpoint().values.get("0008").get("level"));

        // The list is cleared before each toggle, so the wait needs a new update of the light
        // rather than the earlier one.
        pushes.clear();
        toggle.performClick();
        waitFor(() -> pushes.contains(COLOUR_LIGHT));
        // Off is stored as "00" and on as "01", and the switch follows the state.
        assertEquals("00", device(COLOUR_LIGHT).getControlEndpoint().values.get("0006").get("state"));
        assertFalse(toggle.isChecked());

        pushes.clear();
        toggle.performClick();
        waitFor(() -> pushes.contains(COLOUR_LIGHT));
        assertEquals("01", device(COLOUR_LIGHT).getControlEndpoint().values.get("0006").get("state"));
        assertTrue(toggle.isChecked());
    }
}
