// Stand-in for Play services' ProviderInstaller (not served by any registry): installs nothing.
package com.google.android.gms.e;

import android.content.Context;

public class a {
    /** installIfNeeded(context): does nothing; the throws clause matches what callers catch. */
    public static void a(Context context)
            throws com.google.android.gms.common.e, com.google.android.gms.common.d {
    }
}
