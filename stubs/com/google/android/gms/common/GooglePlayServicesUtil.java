// Stand-in for Play services' GooglePlayServicesUtil (not served by any registry): always reports available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil {
    /** 0 = ConnectionResult.SUCCESS. */
    public static int isGooglePlayServicesAvailable(android.content.Context context) {
        return 0;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .create();
    }
}
