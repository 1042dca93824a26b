/*
 * Each test reaches MainActivity through Grid.logIn and reads the dashboard through Grid's
 * helpers, which find tiles by title. State arrives asynchronously, so every check that depends on
 * the server sits inside waitFor. The @After hook runs Grid.close after every test, including
 * failed ones. The @Config qualifiers give a 400dp by 3000dp screen for the grid to lay out on.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.Grid.control;
import static com.teldatec.ozom.app.Grid.header;
import static com.teldatec.ozom.app.Grid.icon;
import static com.teldatec.ozom.app.Grid.tile;
import static com.teldatec.ozom.app.Grid.titles;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.teldatec.ozom.helpers.adapters.DeviceGridAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/**
 * The dashboard page: the current gateway's devices in the grid, the header filters, pull to
 * refresh and the grid's edit mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "w400dp-h3000dp")
public class DashboardTest {

    /**
     * The eleven device titles in grid order; List.equals in the tests compares order too, so the
     * same devices in another order fail the checks.
     */
    private static final List<String> ALL = Arrays.asList("Living room lamp", "Hall dimmer", "Front door", "Room sensor", "Back door lock", "Hall siren", "Panic button",
            "Kitchen colour light", "Kitchen lights", "Garage siren", "Garden camera");

    @After
    public void closeMainScreen() {
        Grid.close();
    }

    @Test
    public void dashboardShowsTheGatewaysDevicesAndTheHeaderFiltersThem() throws Exception {
        MainActivity main = Grid.logIn();
        ActionBar bar = main.getSupportActionBar();
        assertEquals(main.getString(R.string.title_section_dashboard), bar.getTitle());
        // The title is only drawn when the DISPLAY_SHOW_TITLE bit is set in the options mask; the
        // other bits are ignored.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0);
        assertEquals(R.drawable.sb_home, icon(main.findViewById(R.id.footer_container), R.id.footer_mode_icon));

        waitFor(() -> ALL.equals(titles(main)));
        GridView grid = main.findViewById(R.id.gridView);
        // The grid child at index ALL.size(), one past the eleventh device tile, must be the
        // new-device tile, so it always follows the devices.
        assertEquals(main.getString(R.string.grid_new_device_label), ((TextView) grid.getChildAt(ALL.size()).findViewById(R.id.textView_new_device_label)).getText().toString());
        View lamp = tile(main, "Living room lamp");
        assertEquals(main.getString(R.string.onOffLightDeviceLabelResource), ((TextView) lamp.findViewById(R.id.textView_device_description)).getText().toString());
        // The lamp starts switched on: its switch is checked and its icon is the state_b bulb;
        // DeviceControlTest checks that state_a shows once the lamp is off.
        assertTrue(control(lamp, CompoundButton.class).isChecked());
        assertEquals(R.drawable.di_smartbulb_state_b, icon(lamp, R.id.imageView_device_icon));
        assertEquals(R.drawable.signal_strength_2, icon(lamp, R.id.imageView_device_status_icon));
        // Front door's status icon is the zzz signal drawable, while the lamp's is
        // signal_strength_2.
        assertEquals(R.drawable.signal_strength_zzz, icon(tile(main, "Front door"), R.id.imageView_device_status_icon));
        assertFalse(control(tile(main, "Hall dimmer"), CompoundButton.class).isChecked());
        // The temperature reading is the second child (index 1) of the tile's values bar; a change
        // to that bar's layout moves it.
        TextView temperature = (TextView) ((ViewGroup) tile(main, "Room sensor").findViewById(R.id.device_values_bar)).getChildAt(1);
        assertEquals("21.5°C", temperature.getText().toString());

        // Each header tap filters the grid: lights leaves three tiles, access leaves one, and all
        // devices brings back the eleven. Each result is awaited because the filtered list arrives
        // later.
        header(main, R.string.myHome_header_lights);
        waitFor(() -> titles(main).equals(Arrays.asList("Living room lamp", "Hall dimmer", "Kitchen colour light")));
        header(main, R.string.myHome_header_access);
        waitFor(() -> titles(main).equals(Arrays.asList("Back door lock")));
        header(main, R.string.myHome_header_allDevices);
        waitFor(() -> titles(main).equals(ALL));
    }

    @Test
    public void pullToRefreshAsksForTheDevicesAgain() throws Exception {
        MainActivity main = Grid.logIn();
        // Set by the receiver below; a one-element array because the anonymous class may only
        // capture effectively final locals.
        boolean[] received = new boolean[1];
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = true;
            }
        }, new IntentFilter("onDevicesReceived"));
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeContainerHomeGrid);

        Grid.pullToRefresh(main);
        // Both must hold: the "onDevicesReceived" broadcast has arrived and the swipe spinner has
        // stopped. Only then is the grid compared with ALL.
        waitFor(() -> received[0] && !swipe.isRefreshing());
        assertEquals(ALL, titles(main));
    }

    /** Nothing in the app enters edit mode; once a tile is in it, the other tiles are dimmed and back or a header tap leaves it. */
    @Test
    public void editModeDimsTheOtherTilesUntilBackOrAHeaderTapLeavesIt() throws Exception {
        MainActivity main = Grid.logIn();
        GridView grid = main.findViewById(R.id.gridView);
        DeviceGridAdapter adapter = (DeviceGridAdapter) grid.getAdapter();

        // Edit mode is entered by calling the adapter directly, with the Hall dimmer tile cast to
        // ViewSwitcher; the tile's view must therefore be a ViewSwitcher.
        adapter.changeEditing(true, (ViewSwitcher) tile(main, "Hall dimmer"));
        titles(main);
        assertTrue(adapter.isEditing());
        // A delta of 0 demands exact alpha values: 1 for the tile being edited and 0.3 for every
        // other tile.
        assertEquals(1f, tile(main, "Hall dimmer").getAlpha(), 0f);
        assertEquals(0.3f, tile(main, "Living room lamp").getAlpha(), 0f);
        assertFalse(control(tile(main, "Living room lamp"), CompoundButton.class).isEnabled());

        // Back leaves edit mode; the other tiles return to alpha 1 and their controls are enabled
        // again.
        main.onBackPressed();
        titles(main);
        assertFalse(adapter.isEditing());
        assertEquals(1f, tile(main, "Living room lamp").getAlpha(), 0f);
        assertTrue(control(tile(main, "Living room lamp"), CompoundButton.class).isEnabled());

        adapter.changeEditing(true, (ViewSwitcher) tile(main, "Hall dimmer"));
        // A header tap ends edit mode at once, so isEditing is checked without waiting, while the
        // filtered list still has to be awaited.
        header(main, R.string.myHome_header_lights);
        assertFalse(adapter.isEditing());
        waitFor(() -> titles(main).equals(Arrays.asList("Living room lamp", "Hall dimmer", "Kitchen colour light")));
        assertEquals(1f, tile(main, "Living room lamp").getAlpha(), 0f);
    }
}
