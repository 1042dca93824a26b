package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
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

    static final String COLOUR_LIGHT = "000D6F0000A1B205";
    static final String GROUP = "G0001";
    static final String SIREN = "000D6F0000A1B206";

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

    /** Waits for the server's push of a changed device to reach the app's model. */
    static void waitForDevice(String deviceId, java.util.function.Predicate<Device> condition) throws InterruptedException {
        waitFor(() -> device(deviceId) != null && condition.test(device(deviceId)));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
