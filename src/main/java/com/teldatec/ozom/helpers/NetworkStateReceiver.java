/*
 * Logs connectivity-change broadcasts. When no network is left and the app is in the foreground,
 * it asks App to check connectivity, passing whether the call is running on the main thread.
 */
package com.teldatec.ozom.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.teldatec.ozom.app.App;

public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d("NetworkStateReceiver", "Network connectivity change");
        if(intent.getExtras() != null) {
            NetworkInfo ni = App.connectivityManager.getActiveNetworkInfo();
            if(ni != null && ni.isConnectedOrConnecting()) {
                Log.i("NetworkStateReceiver", "Network " + ni.getTypeName() + " connected");
            } else if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,Boolean.FALSE)) {
                Log.d("NetworkStateReceiver", "There's no network connectivity");
                if(App.isForeground) {
                    App.checkConnectivity(App.isMainThread());
                }
            }
        }



    }
}
