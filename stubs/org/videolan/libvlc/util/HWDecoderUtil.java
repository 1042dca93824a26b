// Stand-in for LibVLC's HWDecoderUtil (the video renderer is not rebuilt; see README): it knows no
// device-specific audio output, so every device may use either.
package org.videolan.libvlc.util;

public class HWDecoderUtil {
    public enum AudioOutput {
        OPENSLES, AUDIOTRACK, ALL
    }

    public static AudioOutput getAudioOutputFromDevice() {
        return AudioOutput.ALL;
    }
}
