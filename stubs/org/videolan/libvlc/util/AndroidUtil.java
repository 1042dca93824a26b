// Stand-in for LibVLC's AndroidUtil (the video renderer is not rebuilt; see README).
package org.videolan.libvlc.util;

import android.net.Uri;

public class AndroidUtil {
    /** Parses a location into a URI; a location without a scheme is refused. */
    public static Uri LocationToUri(String location) {
        Uri uri = Uri.parse(location);
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("location has no scheme: " + location);
        }
        return uri;
    }
}
