// Stand-in for Play services' internal Preconditions (not served by any registry), as used by gms/f.
package com.google.android.gms.common.internal;

public final class c {
    /** checkState */
    public static void a(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }

    /** checkNotNull */
    public static <T> T a(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }
}
