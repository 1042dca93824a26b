package com.teldatec.ozom.helpers.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The surface of CameraFragment's MJPEG path, which stops it when the stream fails. Nothing in the
 * app starts an MJPEG stream (the camera's stream type is never set), so the view holds no
 * playback of its own.
 */
public class MjpegView extends SurfaceView {

    public MjpegView(Context context) {
        super(context);
    }

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void stopPlayback() {
    }
}
