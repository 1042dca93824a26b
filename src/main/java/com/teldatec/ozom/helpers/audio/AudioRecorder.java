/*
 * Records microphone audio on its own thread, compresses it with UlawEncoder and sends it to a
 * gateway device as a three-step command sequence. run sets the recording flag and calls
 * recordAndStream, which keeps reading samples until another thread calls stop or cancel; both
 * clear the flag, but only stop sets sendEndOfStream. After a stop, the whole recording is sent at
 * once: a start command, one chunk command carrying all the audio as Base64, then a stop command,
 * spaced one second apart. The three commands share the device, gateway, cluster and endpoint
 * fields and differ by cmdId "01", "03" and "02".
 */
package com.teldatec.ozom.helpers.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Base64;
import android.util.Log;

import com.teldatec.ozom.model.Account;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AudioRecorder implements Runnable {
    /**
     * createAudioRecord tries these from lowest to highest, so the first rate the device accepts
     * wins.
     */
    private static int[] sampleRates = new int[]{8000, 11025, 16000, 22050, 44100};
    /**
     * Volatile because the recording loop reads these flags while stop and cancel write them from
     * other threads.
     */
    private volatile boolean recording = false;
    private volatile boolean sendEndOfStream = false;
    private AudioRecord recorder;
    private String deviceId;
    private String clusterId;
    private String endpoint;

    public AudioRecorder(String deviceId, String endpoint, String clusterId) {
        this.deviceId = deviceId;
        this.endpoint = endpoint;
        this.clusterId = clusterId;
    }

    private Map<String, Object> buildChunkCommand(String encodedString) {

        Map<String, Object> commandData = new HashMap<>();
        Log.d("AudioRecorder", "Sending audio chunk");
        Log.d("AudioRecorder", "Encoded String: " + encodedString);

        commandData.put("deviceId", deviceId);
        commandData.put("action", "sendActionCmd");
        commandData.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());
        commandData.put("cmdId", "03");
        commandData.put("clusterId", clusterId);
        commandData.put("value", encodedString);
        commandData.put("endpoint", endpoint);
        // Each command gets a fresh random requestId.
        commandData.put("requestId", UUID.randomUUID().toString());
        return commandData;
    }

    private Map<String, Object> buildAudioChunkCommand(byte[] chunk, int streamCursor) {

        String encodedString = encodeBase64(chunk, streamCursor);

        return buildChunkCommand(encodedString);
    }

    private String encodeBase64(byte[] chunk, int streamCursor) {
        // Encodes only the first streamCursor bytes, and NO_WRAP keeps the string on one line;
        // five seconds of 8000 Hz mono, 40000 bytes, become 53336 characters.
        return Base64.encodeToString(chunk, 0, streamCursor, Base64.NO_WRAP);
    }

    private Map<String, Object> buildStartCommand() {

        Map<String, Object> commandData = new HashMap<>();

        Log.d("AudioRecorder", "Sending start streaming");

        commandData.put("deviceId", deviceId);
        commandData.put("action", "sendActionCmd");
        commandData.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());
        commandData.put("cmdId", "01");
        commandData.put("clusterId", clusterId);
        commandData.put("endpoint", endpoint);
        commandData.put("requestId", UUID.randomUUID().toString());
        return commandData;
    }

    private Map<String, Object> buildStopCommand() {

        Map<String, Object> commandData = new HashMap<>();

        Log.d("AudioRecorder", "Sending stop streaming");

        commandData.put("deviceId", deviceId);
        commandData.put("action", "sendActionCmd");
        commandData.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());
        commandData.put("cmdId", "02");
        commandData.put("clusterId", clusterId);
        commandData.put("endpoint", endpoint);
        commandData.put("requestId", UUID.randomUUID().toString());
        return commandData;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Ends the loop without sending anything, so the recorded audio is dropped.
     */
    public void cancel() {
        recording = false;
        sendEndOfStream = false;
    }

    /**
     * Ends the loop after its current read and makes recordAndStream send the recording.
     */
    public void stop() {
        recording = false;
        sendEndOfStream = true;
    }

    public void recordAndStream() {

        recorder = createAudioRecord();
        // Each read takes up to 4096 samples; the encoder writes one byte per sample, so bytes
        // (twice the read count) is only half filled and chunk grows by bufferReadResult bytes per
        // read.
        short[] buffer = new short[4096];
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();

        // Raises the priority of whichever thread calls this method.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        // If no configuration could be opened, nothing is recorded or sent.
        if (recorder != null) {
            try {
                recorder.startRecording();
                UlawEncoder encoder = new UlawEncoder();
                // recording must already be true (run sets it), or the loop body never runs.
                while (recording) {
                    int bufferReadResult = recorder.read(buffer, 0, buffer.length);
                    byte[] bytes = new byte[bufferReadResult * 2];

                    int encodedBytesCount = encoder.encode(buffer, bufferReadResult, bytes, 0);

                    chunk.write(bytes, 0, encodedBytesCount);

                }
                // Recorded audio is only sent when stopped, not when cancelled
                if (sendEndOfStream) {
                    // The sleeps space the start, chunk and stop commands one second apart; an
                    // interrupt ends the sequence, and the catch below logs it.
                    Account.getSession().sendObjectAsync(buildStartCommand());
                    Thread.currentThread();
                    Thread.sleep(1000);
                    Account.getSession().sendObjectAsync(buildAudioChunkCommand(chunk.toByteArray(), chunk.size()));
                    Thread.currentThread();
                    Thread.sleep(1000);
                    Account.getSession().sendObjectAsync(buildStopCommand());
                }
            } catch (Exception ex) {
                Log.e("AudioRecorder", ex.toString());
            } finally {
                // stop and release run even after an error, and a failure here is only logged.
                if (recorder != null) {
                    try {
                        recorder.stop();
                        recorder.release();
                    } catch (Exception ex) {
                        Log.e("AudioRecorder", "An error occurred while closing AudioRecord." + ex.toString());
                    }
                }
                if (chunk != null) {
                    try {
                        chunk.close();
                    } catch (Exception ex) {
                        Log.e("AudioRecorder", "An error occurred while closing Byte Stream." + ex.toString());
                    }
                }
            }
        }
    }

    /**
     * Tries every rate, 16-bit before 8-bit and mono before stereo, releases any recorder that
     * fails to initialize, and returns the first that succeeds, or null if none does; a device
     * accepting 8000 Hz 16-bit mono stops the search at the first attempt.
     */
    public AudioRecord createAudioRecord() {
        for (int sampleRate : sampleRates) {
            for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT}) {
                for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                    try {
                        Log.d("AudioRecorder", "Attempting rate " + sampleRate + "Hz, bits: " + audioFormat + ", channel: " + channelConfig);
                        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);

                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                                return recorder;
                            recorder.release();
                        }
                    } catch (Exception ex) {
                        Log.e("AudioRecorder", sampleRate + "Exception, keep trying.", ex);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void run() {
        // Set here so the loop runs; a stop or cancel called before run is overwritten.
        recording = true;
        recordAndStream();
    }
}
