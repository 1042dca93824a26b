package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.StandInApp.logInToMainScreen;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.teldatec.ozom.app.devicesettings.CameraFragment;
import com.teldatec.ozom.model.Account;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "h1200dp")
public class CameraTest {

    static View find(View v, int id) { return v.findViewById(id); }

    @Test
    public void explore() throws Exception {
        MainActivity main = logInToMainScreen();
        GridView grid = main.findViewById(R.id.gridView);
        System.out.println("grid " + (grid == null ? "null" : grid.getChildCount() + "/" + grid.getAdapter().getCount()));
        View button = null;
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            View b = grid.getChildAt(i).findViewById(R.id.btn_camera);
            if (b != null) button = b;
        }
        System.out.println("camera button " + button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CameraFragment camera = (CameraFragment) main.getSupportFragmentManager().findFragmentByTag("CameraFragment");
        System.out.println("camera " + camera + " dialog " + camera.getDialog());
        waitFor(() -> StandInApp.server.received("startStreaming").size() == 1);
        System.out.println("req " + StandInApp.server.received("startStreaming"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View root = camera.getView();
        TextView countdown = root.findViewById(R.id.camera_h264_countdown_text);
        System.out.println("countdown " + countdown.getText() + " vis " + countdown.getVisibility());
        System.out.println("record vis " + root.findViewById(R.id.layout_camera_fragment_record).getVisibility());
        System.out.println("pan vis " + root.findViewById(R.id.camera_fragment_pan_slider).getVisibility());
    }
}
