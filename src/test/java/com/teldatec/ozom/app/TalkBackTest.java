package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.StandInApp.logInToMainScreen;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.teldatec.ozom.app.devicesettings.CameraFragment;
import com.teldatec.ozom.helpers.audio.AudioRecorder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Talk-back through a camera: what is recorded goes to the camera μ-law encoded when sent, and
 * nothing goes when the recording is cancelled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "w400dp-h3000dp")
public class TalkBackTest {

    /** The microphone: these samples once, then silence until the recording ends. */
    static AtomicInteger speak(short... samples) {
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // getAndIncrement makes only the very first call return the samples; the copy at
                // offsetInShorts needs room for all of them past that offset in the recorder's
                // buffer.
                if (reads.getAndIncrement() == 0) {
                    System.arraycopy(samples, 0, audioData, offsetInShorts, samples.length);
                    return samples.length;
                }
                try {
                    // The short sleep keeps the later empty reads from spinning the recorder
                    // thread; returning 0 reports no samples rather than an error.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so that the recorder thread's own loop can
                    // still see the interruption.
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
        });
        return reads;
    }

    /** True while a recorder thread still runs. */
    static boolean recording() {
        // Class names are compared exactly, so frames of AudioRecorder's nested or anonymous
        // classes (whose names carry a $ suffix) do not count.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals(AudioRecorder.class.getName())));
    }

    @After
    public void quiet() {
        // The shadow's source is static, so it is cleared after each test to keep it from feeding
        // a later test's recording.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void aRecordingIsSentMuLawEncodedAndACancelledOneIsNot() throws Exception {
        MainActivity main = logInToMainScreen();
        CameraFragment camera = CameraTest.openCamera(main, "Garden camera");
        waitFor(() -> CameraTest.playing(camera));
        View view = camera.getView();

        AtomicInteger cancelled = speak((short) 1000, (short) -1000);
        view.findViewById(R.id.btn_camera_fragment_record).performClick();
        // Cancel is tapped only after the source has been read at least once, so a recording has
        // really started.
        waitFor(() -> cancelled.get() > 0);
        view.findViewById(R.id.btn_camera_fragment_record_cancel).performClick();
        waitFor(() -> !recording());

        AtomicInteger sent = speak((short) 0, (short) 1000, (short) -1000, (short) 8000, (short) -8000, (short) 32767);
        view.findViewById(R.id.btn_camera_fragment_record).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.btn_camera_fragment_record_send).getVisibility());
        waitFor(() -> sent.get() > 0);
        view.findViewById(R.id.btn_camera_fragment_record_send).performClick();
        // The wait covers both the third command and the end of the recorder thread, so no late
        // command can arrive after the assertions begin.
        waitFor(() -> StandInApp.server.received("sendActionCmd").size() == 3 && !recording());

        List<JSONObject> commands = StandInApp.server.received("sendActionCmd");
        for (JSONObject command : commands) {
            assertEquals("C38D", command.get("clusterId"));
            assertEquals("01", command.get("endpoint"));
            assertEquals("000D6F0000A1B20B", command.get("deviceId"));
            assertEquals("gw1", command.get("gatewayId"));
        }
        // The commands are in the order the server received them: "01", then "03", whose value is
        // checked below, then "02".
        assertEquals(Arrays.asList("01", "03", "02"), Arrays.asList(commands.get(0).get("cmdId"), commands.get(1).get("cmdId"), commands.get(2).get("cmdId")));
        // G.711 mu-law codes of 0, 1000, -1000, 8000, -8000 and full scale, positive samples
        // without the sign bit: 0x7F 0x4E 0xCE 0x20 0xA0 0x00
        assertEquals("f07OIKAA", commands.get(1).get("value"));
    }
}
