// Stand-in for LibVLC's VideoView (the video renderer is not rebuilt; see README): the surface the
// player draws into. The player holds the playback, so the view itself has none to stop.
package org.videolan.libvlc.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.MediaController;

public class VideoView extends SurfaceView {
    private MediaController mediaController;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMediaController(MediaController controller) {
        this.mediaController = controller;
    }

    public void stopPlayback() {
        if (mediaController != null) {
            mediaController.hide();
        }
    }
}
