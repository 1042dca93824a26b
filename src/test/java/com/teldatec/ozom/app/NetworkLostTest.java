/*
 * A single test: with LoginActivity in the foreground, the shadow ConnectivityManager reports no
 * active network and a CONNECTIVITY_ACTION broadcast with EXTRA_NO_CONNECTIVITY is sent. App
 * should then show its connection-lost dialog.
 */
package com.teldatec.ozom.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class NetworkLostTest {

    @Test
    public void losingTheNetworkInTheForegroundShowsTheConnectionLostDialog() {
        Robolectric.buildActivity(LoginActivity.class).setup();

        // Clearing the active network info makes any check of the current network see none,
        // matching the broadcast's extra.
        shadowOf(App.connectivityManager).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // Broadcasts are delivered through the main looper, so it is idled before the dialog is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(App.connectionDialog.get().isShowing());
    }
}
