// Stand-in for LibVLC's library instance (the video renderer is not rebuilt; see README): it loads
// no native code and renders nothing.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    private final ArrayList<String> options;

    public LibVLC(Context context, ArrayList<String> options) {
        this.options = new ArrayList<String>(options);
    }

    public void release() {
        options.clear();
    }
}
