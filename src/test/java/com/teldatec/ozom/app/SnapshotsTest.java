package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.StandInApp.waitFor;
import static com.teldatec.ozom.app.Steps.alertCell;
import static com.teldatec.ozom.app.Steps.alertPageWith;
import static com.teldatec.ozom.app.Steps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.teldatec.ozom.app.alerts.ChooseSnapshotsFragment;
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
 * An alert's recordings: "watch recording" lists them with their thumbnails, a tap plays one, and
 * back returns to the alert list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "h1200dp")
public class SnapshotsTest {

    @Test
    public void watchingARecordingListsTheSnapshotsAndPlaysOne() throws Exception {
        MainActivity main = alertPageWith("a2");

        alertCell(main, "a2").findViewById(R.id.btn_alert_watch_recording).performClick();
        // The null check has to come first because the recycler view exists only once the snapshot
        // chooser is attached; until then the cast-and-count part would throw.
        waitFor(() -> main.findViewById(R.id.choose_snapshots_recyclerView) != null
                && ((RecyclerView) main.findViewById(R.id.choose_snapshots_recyclerView)).getChildCount() == 2);
        // get(0) is safe to read as this test's request: StandInApp starts a new server for each
        // test's app, so no earlier test's getSnapshots is recorded there.
        JSONObject request = StandInApp.server.received("getSnapshots").get(0);
        assertEquals("a2", request.get("alertId"));
        assertEquals("gw1", request.get("gatewayId"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.settingsContainer).getVisibility());
        RecyclerView snapshots = main.findViewById(R.id.choose_snapshots_recyclerView);
        View first = snapshots.getChildAt(0);
        assertEquals("Garden camera", Steps.text(first, R.id.category_title));
        // Picasso shows the thumbnail it fetched from the server in place of the placeholder
        ImageView thumbnail = first.findViewById(R.id.add_item_icon);
        // (its loader hands results over in batches after a delay, so the clock is let run)
        waitFor(() -> {
            // Each poll advances the paused main looper's clock by 250 ms, so the loader's delayed
            // batch deliveries come due; a plain idle() would run only the tasks already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return thumbnail.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });

        first.performClick();
        idle();
        CameraFragment camera = (CameraFragment) main.getSupportFragmentManager().findFragmentByTag("CameraFragment");
        String url = ReflectionHelpers.getField(camera, "streamUrl");
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/media/a2-s1\\.mp4"));
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(camera, "mediaPlayer")).isPlaying());
        assertEquals(View.GONE, camera.getView().findViewById(R.id.camera_fragment_layout_progress).getVisibility());

        camera.getView().findViewById(R.id.btn_camera_fragment_back).performClick();
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("CameraFragment"));
        // The back press pops the snapshot chooser, which is looked up under its class's simple
        // name as tag. Afterwards the settings container hides and the alerts grid shows.
        main.onBackPressed();
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag(ChooseSnapshotsFragment.class.getSimpleName()));
        assertEquals(View.GONE, main.findViewById(R.id.settingsContainer).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.swipeContainerAlertsGrid).getVisibility());
    }
}
