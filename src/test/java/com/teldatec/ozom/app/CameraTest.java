/*
 * Opens a camera's live view from its dashboard tile and checks the stream, the pan-tilt controls
 * and the streaming countdown. openCamera finds the tile by its title and returns the
 * CameraFragment it opens, and CameraRetryTest reuses it. playing reads the fragment's private
 * media player by reflection, and touch presses a slider at a fraction of its track. advance moves
 * the main looper's clock, so timers and delayed updates run without real waiting.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.StandInApp.logInToMainScreen;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static com.teldatec.ozom.app.Steps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import com.teldatec.ozom.app.devicesettings.CameraFragment;

import java.time.Duration;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

/**
 * A camera's live view opened from its dashboard tile: the stream the server hands out plays, the
 * countdown runs out and "continue streaming" starts it again; pan, tilt and go home for a
 * pan-tilt camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "w400dp-h3000dp")
public class CameraTest {

    /** Opens the live view of the camera tile in the dashboard grid. */
    static CameraFragment openCamera(MainActivity main, String name) throws InterruptedException {
        // The grid fills asynchronously, so the search is retried inside waitFor, and the holder
        // array lets the lambda hand the button out.
        GridView grid = main.findViewById(R.id.gridView);
        View[] button = new View[1];
        waitFor(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                View tile = grid.getChildAt(i);
                // Only tiles with a camera button count, and the title must match exactly; if
                // titles repeat, the last match wins.
                if (tile.findViewById(R.id.btn_camera) != null && name.equals(Steps.text(tile, R.id.textView_device_title))) {
                    button[0] = tile.findViewById(R.id.btn_camera);
                }
            }
            return button[0] != null;
        });
        button[0].performClick();
        idle();
        // idle() runs the click's fragment transaction so that the lookup by tag can find the new
        // fragment.
        return (CameraFragment) main.getSupportFragmentManager().findFragmentByTag("CameraFragment");
    }

    static boolean playing(CameraFragment camera) {
        // Before the player is created the field is null, and that counts as not playing.
        MediaPlayer player = ReflectionHelpers.getField(camera, "mediaPlayer");
        return player != null && player.isPlaying();
    }

    static void advance(Duration duration) {
        // Runs every main-looper task due within the duration and moves the clock on by that much.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** A finger put down on the slider at this fraction of its length and lifted again. */
    static void touch(SeekBar slider, float fraction) {
        long now = SystemClock.uptimeMillis();
        // x is the left padding plus the fraction of the track between the paddings. On a 200 px
        // bar with 10 px padding each side, 0.8 gives 10 + 0.8 × 180 = 154.
        float x = slider.getPaddingLeft() + fraction * (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight());
        float y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The release comes 50 ms after the press at the same point, so the slider gets a press
        // and release in one place.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void liveViewPlaysTheStreamAndMovesThePanTiltCamera() throws Exception {
        MainActivity main = logInToMainScreen();
        CameraFragment camera = openCamera(main, "Garden camera");
        View view = camera.getView();

        waitFor(() -> playing(camera));
        // The first startStreaming request the server got carries the device, the gateway and the
        // stream kind.
        JSONObject start = StandInApp.server.received("startStreaming").get(0);
        assertEquals("000D6F0000A1B20B", start.get("deviceId"));
        assertEquals("gw1", start.get("gatewayId"));
        assertEquals("h264", start.get("kind"));
        // The stream URL the server answered is kept in the fragment's private streamUrl.
        assertEquals("rtsp://127.0.0.1:8554/live/000D6F0000A1B20B", ReflectionHelpers.getField(camera, "streamUrl"));
        assertEquals("Garden camera", Steps.text(view, R.id.camera_fragment_lbl_name));
        assertEquals(View.GONE, view.findViewById(R.id.camera_fragment_layout_progress).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_camera_fragment_record).getVisibility());
        advance(Duration.ofMillis(1500));
        // After 1.5 s the countdown text must read between 00:80 and 00:89.
        assertTrue(Steps.text(view, R.id.camera_h264_countdown_text).matches("00:8\\d"));

        // the sliders show the camera's position, and moving one turns the camera there
        SeekBar pan = view.findViewById(R.id.camera_fragment_pan_slider);
        SeekBar tilt = view.findViewById(R.id.camera_fragment_tilt_slider);
        assertEquals(100, pan.getMax());
        assertEquals(50, pan.getProgress());
        assertEquals(60, tilt.getMax());
        assertEquals(30, tilt.getProgress());
        // 0.8 of the 100-step pan track lands on 80. The move sends both axes, so tilt goes out at
        // its unchanged 30.
        touch(pan, 0.8f);
        waitFor(() -> StandInApp.server.received("cameraMoveAbsolute").size() == 1);
        JSONObject move = StandInApp.server.received("cameraMoveAbsolute").get(0);
        assertEquals("80", move.get("pan"));
        assertEquals("30", move.get("tilt"));
        assertEquals("000D6F0000A1B20B", move.get("deviceId"));

        // go home: the camera reports its home position back, and the slider follows
        view.findViewById(R.id.camera_fragment_go_home_button).performClick();
        waitFor(() -> StandInApp.server.received("cameraMove").size() == 1);
        JSONObject home = StandInApp.server.received("cameraMove").get(0);
        assertEquals("gohome", home.get("direction"));
        assertEquals("10", home.get("step"));
        // Each poll advances the looper by 100 ms so that the position reported after going home
        // reaches the slider, which must come back to 50.
        waitFor(() -> {
            advance(Duration.ofMillis(100));
            return pan.getProgress() == 50;
        });

        // the countdown runs out: the stream stops until "continue streaming" asks for it again
        advance(Duration.ofSeconds(90));
        View resume = view.findViewById(R.id.btn_camera_continue_streaming);
        assertEquals(View.VISIBLE, resume.getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.layout_camera_fragment_record).getVisibility());
        assertEquals(View.INVISIBLE, pan.getVisibility());
        assertFalse(playing(camera));
        resume.performClick();
        waitFor(() -> playing(camera));
        // Continuing sends a second startStreaming request and the stream plays again.
        assertEquals(2, StandInApp.server.received("startStreaming").size());
    }
}
