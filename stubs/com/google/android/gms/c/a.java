// Stand-in for GoogleCloudMessaging (not served by any registry): register hands back a token made locally, no network.
package com.google.android.gms.c;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class a {
    private static a instance;

    /** getInstance(context) */
    public static synchronized a a(Context context) {
        if (instance == null) {
            instance = new a();
        }
        return instance;
    }

    /** register(senderIds): a random local token. */
    public String a(String... senderIds) throws IOException {
        return "local-" + UUID.randomUUID();
    }
}
