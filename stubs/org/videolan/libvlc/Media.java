// Stand-in for LibVLC's Media (the video renderer is not rebuilt; see README): it holds the URI it
// is handed and its options, and reports no events of its own.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;

public class Media {
    public static class Event extends VLCEvent {
        protected Event(int type) {
            super(type);
        }
    }

    public interface EventListener {
        void onEvent(VLCEvent event);
    }

    private final Uri uri;
    private final ArrayList<String> options = new ArrayList<String>();
    private EventListener eventListener;

    public Media(LibVLC libVlc, Uri uri) {
        this.uri = uri;
    }

    public void addOption(String option) {
        options.add(option);
    }

    public void setEventListener(EventListener listener) {
        this.eventListener = listener;
    }

    public void release() {
        eventListener = null;
        options.clear();
    }

    Uri getUri() {
        return uri;
    }
}
