package com.teldatec.ozom.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start job: App's start, then the launcher shows the login form. Also the README's start
 * command, which leaves the screenshot in target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startShowsTheLoginForm() throws Exception {
        assertEquals("(UTC +01) Madrid", App.findKeyByValue(App.timeZones, "Europe/Madrid"));
        assertNotNull(App.getTracker(App.TrackerType.APP_TRACKER));
        assertEquals(StandInApp.server.url(), App.getAccount().getStatus());

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertSame(activity, App.currentActivity);
        assertTrue(App.isForeground);
        View form = activity.findViewById(R.id.login_form);
        assertEquals(View.VISIBLE, form.getVisibility());
        assertNotNull(activity.findViewById(R.id.editText_login_username));
        assertNotNull(activity.findViewById(R.id.editText_login_password));
        assertFalse(activity.isFinishing());

        View screen = activity.getWindow().getDecorView();
        // The decor view has a size only after setup() has laid it out; Bitmap.createBitmap throws
        // on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/start.png");
        // mkdirs creates target/screenshots when it is missing, and its false result when the
        // folder already exists is ignored.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
