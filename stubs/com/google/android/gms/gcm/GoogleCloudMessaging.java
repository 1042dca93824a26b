// Stand-in for GoogleCloudMessaging (not served by any registry): register hands back a token made locally, no network.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** A random local token. */
    public String register(String... senderIds) throws IOException {
        return "local-" + UUID.randomUUID();
    }
}
