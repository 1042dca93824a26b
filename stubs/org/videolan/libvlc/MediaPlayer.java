// Stand-in for LibVLC's MediaPlayer (the video renderer is not rebuilt; see README). It decodes and
// draws nothing. play() opens the media's URI as far as a stand-in can: a URI with a stream or file
// scheme (a file must exist) starts a video output and reports Vout to the listener; any other URI
// reports EncounteredError. Events are delivered on the main looper, like the real player's.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaPlayer {
    public static class Event extends VLCEvent {
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int TimeChanged = 267;
        public static final int Vout = 274;

        protected Event(int type) {
            super(type);
        }
    }

    public interface EventListener {
        void onEvent(VLCEvent event);
    }

    private static final List<String> OPENABLE_SCHEMES = Arrays.asList("rtsp", "rtp", "udp", "http", "https", "file");

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VideoOutput videoOutput = new VideoOutput();
    private Media media;
    private EventListener eventListener;
    private String audioOutput;
    private boolean playing = false;
    private int volume = 100;
    private float position = 0f;

    public MediaPlayer(LibVLC libVlc) {
    }

    public boolean setAudioOutput(String aout) {
        audioOutput = aout;
        return aout != null;
    }

    public void setEventListener(EventListener listener) {
        this.eventListener = listener;
    }

    public IVLCVout getVLCVout() {
        return videoOutput;
    }

    public void setMedia(Media media) {
        this.media = media;
        this.position = 0f;
    }

    public Media getMedia() {
        return media;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void play() {
        if (media == null || playing) {
            return;
        }
        if (canOpen(media.getUri())) {
            playing = true;
            post(Event.Vout);
        } else {
            post(Event.EncounteredError);
        }
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        playing = false;
        position = 0f;
    }

    public void release() {
        stop();
        eventListener = null;
        media = null;
    }

    /** Returns 0 on success and -1 for a volume outside 0..200. */
    public int setVolume(int volume) {
        if (volume < 0 || volume > 200) {
            return -1;
        }
        this.volume = volume;
        return 0;
    }

    public float getPosition() {
        return position;
    }

    public void setPosition(float position) {
        this.position = position;
    }

    /** A live stream has no known length. */
    public long getLength() {
        return 0L;
    }

    private static boolean canOpen(Uri uri) {
        if (uri == null || uri.getScheme() == null || !OPENABLE_SCHEMES.contains(uri.getScheme().toLowerCase())) {
            return false;
        }
        return !uri.getScheme().equalsIgnoreCase("file") || (uri.getPath() != null && new File(uri.getPath()).exists());
    }

    /** The listener is read when the event is delivered, so one cleared meanwhile gets nothing. */
    private void post(final int type) {
        handler.post(new Runnable() {
            public void run() {
                EventListener listener = eventListener;
                if (listener != null) {
                    listener.onEvent(new Event(type));
                }
            }
        });
    }

    /** The video output: the view it draws into, its callbacks and its window size. */
    private static class VideoOutput implements IVLCVout {
        private final ArrayList<Callback> callbacks = new ArrayList<Callback>();
        private SurfaceView videoView;
        private boolean attached = false;
        private int width;
        private int height;

        public void setVideoView(SurfaceView videoView) {
            this.videoView = videoView;
        }

        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            if (videoView == null || attached) {
                return;
            }
            attached = true;
            for (Callback callback : new ArrayList<Callback>(callbacks)) {
                callback.onSurfacesCreated(this);
            }
        }

        public void detachViews() {
            if (!attached) {
                return;
            }
            attached = false;
            for (Callback callback : new ArrayList<Callback>(callbacks)) {
                callback.onSurfacesDestroyed(this);
            }
        }

        public void setWindowSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
