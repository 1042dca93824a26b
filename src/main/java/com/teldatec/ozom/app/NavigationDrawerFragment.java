/*
 * Builds and runs the navigation drawer list for the hosting activity. onCreate reads the saved
 * "drawer learned" flag and the restored position. onCreateView fills the adapter with headers and
 * rows, adds a logout footer, and applies permission-based disabled rows and gateway-kind-based
 * hidden rows. The host must call setUp with its DrawerLayout to wire the action bar toggle, the
 * first-open behaviour and the drawer listener. Clicks, first start and drawer opening all go
 * through selectItem, which may refuse network-dependent rows before recording the position,
 * closing the drawer and notifying the activity.
 */
package com.teldatec.ozom.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.teldatec.ozom.helpers.PhoneCheck;
import com.teldatec.ozom.helpers.adapters.DrawerListViewAdapter;
import com.teldatec.ozom.model.AppState;
import com.teldatec.ozom.model.Constants;
import com.teldatec.ozom.model.DrawerItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Positions handled here are raw ListView row indexes that count header rows. On tablets an extra
 * back row at index 0 shifts every later row by one, which is why several constants differ by one
 * between tablet and phone.
 */
public class NavigationDrawerFragment extends Fragment {
    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);

    }

    /**
     * Bundle key under which onSaveInstanceState stores currentPosition and onCreate reads it
     * back.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Default shared preference key; while it is false and nothing was restored, setUp opens the
     * drawer on its own.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;

    /**
     * drawerLayout and containerView are assigned only in setUp and stay null before it, which is
     * why selectItem and isDrawerOpen test drawerLayout first.
     */
    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private View containerView;

    /**
     * Last accepted selection; it changes only when selectItem gets past its offline check, and it
     * survives recreation through the saved state bundle.
     */
    private int currentPosition = 0;
    private boolean drawerLearned;
    /**
     * Set when onCreate received a saved bundle, so a recreated fragment never reopens the drawer
     * automatically.
     */
    private boolean restoredFromState;
    /**
     * position selected when the drawer is opened
     */
    private int defaultPosition = App.isTablet() ? 3 : 2;

    /**
     * Filled by fillDrawerAdapter and handed to the adapter by updateAdapterItems only when the
     * cached gateway kind is "gps".
     */
    ArrayList<Integer> hiddenPositions = new ArrayList<>();

    private com.google.android.gms.analytics.Tracker analyticsTracker;
    private DrawerListViewAdapter drawerAdapter;

    /**
     * Registered in onResume for the "onBackPressed" action only, so that is the only action it
     * receives while the fragment is resumed.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String gatewayId = null;
            String logMsg = "";

            //get the data from the intent
            gatewayId = intent.getStringExtra("gatewayId");

            logMsg = "intentAction: " + intent.getAction();
            logMsg += intent.hasExtra("message") ? "; message: " + intent.getStringExtra("message") : "";
            logMsg += gatewayId != null ? "; gatewayId: " + gatewayId : "";

            // Only this action produces a log entry; the assembled logMsg is not written anywhere
            // in this method.
            if (intent.getAction().equals("onBackPressed")) {
                Log.d("NavDrawerFragment", "BroadcastReceiver - onBackPressed");
            }


        }
    };

    /**
     * Called from onCreateOptionsMenu while the drawer is open; it turns the title back on, which
     * setUp switched off, and shows the app name.
     */
    private void showGlobalActionBar() {
        Log.d("NavDrawerFragment", "showGlobalContextActionBar");
        android.support.v7.app.ActionBar actionBar = getActionBarCompat();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(0);
        actionBar.setTitle(R.string.app_name);
    }

    /**
     * Assumes the fragment is attached to an AppCompatActivity; the cast fails for any other host.
     */
    private android.support.v7.app.ActionBar getActionBarCompat() {
        return ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Network-dependent rows are checked before anything changes, so a refused selection leaves
     * currentPosition, the checked row and the activity untouched.
     */
    private void selectItem(int position) {
        // The three guarded rows are this value, one more and four more: rows 6, 7 and 10 on a
        // phone, and 7, 8 and 11 on a tablet.
        int maxPositionWithoutNetworkConnectionOnTablet = App.isTablet() ? 7 : 6;

        // offline check
        boolean noInternetAndNoOwnOzomBox = false;
        boolean noInternetAndNoGateway = false;

        if (position == maxPositionWithoutNetworkConnectionOnTablet
                || position == maxPositionWithoutNetworkConnectionOnTablet + 1
                || position == maxPositionWithoutNetworkConnectionOnTablet + 4) {

            // First flag: the cached gateway explicitly reports online as false and its kind is
            // "gateway" (case-insensitive); a null online value never triggers it.
            if (AppState.getCachedUser() != null && AppState.getCachedUser().getGateway() != null
                    && AppState.getCachedUser().getGateway().getOnline() != null
                    && !AppState.getCachedUser().getGateway().getOnline()) {
                if (AppState.getCachedUser().getGateway().getKind() != null
                        && AppState.getCachedUser().getGateway().getKind().equalsIgnoreCase("gateway")) {
                    noInternetAndNoOwnOzomBox = true;
                }
            }

            // only available while online and the gateway is not offline
            if (!noInternetAndNoOwnOzomBox && !(App.isConnected() && (AppState.getCachedUser() == null
                    || AppState.getCachedUser().getGateway() == null
                    || !AppState.getCachedUser().getGateway().getCached()))) {
                noInternetAndNoGateway = true;
            }
        }

        if (noInternetAndNoOwnOzomBox || noInternetAndNoGateway) {
            Log.d("NavDrawerFragment", "selectItem for position: " + position + " canceled due to local or remote offline");
            // The popup is anchored on containerView, which is still null if selectItem runs
            // before setUp.
            App.showInfoPopup(
                    App.appContext.getString(R.string.info_message_function_not_available_title),
                    App.appContext.getString(R.string.info_message_function_not_available_message),
                    containerView
            );
            return;
        }

        currentPosition = position;
        // The list view does not exist yet when onCreate calls this; onCreateView applies
        // currentPosition to the list instead.
        if (drawerListView != null) {
            // select new position in listView
            drawerListView.setItemChecked(position, true);
        }
        if (drawerLayout != null) {

            // Tablets keep the drawer open while browsing rows and close it only for the back row
            // at index 0.
            if (App.isTablet()) {
                if (position == 0) {
                    // only close on tablet if the back button is selected
                    // and not on any menu item click
                    drawerLayout.closeDrawer(containerView);
                }
            } else {
                // on phones always close the drawer if a menu item was selected or the back button pressed
                drawerLayout.closeDrawer(containerView);
            }
        }

        // Null after onDetach, so a late selection does not reach a detached activity.
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root of fragment_navigation_drawer must be a ListView, since it is cast and returned
        // as the fragment view.
        drawerListView = (ListView) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        // The adapter uses the action bar's themed context, so the support action bar must already
        // exist when the view is created.
        drawerAdapter = new DrawerListViewAdapter(getActionBarCompat().getThemedContext());

        fillDrawerAdapter();

        // The logout footer logs out, then starts LoginActivity with FLAG_ACTIVITY_CLEAR_TOP and a
        // message extra naming the logout.
        View logoutButton = inflater.inflate(R.layout.drawer_list_view_logout, container, false);

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.logout();
                Intent intent = new Intent(App.appContext, LoginActivity.class);
                intent.putExtra("com.teldatec.ozom.app.NavigationDrawerFragmentMESSAGE", "onLogoutSuccess");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavigationDrawerFragment.this.startActivity(intent);
            }
        });
        // Added before setAdapter, which older platform versions require for list footers.
        drawerListView.addFooterView(logoutButton);

        drawerListView.setAdapter(drawerAdapter);

        // Disabled rows are decided first, then hidden rows, and only then is the restored
        // position checked in the list.
        applyUserLevelRestrictions();
        updateAdapterItems();

        drawerListView.setItemChecked(currentPosition, true);

        return drawerListView;
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(containerView);
    }

    /**
     * Must only be called after setUp, because drawerLayout is assigned there.
     */
    public void closeDrawer() {
        drawerLayout.closeDrawer(containerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        containerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        this.drawerLayout.setFocusableInTouchMode(false);

        android.support.v7.app.ActionBar actionBar = getActionBarCompat();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setNavigationMode(0);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        // setDisplayOptions with a single value replaces all display flags, so afterwards only the
        // custom-view flag (16) is set.
        actionBar.setDisplayOptions(16); // show custom view

        // The toggle reports open and close events only when it is installed as the drawer
        // listener at the end of setUp.
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(
                getActivity(),
                this.drawerLayout,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                // track settings button
                com.teldatec.ozom.app.MainActivity mainActivity = ((com.teldatec.ozom.app.MainActivity) NavigationDrawerFragment.this.getActivity());
                mainActivity.tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory(NavigationDrawerFragment.this.getString(R.string.google_analytics_category_home))
                        .setAction(NavigationDrawerFragment.this.getString(R.string.google_analytics_action_home_settings_button))
                        .setLabel(NavigationDrawerFragment.this.getString(R.string.google_analytics_label_empty))
                        .build());

                // On non-phone devices the action bar is hidden while the drawer is open;
                // onDrawerClosed shows it again.
                if (!PhoneCheck.isPhone()) {
                    getActionBarCompat().hide(); // force hide actionbar
                }
                super.onDrawerOpened(drawerView);

                // Stops here if the fragment was removed meanwhile, so the preference and
                // selection are not touched for a detached fragment.
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }

                // Opened callback
                if (!drawerLearned) {
                    drawerLearned = true;
                    PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity()).edit()
                            .putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }
                // On non-phones each opening selects defaultPosition through selectItem, which
                // also notifies the activity; on a tablet the drawer stays open because that row
                // is not 0.
                if (defaultPosition > 0 && !PhoneCheck.isPhone()) {
                    selectItem(defaultPosition);
                }
                // The screen view goes out under the "settings" screen name set on this tracker in
                // onCreate.
                analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
            }


            @Override
            public void onDrawerClosed(View drawerView) {
                getActionBarCompat().show();
                super.onDrawerClosed(drawerView);
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!drawerLearned && !restoredFromState) {
            this.drawerLayout.openDrawer(containerView);
        }

        // Defer code dependent on restoration of previous instance state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        /** only listen while the drawer is not locked open (lock mode 2) */
        if (this.drawerLayout.getDrawerLockMode(Gravity.LEFT) != 2) {
            this.drawerLayout.setDrawerListener(drawerToggle);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Failing the cast aborts attachment with a clearer message, because selectItem relies
            // on the activity as its callback target.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before setUp runs, because setUp uses drawerLearned to decide whether to open the
        // drawer.
        drawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            restoredFromState = true;
        }

        //select item at first start
        selectItem(currentPosition);
        analyticsTracker = App.getTracker(App.TrackerType.APP_TRACKER);
        analyticsTracker.setScreenName("settings");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem calls made after detachment do not reach the old activity.
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate(Bundle) and applied to the list when the view is created.
        outState.putInt(STATE_SELECTED_POSITION, currentPosition);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // If the drawer is open, show the global app actions in the action bar. See also
        // showGlobalContextActionBar, which controls the top-left area of the action bar.
        if (drawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle handle the home/up press that opens or closes the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Acts only with a logged-in account and a gateway of known kind: "gps" hides the stored rows,
     * "gateway" shows all rows, and any other kind leaves the adapter as it was.
     */
    public void updateAdapterItems() {
        if (App.logoutAccount != null && AppState.getCachedUser() != null && AppState.getCachedUser().getGateway() != null
                && AppState.getCachedUser().getGateway().getKind() != null) {
            if (AppState.getCachedUser().getGateway().getKind().equalsIgnoreCase("gps")) {
                // set the stored drawer positions to be hidden
                if (drawerAdapter != null) {
                    drawerAdapter.setHiddenPositions(hiddenPositions);
                    drawerAdapter.notifyDataSetChanged();
                }
            } else if (AppState.getCachedUser().getGateway().getKind().equalsIgnoreCase("gateway")) {
                // show all drawer items
                if (drawerAdapter != null) {
                    // A fresh empty list is passed, so hiddenPositions keeps its rows for a later
                    // switch back to a gps gateway.
                    ArrayList<Integer> hiddenPositionsEmpty = new ArrayList<>();
                    drawerAdapter.setHiddenPositions(hiddenPositionsEmpty);
                    drawerAdapter.notifyDataSetChanged();
                }
            }

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();

        // register for on back button broadcast
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                actionReceiver,
                new IntentFilter("onBackPressed"));

        Log.d("NavDrawerFragment", "onResume");
    }

    @Override
    public void onPause() {
        // unregister broadcast receiver
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actionReceiver);
        super.onPause();
    }

    public DrawerListViewAdapter getDrawerAdapter() {
        return drawerAdapter;
    }

    /**
     * Rebuilds the whole list from scratch: the adapter and hiddenPositions are cleared first, so
     * repeated calls do not duplicate rows.
     */
    public void fillDrawerAdapter() {
        hiddenPositions.clear();
        drawerAdapter.clear();

        int currentRowIndex = 0;

        DrawerItem drawerItem = new DrawerItem(R.string.title_section_back, 0, false);
        if (!App.isTablet()) {
            // the back button is only shown on tablets
        } else {
            drawerAdapter.add(drawerItem);
            ++currentRowIndex;
        }

        // EMPTY SPACE
        drawerAdapter.addHeader(R.string.emptySpace);
        ++currentRowIndex;

        // CHOOSE GATEWAYS
        drawerAdapter.addHeader(R.string.title_section_header_my_ozom_boxes);
        ++currentRowIndex;

        // Sections
        LinkedHashMap<Integer, Integer> items = new LinkedHashMap<Integer, Integer>();

        // SELECT OZOM BOX
        drawerItem = new DrawerItem(R.string.title_section_select_ozom_box, R.drawable.my_gateways, false);
        drawerAdapter.add(drawerItem);
        ++currentRowIndex;

        // EMPTY SPACE
        drawerAdapter.addHeader(R.string.emptySpace);
        ++currentRowIndex;

        // EXTRA OZOM BOX
        drawerAdapter.addHeader(R.string.title_section_header_gateway);
        ++currentRowIndex;

        items.put(R.string.title_section_users, R.drawable.users);

        items.put(R.string.title_section_edit_ozom_box, R.drawable.edit_ozom_box);

        ++currentRowIndex;

        ++currentRowIndex;

        items.put(R.string.title_section_manage_alert_contacts, R.drawable.emergency_contacts);

        Log.i("NavDrawerFragment", "fillDrawerListViewAdapter - positionToHide: " + currentRowIndex);
        // On a phone the counter holds 7 here (tablet 8): one each for the two headers, the select
        // row and the next two headers, plus the two bare increments above.
        hiddenPositions.add(currentRowIndex);
        ++currentRowIndex;

        // add items to List

        for (Map.Entry<Integer, Integer> entry : items.entrySet()) {
            drawerItem = new DrawerItem(entry.getKey(), entry.getValue());
            drawerAdapter.addItem(drawerItem);
        }


        drawerAdapter.addHeader(R.string.drawer_description_empty); // empty text view
        ++currentRowIndex;

        // ACCOUNT
        drawerAdapter.addHeader(R.string.title_section_my_account);
        ++currentRowIndex;

        // EDIT ACCOUNT INFO
        drawerItem = new DrawerItem(R.string.title_section_edit_my_account, R.drawable.edit_account_info, false);
        drawerAdapter.add(drawerItem);
        ++currentRowIndex;

        // NOTIFICATIONS
        drawerItem = new DrawerItem(R.string.title_section_notifications, R.drawable.notifications, false);
        drawerAdapter.add(drawerItem);
        Log.i("NavDrawerFragment", "fillDrawerListViewAdapter - positionToHide: " + currentRowIndex);
        ++currentRowIndex;

        // LOGOUT - done in the footer


    }

    /**
     * Expects a cached user to exist, since its gateway is read without a null check; the
     * resulting level decides which gateway rows are disabled.
     */
    public void applyUserLevelRestrictions() {
        String userLevel = "";

        if (AppState.getCachedUser().getGateway() != null && AppState.getUsername() != null && !AppState.getUsername().isEmpty()) {
            // Looks up the logged-in username among the gateway's users; null means the user is
            // not listed there.
            userLevel = AppState.getCachedUser().getGateway().findOwnerLevel(AppState.getUsername());

            if (userLevel != null) {
                Log.d("NavDrawerFragment", "applyUserLevelRestrictions - userLevel: " + userLevel);
            } else { // is null if current user is not in users object
                Log.d("NavDrawerFragment", "applyUserLevelRestrictions - userLevel - null => current user is not in gatewayUsers");

                // use the gateway level if the user's permissions are not found
                if (AppState.getCachedUser().getGateway().getLevel() != null && !AppState.getCachedUser().getGateway().getLevel().isEmpty()) {
                    Log.d("NavDrawerFragment", "applyUserLevelRestrictions - userLevel - current user is not in gatewayUsers, level of gateway used");
                    userLevel = AppState.getCachedUser().getGateway().getLevel();
                }
            }
        }


        // The three affected rows are delta, delta + 1 and delta + 2: 5 to 7 on a phone and 6 to 8
        // on a tablet.
        int delta = App.isTablet() ? 6 : 5; // 6 offset for tablets
        // disable the gateway items for everyone but the owner
        if (userLevel != null && !userLevel.isEmpty() && !userLevel.equals(Constants.ownerRole)) {
            // Each contains check keeps a position in the list at most once, so repeated calls do
            // not pile up duplicates.
            if (!drawerAdapter.getDisabledPositions().contains(delta)) {
                drawerAdapter.getDisabledPositions().add(delta);
            }

            if (!drawerAdapter.getDisabledPositions().contains(delta + 1)) {
                drawerAdapter.getDisabledPositions().add(delta + 1);
            }

            if (!drawerAdapter.getDisabledPositions().contains(delta + 2)) {
                drawerAdapter.getDisabledPositions().add(delta + 2);
            }

        } else { // drawer items enabled = true - remove disabled state
            if (drawerAdapter.getDisabledPositions().contains(delta)) {
                // Integer.valueOf makes this call remove(Object) and drop the value, not
                // remove(int), which would drop the entry at that index.
                drawerAdapter.getDisabledPositions().remove(Integer.valueOf(delta));
            }

            if (drawerAdapter.getDisabledPositions().contains(delta + 1)) {
                drawerAdapter.getDisabledPositions().remove(Integer.valueOf(delta + 1));
            }

            if (drawerAdapter.getDisabledPositions().contains(delta + 2)) {
                drawerAdapter.getDisabledPositions().remove(Integer.valueOf(delta + 2));
            }
        }
    }

}
