package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.Steps.idle;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.teldatec.ozom.helpers.WebAppInterface;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Device;

import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Steps shared by the device screen tests: the dashboard tile, the shown dialog, its web page's
 * "gost" bridge and its kebab menu.
 */
public class DeviceScreens {

    /**
     * A phone whose "wsurl" setting also names the service's web host: the socket still goes to
     * the stand-in server, and App.getServerHost() finds the host in the setting.
     */
    public static class WebHostApp extends StandInApp {
        @Override
        protected String wsUrl() {
            return server.url() + "?host=api.vendor.example";
        }
    }

    static final String COLOUR_LIGHT = "000D6F0000A1B208";
    static final String GROUP = "G0001";
    static final String SIREN = "000D6F0000A1B209";

    /** Taps the settings area of the device's dashboard tile. */
    static void tapTile(MainActivity main, String deviceId) {
        GridView grid = (GridView) main.findViewById(R.id.gridView);
        String name = device(deviceId).getName();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            grid.setSelection(i);
            idle();
            for (int c = 0; c < grid.getChildCount(); c++) {
                TextView title = (TextView) grid.getChildAt(c).findViewById(R.id.textView_device_title);
                if (title != null && name.equals(title.getText().toString())) {
                    grid.getChildAt(c).findViewById(R.id.gridLayoutHeader).performClick();
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no tile for " + name);
    }

    /** The device's settings page as the dashboard tile opens it. */
    static DialogFragment settingsOf(MainActivity main, String deviceId) {
        tapTile(main, deviceId);
        return shown(main, "DeviceSettingsFragment");
    }

    static DialogFragment shown(MainActivity main, String tag) {
        idle();
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null || !fragment.isResumed() || !fragment.getDialog().isShowing()) {
            throw new AssertionError(tag + " is not shown");
        }
        return fragment;
    }

    static boolean isShown(MainActivity main, String tag) {
        idle();
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isResumed();
    }

    /** The "gost" object the screen's page talks to. */
    static WebAppInterface bridge(DialogFragment fragment, int webViewId) {
        return (WebAppInterface) shadowOf(webView(fragment, webViewId)).getJavascriptInterface("gost");
    }

    static WebView webView(DialogFragment fragment, int webViewId) {
        return (WebView) fragment.getView().findViewById(webViewId);
    }

    /** Opens the kebab menu and picks the item. */
    static MenuItem pickMenuItem(View kebab, int itemId) {
        kebab.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = menu.getMenu().findItem(itemId);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        idle();
        return item;
    }

    static Device device(String deviceId) {
        return Account.getApiClient().getCurrentGateway().findDevice(deviceId);
    }

    /**
     * The ids of the devices that the server's pushes ("onDeviceReceived") name from now on. The
     * shown screens registered their receivers earlier, so they have handled a push once its id
     * is listed.
     */
    static List<String> pushes(Context context) {
        List<String> ids = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ids.add(intent.getStringExtra("deviceId"));
            }
        }, new IntentFilter("onDeviceReceived"));
        return ids;
    }
}
