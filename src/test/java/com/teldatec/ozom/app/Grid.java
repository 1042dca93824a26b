package com.teldatec.ozom.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.teldatec.ozom.model.Account;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The device grid of the main screen as the tests read and drive it.
 */
class Grid {

    private static MainActivity shown;

    /** Logs in as StandInApp does, with the drawer already known so that it does not cover the pages. */
    static MainActivity logIn() throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("navigation_drawer_learned", true).commit();
        shown = StandInApp.logInToMainScreen();
        // the grid shows every device of the gateway (the tests' screens are tall enough)
        StandInApp.waitFor(() -> titles(shown).size() == Account.getApiClient().getCurrentGateway().getDevices().size());
        return shown;
    }

    /** Pauses the main screen, so that its pages stop listening before the next test's login. */
    static void close() {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(shown);
    }

    /** The titles of the device tiles shown, in grid order. */
    static List<String> titles(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = main.findViewById(R.id.gridView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView title = grid.getChildAt(i).findViewById(R.id.textView_device_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** The tile of the named device, or null when it is not shown. */
    static View tile(MainActivity main, String name) {
        GridView grid = main.findViewById(R.id.gridView);
        int i = titles(main).indexOf(name);
        return i < 0 ? null : grid.getChildAt(i);
    }

    /** Taps the dashboard header's button with this label. */
    static void header(MainActivity main, int label) {
        ViewGroup header = main.findViewById(R.id.home_fragment_header);
        for (int i = 0; i < header.getChildCount(); i++) {
            TextView button = (TextView) header.getChildAt(i);
            if (button.getText().toString().equals(main.getString(label))) {
                button.performClick();
            }
        }
    }

    /** The first control of this class in the tile's action bar. */
    static <T extends View> T control(View tile, Class<T> type) {
        ViewGroup bar = tile.findViewById(R.id.device_action_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (type.isInstance(bar.getChildAt(i))) {
                return type.cast(bar.getChildAt(i));
            }
        }
        return null;
    }

    /** The drawable resource the tile's image view shows. */
    static int icon(View tile, int id) {
        return shadowOf(((ImageView) tile.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The texts of the tile's action bar. */
    static List<String> texts(View tile) {
        ViewGroup bar = tile.findViewById(R.id.device_action_bar);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof TextView) {
                texts.add(((TextView) bar.getChildAt(i)).getText().toString());
            }
        }
        return texts;
    }

    /** A pull on the grid: the end of the gesture hands it to the refresh listener. */
    static void pullToRefresh(MainActivity main) throws Exception {
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeContainerHomeGrid);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
