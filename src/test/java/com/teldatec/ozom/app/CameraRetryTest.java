package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.StandInApp.logInToMainScreen;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.teldatec.ozom.app.devicesettings.CameraFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A camera whose stream the player cannot open: the stream is asked for again ten times, then the
 * live view closes with an error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "h1200dp")
public class CameraRetryTest {

    @Test
    public void aStreamThatFailsIsRetriedTenTimesThenGivenUp() throws Exception {
        MainActivity main = logInToMainScreen();
        Steps.switchToGateway(main, "gw2");
        CameraFragment camera = CameraTest.openCamera(main, "Porch camera");

        waitFor(() -> StandInApp.server.received("startStreaming").size() == 11 && !camera.isAdded());
        assertEquals("The camera stream could not be started. Please try again later.", StandInApp.popupText());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("CameraFragment"));
    }
}
