/*
 * Shows the current gateway's devices in a grid, in either a dashboard page or a smart modes page,
 * and keeps the grid in step with gateway events. MainActivity's current page decides which page
 * is built. onResume registers deviceReceiver for a fixed set of local broadcast actions and asks
 * the gateway for its info. It then calls initDashboardMode or initSmartModesMode together with
 * fillGridView, which builds a DeviceGridAdapter over the gateway's device list. The receiver
 * updates the adapter and switches among the home, landing and unreachable layouts, and onPause
 * unregisters it. The selected smart mode is kept in smartMode and compared with the gateway's
 * stored mode.
 */
package com.teldatec.ozom.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teldatec.ozom.app.createaccount.ConnectPanelHelpFragment;
import com.teldatec.ozom.app.createaccount.CreateAccountBoxHelpFragment;
import com.teldatec.ozom.app.createaccount.CreateAccountConnectPanelFragment;
import com.teldatec.ozom.app.createaccount.CreateAccountFourFragment;
import com.teldatec.ozom.app.settings.InviteUserFragment;
import com.teldatec.ozom.helpers.adapters.DeviceGridAdapter;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Constants;
import com.teldatec.ozom.model.Gateway;

/**
 * Dashboard and smart modes screen.
 * Shows the devices of the current gateway in a grid view.
 * Use the {@link HomeFragment#newInstance(int)} factory method to
 * create an instance of this fragment.
 */
public class HomeFragment extends Fragment {
    ///////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////
    private final String logTag = "HomeFragment";
    /**
     * The fragment argument representing the section number for this
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    ///////////////////////////////////////////////////////////
    // Attributes
    ///////////////////////////////////////////////////////////
    private RelativeLayout bodyLayout;
    /**
     * Grid inside swipeContainer. Each fillGridView call gives it a new adapter.
     */
    private GridView gridView;
    /**
     * Null until fillGridView runs while a current gateway exists. Each fillGridView call replaces
     * it with a new instance, so onResume and refreshGridView call setMode and applyMode on the
     * new one afterwards. Receiver branches and mode methods test it for null before use.
     */
    DeviceGridAdapter adapter;
    /**
     * Set in onCreateView. initSmartModesMode tests it for null, but resetHeaderButtonColors,
     * initDashboardMode and applySmartMode use it directly, so those three must only run after the
     * view exists.
     */
    private View rootView;
    /**
     * Dialog dismissed by the device list, error and unknown-action branches of the receiver and
     * by onPause. It is null between onPause and the next showRequestingDevicesDialog call.
     */
    private ProgressDialog progressDialog;
    /**
     * The attached activity, which has to implement {@link OnFragmentInteractionListener}.
     */
    private OnFragmentInteractionListener listener;
    /**
     * Both trackers come from App.getTracker with the same TrackerType. onCreate sets a different
     * screen name on each before either sends a screen view.
     */
    private Tracker dashboardTracker;
    private Tracker smartModesTracker;
    /**
     * Mode id last passed to applySmartMode, or null before the first call. hasPendingChanges
     * compares it with the gateway's stored mode.
     */
    private String smartMode;
    /**
     * Pull-to-refresh wrapper around the grid. fillGridView gives it its refresh listener, and the
     * device list, rules and error branches of the receiver stop its spinner.
     */
    private SwipeRefreshLayout swipeContainer;
    /**
     * Landing layout for a gateway with no devices, holding the pair button wired in onCreateView.
     * Each switch in the receiver makes one of homeRootLayout, this layout and
     * gatewayUnreachableLayout visible and the other two invisible.
     */
    private LinearLayout dashboardLandingLayout;
    /**
     * Made visible only by the onGatewayInfoError branch, when the current gateway reports an
     * unreachable state.
     */
    private LinearLayout gatewayUnreachableLayout;
    /**
     * Shown in place of swipeContainer on the smart modes page when the gateway has no sensor
     * device (see refreshGridView).
     */
    private LinearLayout emptyModesLayout;
    private LinearLayout homeRootLayout;
    /**
     * Copied from the arguments in onCreate. It stays 0 when no section number was passed.
     */
    private int sectionNumber;
    /**
     * One receiver handles every action registered in onResume(), branching on the action string. Most
     * branches act only when the event's gatewayId matches the current gateway, so events from
     * other gateways change nothing on screen.
     */
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String METHOD_NAME = "BroadcastReceiver";

            // A missing extra becomes an empty string rather than null, so later branches test
            // isEmpty as well as null before comparing gateway ids.
            final String message = intent.hasExtra("message") ? intent.getStringExtra("message") : "";
            final String gatewayId = intent.hasExtra("gatewayId") ? intent.getStringExtra("gatewayId") : "";

            // Builds a summary of the intent and the grid state. The step at 93 casts the activity
            // to MainActivity, so the fragment must be hosted by MainActivity whenever a broadcast
            // arrives.
            String debugString = "intentAction: " + intent.getAction();
            debugString += intent.hasExtra("message") ? "; message: " + intent.getStringExtra("message") : "";
            debugString += gatewayId != null ? "; gatewayId: " + gatewayId : "";
            debugString += intent.hasExtra("deviceId") ? "; deviceId: " + intent.getStringExtra("deviceId") : "";
            debugString += ((MainActivity) getActivity()).getCurrentGatewayId() != null ? "; ((MainActivity)getActivity()).getCurrentGatewayId(): " + ((MainActivity) getActivity()).getCurrentGatewayId() : "";
            debugString += adapter != null ? "; HomeFragment-adapter childcount: " + adapter.getCount() : "";
            debugString += gridView != null ? "; HomeFragment-gridview childcount: " + gridView.getChildCount() : "";

            // Only a warning; each branch below runs its own null test on the current gateway
            // where it needs one.
            if (Account.getApiClient().getCurrentGateway() == null)
                Log.w(logTag, METHOD_NAME + " - Account.getDeviceManager().getCurrentGateway() is null");

            if (intent.getAction().equals("onDeviceReceived")) {
                // Acts only for the current gateway. The adapter is given the gateway's whole
                // device list, not just the device named in the event.
                if (gatewayId != null && !gatewayId.isEmpty()
                            && Account.getApiClient().getCurrentGateway() != null
                            && gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())
                            && adapter != null) {
                    String deviceId = intent.getStringExtra("deviceId");
                    if (adapter != null) {
                        adapter.updateDevices(Account.getApiClient().getCurrentGateway().getDevices());
                    }
                    // A visible landing layout means the grid was empty until now. For example, a
                    // gateway with 0 devices that reports its first device switches from the
                    // landing layout to the grid.
                    if (dashboardLandingLayout.getVisibility() == View.VISIBLE) {
                        Log.d(logTag, METHOD_NAME + " - onDeviceReceived - first device/s received; count: " + Account.getApiClient().getCurrentGateway().getDevices().size());
                        homeRootLayout.setVisibility(View.VISIBLE);
                        dashboardLandingLayout.setVisibility(View.INVISIBLE);
                        gatewayUnreachableLayout.setVisibility(View.INVISIBLE);
                    }
                }
            }
            else if (intent.getAction().equals("onDeviceListUpdated")) {
                // hide the progress bar animation
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (swipeContainer != null) {
                    swipeContainer.setRefreshing(false);
                }

                // Logs which gateway the api client holds before deciding below whether this
                // update belongs to it.
                if (Account.getApiClient().getCurrentGateway() != null)
                    Log.d(logTag, METHOD_NAME + " - onDeviceListUpdated - app gatewayId: " + Account.getApiClient().getCurrentGateway().getGatewayId());
                else
                    Log.wtf(logTag, METHOD_NAME + " - onDeviceListUpdated - Account.getDeviceManager().getCurrentGateway() == null");

                // do not do anything if a different gateway has updated its devicelist
                if (((MainActivity) getActivity()).getCurrentGatewayId() != null
                        && (((MainActivity) getActivity()).getCurrentGatewayId() == null
                                || Account.getApiClient().getCurrentGateway() == null
                                || ((MainActivity) getActivity()).getCurrentGatewayId().equals(Account.getApiClient().getCurrentGateway().getGatewayId()))
                        && adapter != null
                        && (Account.getApiClient().getCurrentGateway() == null
                                || Account.getApiClient().getCurrentGateway().getDevices() == null
                                || adapter.getCount() == Account.getApiClient().getCurrentGateway().getDevices().size())) {
                    // Reached only when the activity's and the api client's gateway ids agree and
                    // the adapter already holds as many items as the gateway has devices. Then the
                    // event's gatewayId must also match: with one or more devices the grid is
                    // shown, with zero the landing layout. An event for another gateway changes
                    // nothing here.
                    if (gatewayId != null && !gatewayId.isEmpty()) {
                        if (Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                            if (Account.getApiClient().getCurrentGateway().getDevices().size() > 0) {
                                if (gridView != null && adapter != null)
                                    adapter.updateDevices(Account.getApiClient().getCurrentGateway().getDevices());
                                homeRootLayout.setVisibility(View.VISIBLE);
                                dashboardLandingLayout.setVisibility(View.INVISIBLE);
                                gatewayUnreachableLayout.setVisibility(View.INVISIBLE);
                            }
                            else {
                                // The gateway's list is empty, so the landing layout with its pair
                                // button replaces the grid.
                                homeRootLayout.setVisibility(View.INVISIBLE);
                                dashboardLandingLayout.setVisibility(View.VISIBLE);
                                gatewayUnreachableLayout.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
                else {
                    // Taken when the counts differ, the adapter is null or the activity has no
                    // gateway id. For example, an adapter holding 3 items while the gateway now
                    // has 4 makes refreshGridView call updateDevices on the dashboard page.
                    refreshGridView();
                }
            }
            else if (intent.getAction().equals("onCurrentGatewayChanged")) {
                // A gateway id that differs from the api client's current gateway is only logged;
                // the steps below still run.
                if (gatewayId == null || Account.getApiClient().getCurrentGateway() != null && !gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                    Log.w(logTag, METHOD_NAME + " - " + intent.getAction() + " - gatewayId: " + (gatewayId == null ? "null " : gatewayId) + " is not equal to currentGatewayId: " + Account.getApiClient().getCurrentGateway().getGatewayId());
                }
                // Compares the number of child views in the grid with the gateway's device count
                // and builds a new adapter when they differ.
                if (gridView != null && Account.getApiClient().getCurrentGateway() != null && gridView.getChildCount() != Account.getApiClient().getCurrentGateway().getDevices().size()) {
                    fillGridView();
                }
                // Also rebuilds when the activity still stores another gateway id. fillGridView
                // only overwrites that id when it is null or empty.
                if (((MainActivity) getActivity()).getCurrentGatewayId() != null && (Account.getApiClient().getCurrentGateway() != null && !((MainActivity) getActivity()).getCurrentGatewayId().equals(Account.getApiClient().getCurrentGateway().getGatewayId())))
                    fillGridView();
                // The device list is requested only when the session is not already waiting for
                // one. The reply arrives as onDeviceListUpdated.
                if (Account.getApiClient().getCurrentGateway() != null && !Account.getSession().getWaiting())
                    Account.getApiClient().getCurrentGateway().requestDeviceList();
                else
                    Log.d(logTag, METHOD_NAME + " - onCurrentGatewayChanged - devices not requested because is already requesting devices");
            }
            else if (intent.getAction().equals("onDeviceDeleted")) {
                // Only a deletion on the current gateway refreshes the adapter. updateDevices
                // receives the gateway's list as it is after the deletion.
                if (!gatewayId.isEmpty()) {
                    if (Account.getApiClient().getCurrentGateway() != null &&
                    gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            // update devices if a device has been deleted
                            adapter.updateDevices(Account.getApiClient().getCurrentGateway().getDevices());
                        }
                    }
                }
            }
            else if (intent.getAction().equals("onGatewayArrayListCleared")) {
                // fillGridView only logs when there is no current gateway, so the previous adapter
                // stays on the grid in that case.
                fillGridView();
            }
            else if (intent.getAction().equals("onSaveRuleSuccess")
                    || intent.getAction().equals("onSaveRulesSuccess")
                    || intent.getAction().equals("onRemoveRuleSuccess")
                    || intent.getAction().equals("onRemoveRulesSuccess")
                    ) {
                // Rule changes matter only on the smart modes page. The refetched list comes back
                // as onGetRulesSuccess, which redraws the grid below.
                if (adapter != null && adapter.getMode().equals(Constants.smartModesPage)) {
                    if (Account.getApiClient().getCurrentGateway() != null && !Account.getSession().getWaiting())
                        Account.getApiClient().getCurrentGateway().requestRuleList();
                    else
                        Log.d(logTag, METHOD_NAME + " - onSaveRules - devices not requested because is already requesting devices");
                }
            }
            else if (intent.getAction().equals("onGetRulesSuccess")) {
                // Redraws the grid only in smart modes mode, where the adapter shows the rules.
                if (adapter != null && adapter.getMode() != null && adapter.getMode().equals(Constants.smartModesPage)) {
                    adapter.notifyDataSetChanged();
                }

                // hide the refresh progress bar animation
                if (swipeContainer != null) {
                    swipeContainer.setRefreshing(false);
                }
            }
            else if (intent.getAction().equals("onGatewayStatusChanged")
                    || intent.getAction().equals("onPairing")) {
                // Status and pairing events redraw only for the current gateway, and only in
                // dashboard mode.
                if (gatewayId != null && !gatewayId.isEmpty()
                        && Account.getApiClient().getCurrentGateway() != null
                        && gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                    if (adapter != null && adapter.getMode() != null && adapter.getMode().equals(Constants.dashboardPage)) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if (intent.getAction().equals("onLogout")) {
                // Removes this fragment in a new transaction. commit schedules the removal rather
                // than running it at once.
                getActivity().getSupportFragmentManager().beginTransaction().remove(HomeFragment.this).commit();
            }
            else if (intent.getAction().equals("onGetDevicesError")) {
                // Dismisses even a dialog that is no longer showing, then stops the
                // pull-to-refresh spinner.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // hide the progress bar animation
                if (swipeContainer != null) {
                    swipeContainer.setRefreshing(false);
                }
            }
            else if (intent.getAction().equals("onGetRulesError")) {
                // Same clean-up as the device error branch, for a failed rule request.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // hide the progress bar animation
                if (swipeContainer != null) {
                    swipeContainer.setRefreshing(false);
                }
            }
            else if (intent.getAction().equals("onBackPressed")) {
                // Back presses are handled only while MainActivity hosts the fragment.
                if (getActivity() == null || !(getActivity() instanceof MainActivity)) {
                    return;
                }
                // On the dashboard page, navigateBack runs whenever the activity can go back.
                // Otherwise the first matching step runs: on phones, pending smart mode changes
                // are discarded; otherwise grid editing is ended; otherwise, if the filter is
                // already all devices, the launcher is opened; otherwise All Devices is clicked.
                if (((MainActivity) getActivity()).getCurrentPage() != null && ((MainActivity) getActivity()).getCurrentPage().equals(Constants.dashboardPage)) {
                    if (!((MainActivity) getActivity()).canGoBack(((MainActivity) getActivity()).currentIndex)) {
                        if (!App.isTablet() && ((MainActivity) getActivity()).getSmartModeFragment() != null && ((MainActivity) getActivity()).getSmartModeFragment().hasPendingChanges()) {
                            ((MainActivity) getActivity()).getSmartModeFragment().discardChanges();
                        }
                        else if (adapter != null && adapter.isEditing()) {
                            // Leaving edit mode uses up this back press; the filter stays as it
                            // is.
                            adapter.changeEditingInGrid(false, gridView);
                        }
                        else if (adapter != null && adapter.getSearchText() != null && adapter.getSearchText().equals(Constants.allDevicesLabel)) {
                            // all devices are shown already: go to the home screen
                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                            // The launcher home intent puts the app in the background. NEW_TASK is
                            // set because it starts another app's activity.
                            startMain.addCategory(Intent.CATEGORY_HOME);
                            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // resolveActivity checks that some activity handles the intent before
                            // startActivity is called.
                            if (App.appContext != null && App.appContext.getPackageManager() != null && startMain.resolveActivity(App.appContext.getPackageManager()) != null){
                                startActivity(startMain);
                            }
                        }
                        else {
                            // performClick runs the header listener set in initDashboardMode. That
                            // listener selects the button, sends analytics, ends editing and sets
                            // the search text from the button's label.
                            LinearLayout myHomeHeaderLayout = (LinearLayout) rootView.findViewById(R.id.home_fragment_header);
                            Button btnAllDevices = (Button) myHomeHeaderLayout.findViewById(R.id.BtnMyHomeAllDevices);
                            btnAllDevices.performClick();
                        }
                    }
                    else {
                        ((MainActivity) getActivity()).navigateBack();
                    }
                }
                else if (((MainActivity) getActivity()).getCurrentPage().equals(Constants.alertPage)) {
                    ((MainActivity) getActivity()).setCurrentPage(Constants.dashboardPage);
                    ((MainActivity) getActivity()).refreshCurrentPage();
                }
                else if (((MainActivity) getActivity()).getCurrentPage().equals(Constants.smartModesPage)) {
                    // Without back history, pending smart mode changes are discarded on phones.
                    // Otherwise the dashboard page is shown again.
                    if (!((MainActivity) getActivity()).canGoBack(((MainActivity) getActivity()).currentIndex)) {
                        if (!App.isTablet() && ((MainActivity) getActivity()).getSmartModeFragment().hasPendingChanges()) {
                            ((MainActivity) getActivity()).getSmartModeFragment().discardChanges();
                        }
                        else {
                            ((MainActivity) getActivity()).setCurrentPage(Constants.dashboardPage);
                            ((MainActivity) getActivity()).refreshCurrentPage();
                        }
                    }
                    else {
                        // let a visible setup or invite fragment handle the back press
                        CreateAccountFourFragment createAccountFourFragment = (CreateAccountFourFragment) getActivity().getSupportFragmentManager().findFragmentByTag("CreateAccountFourFragment");
                        // Each lookup uses the tag under which that fragment was added. A fragment
                        // that is not present gives null.
                        CreateAccountConnectPanelFragment createAccountConnectPanelFragment = (CreateAccountConnectPanelFragment) getActivity().getSupportFragmentManager().findFragmentByTag("CreateAccountConnectPanelFragment");
                        ConnectPanelHelpFragment panelHelpFragment = (ConnectPanelHelpFragment) getActivity().getSupportFragmentManager().findFragmentByTag("CreateAccountPanelHelpFragment");
                        CreateAccountBoxHelpFragment boxHelpFragment = (CreateAccountBoxHelpFragment) getActivity().getSupportFragmentManager().findFragmentByTag("CreateAccountBoxHelpFragment");
                        InviteUserFragment inviteUserFragment = (InviteUserFragment) getActivity().getSupportFragmentManager().findFragmentByTag("InviteUserFragment");

                        // Checked in a fixed order; only the first fragment that is both visible
                        // and user-visible gets the back press. If none is, section 0 is shown.
                        if (createAccountFourFragment != null && createAccountFourFragment.isVisible() && createAccountFourFragment.getUserVisibleHint()) {
                            createAccountFourFragment.handleBackPressed();
                        }
                        else if (createAccountConnectPanelFragment != null && createAccountConnectPanelFragment.isVisible() && createAccountConnectPanelFragment.getUserVisibleHint()) {
                            createAccountConnectPanelFragment.handleBackPressed();
                        }
                        else if (panelHelpFragment != null && panelHelpFragment.isVisible() && panelHelpFragment.getUserVisibleHint()) {
                            panelHelpFragment.handleBackPressed();
                        }
                        else if (boxHelpFragment != null && boxHelpFragment.isVisible() && boxHelpFragment.getUserVisibleHint()) {
                            boxHelpFragment.handleBackPressed();
                        }
                        else if (inviteUserFragment != null && inviteUserFragment.isVisible() && inviteUserFragment.getUserVisibleHint()) {
                            inviteUserFragment.handleBackPressed();
                        }
                        else {
                            ((MainActivity) getActivity()).showSection(0);
                        }
                    }
                }
                else if (((MainActivity) getActivity()).getCurrentPage().equals(Constants.activityLogPage)) {
                    ((MainActivity) getActivity()).setCurrentPage(Constants.dashboardPage);
                    ((MainActivity) getActivity()).refreshCurrentPage();
                }
            }
            else if (intent.getAction().equals("onGatewayInfoError")) {
                // A mismatch is only logged. The unreachable check below repeats the gateway
                // comparison itself.
                if (gatewayId == null || Account.getApiClient().getCurrentGateway() == null || !gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                    Log.w(logTag, METHOD_NAME + " - " + intent.getAction() + " - gatewayId: " + (gatewayId == null ? "null " : gatewayId) + (Account.getApiClient().getCurrentGateway() == null ? " Account.getDeviceManager().getCurrentGateway() == null " : " is not equal to currentGatewayId: " + Account.getApiClient().getCurrentGateway().getGatewayId()));
                }

                // The message is compared with both the unreachable state and the unreachable
                // label. Any other error message changes nothing on screen.
                if (!message.isEmpty() && (message.equals(Constants.unreachableState) || message.equals(Constants.unreachableLabel))) {
                    if (Account.getApiClient().getCurrentGateway() != null && !gatewayId.isEmpty() && gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                        Log.d(logTag, "onGatewayInfoError - current gateway unreachable");
                        // The unreachable layout replaces both the grid and the landing layout.
                        homeRootLayout.setVisibility(View.INVISIBLE);
                        dashboardLandingLayout.setVisibility(View.INVISIBLE);
                        gatewayUnreachableLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
            else {
                // Each action registered in onResume has its own branch above, so this branch runs
                // only for an action that has a filter but no branch.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Log.w(logTag, METHOD_NAME + " - NOT IMPLEMENTED ! : " + intent.getAction());
            }
        }
    };

    ///////////////////////////////////////////////////////////
    // Interfaces
    ///////////////////////////////////////////////////////////
    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }

    ///////////////////////////////////////////////////////////
    // lifecycle methods
    ///////////////////////////////////////////////////////////

    /**
     * Creates a new instance of this fragment for the given section number.
     * @param sectionNumber of the screen
     * @return fragment
     */
    public static HomeFragment newInstance(int sectionNumber) {
        // The section number travels in the Bundle under ARG_SECTION_NUMBER. onAttach(Activity) and
        // onCreate(Bundle) read it back under the same key.
        HomeFragment fragment = new HomeFragment();
        // Only the section number is stored in the arguments.
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to container; the fragment manager adds the returned view.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        homeRootLayout = (LinearLayout) rootView.findViewById(R.id.linear_layout_home_fragment_root);
        bodyLayout = (RelativeLayout) rootView.findViewById(R.id.home_fragment_body);
        // The swipe container is looked up inside bodyLayout and the grid inside the swipe
        // container, so the layout must nest them this way. No adapter is set here; fillGridView
        // does that from onResume.
        swipeContainer = (SwipeRefreshLayout) bodyLayout.findViewById(R.id.swipeContainerHomeGrid);
        gridView = (GridView) swipeContainer.findViewById(R.id.gridView);
        dashboardLandingLayout = (LinearLayout) rootView.findViewById(R.id.layout_dashboard_landing_page);
        gatewayUnreachableLayout = (LinearLayout) rootView.findViewById(R.id.layout_gateway_unreachable_page);
        emptyModesLayout = (LinearLayout) bodyLayout.findViewById(R.id.fragment_home_modes_content_empty_layout);

        // The pair button on the landing layout starts pairing through MainActivity.
        ImageButton pairButton = (ImageButton) dashboardLandingLayout.findViewById(R.id.dashboard_landing_page_pair_button);
        pairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).startPairing();
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onSectionAttached receives the section number only when the arguments hold one, and this
        // cast needs MainActivity as the host.
        if (getArguments() != null && getArguments().containsKey(ARG_SECTION_NUMBER)) {
            ((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        }
        // check if the activity implements the interface
        try {
            // The host must also implement OnFragmentInteractionListener, or attaching fails with
            // a ClassCastException carrying the host's name.
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey(ARG_SECTION_NUMBER)) {
            // The section number comes from the same Bundle key that newInstance writes.
            sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
        }
        // Each tracker gets its screen name here, before initDashboardMode or initSmartModesMode
        // sends its screen view.
        dashboardTracker = App.getTracker(App.TrackerType.APP_TRACKER);
        dashboardTracker.setScreenName("dashboard");
        smartModesTracker = App.getTracker(App.TrackerType.APP_TRACKER);
        smartModesTracker.setScreenName("smart_mode");
        // progressDialog is replaced by showRequestingDevicesDialog and set to null in onPause(), so
        // every use checks for null first.
        progressDialog = new ProgressDialog(App.appContext);
        // Lets the fragment take part in the activity's options menu callbacks.
        setHasOptionsMenu(true);

    }
    /**
     * Colors a smart mode button's text and top icon. Only "active" (blue_corp) and "inactive"
     * (white) map to a color; any other string leaves the id at 0, which getColor cannot resolve.
     */
    public void tintButton(Button smartModeButton, String tintColor) {
        int tintColorResourceId = 0;

        if (tintColor.equals("active")) {
            tintColorResourceId = R.color.blue_corp;
        }
        else if (tintColor.equals("inactive")) {
            tintColorResourceId = R.color.white;
        }

        // icon on top of the button
        Drawable thumbIcon = smartModeButton.getCompoundDrawables()[1];

        // set color of text and icon
        smartModeButton.setTextColor(getResources().getColor(tintColorResourceId));
        // mutate gives this icon its own state, so the color filter does not reach other drawables
        // built from the same resource.
        thumbIcon = thumbIcon.mutate();
        // MULTIPLY multiplies each icon pixel by the tint. A white icon becomes blue_corp when
        // active and stays white when inactive.
        thumbIcon.setColorFilter(getResources().getColor(tintColorResourceId), PorterDuff.Mode.MULTIPLY);

        // Puts the tinted icon back in the top slot and clears the other three slots.
        smartModeButton.setCompoundDrawablesWithIntrinsicBounds(null, thumbIcon, null, null);
    }

    /**
     * Switches the screen to smart modes: sets the page and toolbar, hides the dashboard header
     * and shows the mode header. It then wires the four mode buttons and selects the gateway's
     * stored mode. onResume calls it after fillGridView.
     */
    public void initSmartModesMode() {
        final String METHOD_NAME = "initSmartModesMode";
        RelativeLayout footerLayout;
        Button btOff;
        Button btHome;
        Button btAway;
        Button btNight;

        if (rootView != null) {
            if (getActivity() != null && getActivity() instanceof MainActivity) {
                // The page is written only when it is not already smart modes.
                if ( ((MainActivity) getActivity()).getCurrentPage() == null ||
                        ( ((MainActivity) getActivity()).getCurrentPage() != null &&
                                !((MainActivity) getActivity()).getCurrentPage().equals(Constants.smartModesPage))) {
                    ((MainActivity) getActivity()).setCurrentPage(Constants.smartModesPage);
                }
                ((MainActivity) getActivity()).updateToolbarForPage(Constants.smartModesPage);
                LinearLayout myHomeHeaderLayout = (LinearLayout) rootView.findViewById(R.id.home_fragment_header);
                // The footer is found in the activity's footerContainer, not in this fragment's
                // view, and setModeIcon updates it.
                footerLayout = (RelativeLayout) ((MainActivity) getActivity()).footerContainer.findViewById(R.id.home_fragment_footer);
                myHomeHeaderLayout.setVisibility(View.GONE);
                ((MainActivity) getActivity()).setModeIcon(footerLayout);
            }
            RelativeLayout smartModesHeaderLayout = (RelativeLayout) rootView.findViewById(R.id.home_fragment_header_smartmodes);
            smartModesHeaderLayout.setVisibility(View.VISIBLE);

            // Buttons
            btOff = (Button) smartModesHeaderLayout.findViewById(R.id.BtnHeaderSmartModesOff);
            btHome = (Button) smartModesHeaderLayout.findViewById(R.id.BtnHeaderSmartModesHome);
            btAway = (Button) smartModesHeaderLayout.findViewById(R.id.BtnHeaderSmartModesAway);
            btNight = (Button) smartModesHeaderLayout.findViewById(R.id.BtnHeaderSmartModesNight);

            // Each of the four buttons sends its own analytics event and then calls applySmartMode
            // with its mode. The selection is only local until the gateway's mode changes, as
            // hasPendingChanges shows.
            btOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // GoogleAnalytics
                    smartModesTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.google_analytics_category_smart_modes))
                            .setAction(getString(R.string.google_analytics_action_smart_modes_off_mode_alerts))
                            .setLabel(getString(R.string.google_analytics_label_empty)).build());
                    applySmartMode(Constants.offMode);
                }
            });

            btHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // GoogleAnalytics
                    smartModesTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.google_analytics_category_smart_modes))
                            .setAction(getString(R.string.google_analytics_action_smart_modes_active_mode_alerts))
                            .setLabel(getString(R.string.google_analytics_label_empty)).build());
                    applySmartMode(Constants.homeMode);
                }
            });

            btAway.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // GoogleAnalytics
                    smartModesTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.google_analytics_category_smart_modes))
                            .setAction(getString(R.string.google_analytics_action_smart_modes_armed_mode_alerts))
                            .setLabel(getString(R.string.google_analytics_label_empty)).build());
                    applySmartMode(Constants.awayMode);
                }
            });

            btNight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // GoogleAnalytics
                    smartModesTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.google_analytics_category_smart_modes))
                            .setAction(getString(R.string.google_analytics_action_smart_modes_night_mode_alerts))
                            .setLabel(getString(R.string.google_analytics_label_empty)).build());
                    applySmartMode(Constants.nightMode);
                }
            });

            // A missing gateway, a null mode or an empty mode all select off. This matches
            // getStoredSmartMode.
            if (Account.getApiClient().getCurrentGateway() == null
                    || Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getMode() == null
                    || Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getMode() != null && Account.getApiClient().getCurrentGateway().getMode().isEmpty()) {
                applySmartMode(Constants.offMode);
            }
            else {
                applySmartMode(Account.getApiClient().getCurrentGateway().getMode());
            }

            // Sent once per call, after the mode is applied.
            smartModesTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        else {
            Log.w(logTag, METHOD_NAME + " - this.rootViewHome is null");
        }
    }

    /**
     * Every child of the dashboard header must be a Button; any other child makes the cast throw a
     * ClassCastException.
     */
    public void resetHeaderButtonColors() {
        LinearLayout myHomeHeaderLayout = (LinearLayout) rootView.findViewById(R.id.home_fragment_header);
        int cntChild = myHomeHeaderLayout.getChildCount();
        for (int i = 0; i < cntChild; i++) {
            View nextChild = myHomeHeaderLayout.getChildAt(i);
            ((Button) nextChild).setTextColor(Color.WHITE);
        }
    }

    /**
     * Brings the existing adapter in line with the current page and redraws it. Without an adapter
     * on the dashboard page it builds one through fillGridView first. The current page is read
     * without a null test in three places, so a page must already be set.
     */
    public void refreshGridView() {
        final String METHOD_NAME = "refreshGridView";

        if (adapter != null) {
            if (((MainActivity) getActivity()).getCurrentPage().equals(Constants.dashboardPage)) {
                Log.d(logTag, METHOD_NAME + " - this.adapter.setMode - dashboard");
                // The device list is passed again only when its size differs from the adapter's
                // count. For example, 5 devices against 4 items triggers updateDevices; 5 against
                // 5 does not.
                if (Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getDevices() != null && Account.getApiClient().getCurrentGateway().getDevices().size() != adapter.getCount()) {
                    Log.d(logTag, METHOD_NAME + " - this.adapter.setMode - dashboard - devicelist size: " + Account.getApiClient().getCurrentGateway().getDevices().size() + " != adapter count: " + adapter.getCount() + " => updateDevices");
                    adapter.updateDevices(Account.getApiClient().getCurrentGateway().getDevices());
                }
                // setMode, applyMode and notifyDataSetChanged run even when no devices were
                // updated, so a page switch always redraws the grid.
                adapter.setMode(Constants.dashboardPage);
                adapter.applyMode();
                adapter.notifyDataSetChanged();
            }
            else if (((MainActivity) getActivity()).getCurrentPage().equals(Constants.smartModesPage)) {
                Log.d(logTag, METHOD_NAME + " - this.adapter.setMode - smartmode");
                if (Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getDevices() != null) {
                    // A gateway without a sensor device shows the empty modes layout instead of
                    // the grid.
                    if (!Account.getApiClient().getCurrentGateway().hasSensorDevice()) {
                        if (swipeContainer != null)
                            swipeContainer.setVisibility(View.GONE);
                        if (emptyModesLayout != null)
                            emptyModesLayout.setVisibility(View.VISIBLE);
                    }
                    else {
                        if (swipeContainer != null)
                            swipeContainer.setVisibility(View.VISIBLE);
                        if (emptyModesLayout != null)
                            emptyModesLayout.setVisibility(View.GONE);
                        // With sensors present, the same size test as on the dashboard decides
                        // whether to pass the list again.
                        if (Account.getApiClient().getCurrentGateway().getDevices().size() != adapter.getCount()) {
                            Log.d(logTag, METHOD_NAME + " - this.adapter.setMode - smartmode - devicelist size: " + Account.getApiClient().getCurrentGateway().getDevices().size() + " != adapter count: " + adapter.getCount() + " => updateDevices");
                            adapter.updateDevices(Account.getApiClient().getCurrentGateway().getDevices());
                        }
                    }
                }
                adapter.setMode(Constants.smartModesPage);
                adapter.applyMode();
                adapter.notifyDataSetChanged();
            }
        }
        else {
            Log.w(logTag, METHOD_NAME + " - this.adapter is null");

            if (((MainActivity) getActivity()).getCurrentPage() != null && ((MainActivity) getActivity()).getCurrentPage().equals(Constants.dashboardPage)) {
                Log.d(logTag, METHOD_NAME + " - this.adapter is null - setMode - dashboard");
                // fillGridView sets adapter only when a current gateway exists, so the mode is set
                // only if that worked.
                fillGridView();
                if (adapter != null) {
                    adapter.setMode(Constants.dashboardPage);
                    adapter.applyMode();
                }
            }
            else if (((MainActivity) getActivity()).getCurrentPage().equals(Constants.smartModesPage)) {
                Log.d(logTag, METHOD_NAME + " - this.adapter is null - setMode - smartmode");
                if (adapter != null) {
                    adapter.setMode(Constants.smartModesPage);
                    adapter.applyMode();
                }
            }
        }
    }

    /**
     * Builds a new adapter over the current gateway's device list and attaches it to the grid.
     * Nothing happens without a current gateway or a MainActivity host.
     */
    public void fillGridView() {
        final String METHOD_NAME = "fillGridView";
        if (Account.getApiClient().getCurrentGateway() != null && getActivity() != null && getActivity() instanceof MainActivity) {
            // The activity's gateway id is filled from the current gateway only when it is null or
            // empty. An existing id is kept.
            if (((MainActivity) getActivity()).getCurrentGatewayId() == null ||
                    (((MainActivity) getActivity()).getCurrentGatewayId() != null &&
                    ((MainActivity) getActivity()).getCurrentGatewayId().isEmpty())) {
                ((MainActivity) getActivity()).setCurrentGatewayId(Account.getApiClient().getCurrentGateway().getGatewayId());
            }
            // The adapter is built with the application context and the gateway's live device
            // list.
            adapter = new DeviceGridAdapter(App.appContext, Account.getApiClient().getCurrentGateway().getDevices());
            // set visibility of FooterFragment
            if (((MainActivity) getActivity()).getCurrentPage() != null &&
                    ((MainActivity) getActivity()).getCurrentPage().equals(Constants.dashboardPage)) {
                // The adapter shows its footer on the dashboard page only.
                adapter.setFooterVisible(true);
            }
            else {
                adapter.setFooterVisible(false);
            }
            gridView.setAdapter(adapter);

            // pull to refresh requests the devices (and in smart modes the rules) again
            if (swipeContainer != null) {
                // The listener is set again on each call. It requests the device list, and on the
                // smart modes page also the rule list. The replies stop the spinner through the
                // receiver.
                swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null) {
                            Account.getApiClient().getCurrentGateway().requestDeviceList();
                            if (((MainActivity) getActivity()).getCurrentPage() != null &&
                                    ((MainActivity) getActivity()).getCurrentPage().equals(Constants.smartModesPage)) {
                                Account.getApiClient().getCurrentGateway().requestRuleList();
                            }
                        }
                    }
                });
                // Colors the refresh spinner cycles through.
                swipeContainer.setColorSchemeResources(
                        android.R.color.holo_blue_bright,
                        android.R.color.holo_green_light,
                        android.R.color.holo_orange_light,
                        android.R.color.holo_red_light
                );
            }
        }
        else {
            Log.d(logTag, METHOD_NAME + " - currentgateway is null");
        }
    }

    public String getSmartMode() {
        return smartMode;
    }

    /**
     * btNew must be a Button. All header buttons turn white first, then this one turns blue_corp,
     * so exactly one header button is highlighted.
     */
    public void selectHeaderButton(View btNew) {
        Button btn = new Button(App.appContext);

        btn = (Button) btNew;

        resetHeaderButtonColors();
        btn.setTextColor(getResources().getColor(R.color.blue_corp));
    }

    public void showRequestingDevicesDialog() {
        // Indeterminate and cancelable. The new dialog replaces the field, so the receiver and
        // onPause dismiss this one.
        progressDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.progress_dialog_requesting_devices_title), getResources().getString(R.string.progress_dialog_requesting_devices_message), true, true);
    }

    public void setSmartMode(String currentSmartMode) {
        this.smartMode = currentSmartMode;
    }

    /**
     * Shows the dashboard header, sets the click listener of all header buttons
     * and selects the all devices button.
     */
    public void initDashboardMode() {
        // Switches the screen to dashboard mode: shows the device header and hides the smart modes
        // header. Every header button gets a listener that filters the grid. The footer lookup at
        // 688 casts the activity to MainActivity before the instanceof test below.
        final String METHOD_NAME = "initDashboardMode";
        LinearLayout myHomeHeaderLayout;
        RelativeLayout smartModesHeaderLayout;
        RelativeLayout footerLayout;

        myHomeHeaderLayout = (LinearLayout) rootView.findViewById(R.id.home_fragment_header);
        smartModesHeaderLayout = (RelativeLayout) rootView.findViewById(R.id.home_fragment_header_smartmodes);
        footerLayout = (RelativeLayout) ((MainActivity) getActivity()).footerContainer.findViewById(R.id.home_fragment_footer);

        myHomeHeaderLayout.setVisibility(View.VISIBLE);
        smartModesHeaderLayout.setVisibility(View.GONE);

        if (getActivity() != null && getActivity() instanceof MainActivity) {
            // The page is written only when it is not already the dashboard.
            if ( ((MainActivity) getActivity()).getCurrentPage() == null ||
                    ( ((MainActivity) getActivity()).getCurrentPage() != null &&
                            !((MainActivity) getActivity()).getCurrentPage().equals(Constants.dashboardPage))) {
                ((MainActivity) getActivity()).setCurrentPage(Constants.dashboardPage);
            }
            ((MainActivity) getActivity()).updateToolbarForPage(Constants.dashboardPage);
        }

        // set onclick listener for all header buttons
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clicked view is highlighted first, so highlighting works even when no api
                // client is present.
                selectHeaderButton(view);

                // GoogleAnalytics
                String label = ((TextView) view).getText().toString();

                if (Account.getApiClient() != null && Account.getApiClient().getDeviceStore() != null) {
                    // The button's text chooses the analytics action through the device store. A
                    // null or empty action sends no event.
                    String googleAnalyticsAction = Account.getApiClient().getDeviceStore().getGoogleAnalyticsHeaderAction(label);

                    if (googleAnalyticsAction == null || googleAnalyticsAction.isEmpty()) {
                    }
                    else {
                        dashboardTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(getString(R.string.google_analytics_category_dashboard))
                                .setAction(googleAnalyticsAction).setLabel(getString(R.string.google_analytics_label_empty)).build());
                    }
                }
                else {
                    // Logged when the api client or its device store is missing.
                    Log.d(logTag, METHOD_NAME + " - googleAnalyticsHeaderAction String is empty");
                }

                if (adapter != null) {
                    // Filtering ends any edit mode first, so the grid is not left in edit mode
                    // under a new filter.
                    if (adapter.isEditing()) {
                        adapter.changeEditingInGrid(false, gridView);
                    }

                    String header;
                    if (Account.getApiClient() != null && Account.getApiClient().getDeviceStore() != null) {
                        // The device store maps the button label to a category, which becomes the
                        // adapter's search text.
                        header = Account.getApiClient().getDeviceStore().getDeviceCategory(label);
                        adapter.setSearchText(header);
                    }
                }
            }
        };
        // All header children get the same listener; each must be a Button.
        int cntChild = myHomeHeaderLayout.getChildCount();
        for (int i = 0; i < cntChild; i++) {
            Button h2 = (Button) myHomeHeaderLayout.getChildAt(i);
            h2.setOnClickListener(ocl);
        }

        // Only the highlight moves to All Devices here. The click listener does not run, so the
        // adapter's search text is not changed.
        Button btMore = (Button) myHomeHeaderLayout.findViewById(R.id.BtnMyHomeAllDevices);
        selectHeaderButton(btMore);

        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setModeIcon(footerLayout);
        }

        // GoogleAnalytics
        dashboardTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        RelativeLayout footerLayout = (RelativeLayout) ((MainActivity) getActivity()).footerContainer.findViewById(R.id.home_fragment_footer);
    }

    /**
     * Stores the mode and tints the matching button. smartModeRuleId must not be null. An id
     * matching none of the four modes leaves the tints unchanged but is still stored and passed to
     * the adapter.
     */
    public void applySmartMode(String smartModeRuleId) {
        // smartMode is written only when the id differs from the stored one.
        if (getSmartMode() == null || !getSmartMode().equals(smartModeRuleId)) {
            setSmartMode(smartModeRuleId);
        }
        RelativeLayout smartModesHeaderLayout = (RelativeLayout) rootView.findViewById(R.id.home_fragment_header_smartmodes);

        // Buttons
        Button btOff = (Button) smartModesHeaderLayout.findViewById(R.id.BtnHeaderSmartModesOff);
        Button btHome = (Button) smartModesHeaderLayout.findViewById(R.id.BtnHeaderSmartModesHome);
        Button btAway = (Button) smartModesHeaderLayout.findViewById(R.id.BtnHeaderSmartModesAway);
        Button btNight = (Button) smartModesHeaderLayout.findViewById(R.id.BtnHeaderSmartModesNight);

        // Exactly one of the four buttons turns active for a known mode; each of the four branches
        // tints all four buttons.
        if (smartModeRuleId.equals(Constants.offMode)) {
            tintButton(btOff, "active");
            tintButton(btHome, "inactive");
            tintButton(btAway, "inactive");
            tintButton(btNight, "inactive");
        }
        else if (smartModeRuleId.equals(Constants.homeMode)) {
            tintButton(btOff, "inactive");
            tintButton(btHome, "active");
            tintButton(btAway, "inactive");
            tintButton(btNight, "inactive");
        }
        else if (smartModeRuleId.equals(Constants.awayMode)) {
            tintButton(btOff, "inactive");
            tintButton(btHome, "inactive");
            tintButton(btAway, "active");
            tintButton(btNight, "inactive");
        }
        else if (smartModeRuleId.equals(Constants.nightMode)) {
            tintButton(btOff, "inactive");
            tintButton(btHome, "inactive");
            tintButton(btAway, "inactive");
            tintButton(btNight, "active");
        }

        // Without an adapter the rule id is only kept in smartMode. This is why onResume() fills the grid
        // before initSmartModesMode.
        if (adapter != null) {
            // The adapter receives the rule id so it can show the devices for the selected mode.
            adapter.setSmartRuleId(smartModeRuleId);
        }
        else {
            Log.d(logTag, "changeSmartModesMode - this.adapter == null");
        }
    }

    @Override
    public void onDetach() {
        // The host reference is no longer used after the fragment is detached.
        super.onDetach();
        // The listener set in onAttach(Activity) is cleared here.
        listener = null;
    }

    @Override
    public void onResume() {
        final String METHOD_NAME = "onResume";
        // Receivers are registered on each resume and removed in onPause, so broadcasts are
        // handled only while the fragment is resumed.
        super.onResume();

        // Each filter holds one action. Every action handled in deviceReceiver needs a filter
        // here, or its branch never runs. onPause() removes the receiver.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onDeviceReceived"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onDeviceListUpdated"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onCurrentGatewayChanged"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onDeviceDeleted"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onGatewayArrayListCleared"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onLogout"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onSaveRuleSuccess"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onGetRulesSuccess"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onPairing"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onGatewayStatusChanged"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onGetDevicesError"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onGetRulesError"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onSaveRulesSuccess"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onRemoveRuleSuccess"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onRemoveRulesSuccess"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onBackPressed"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onGatewayInfoError"));

        // While a request is already pending, the dialog is shown unless one is already showing.
        // onDeviceListUpdated or an error broadcast dismisses it.
        if (Account.getSession().getWaiting()) {
            Log.d(logTag, METHOD_NAME + " - devices not requested because is already requesting");
            if (progressDialog == null || !progressDialog.isShowing()) {
                showRequestingDevicesDialog();
            }
        }
        else {
            if (Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && getActivity() != null &&
                    getActivity().getClass() != null && getActivity().getClass().getSimpleName().equals(MainActivity.class.getSimpleName()) &&
                    ((MainActivity) getActivity()).getCurrentPage() != null && ((MainActivity) getActivity()).getCurrentPage().equals(Constants.dashboardPage)) {
            }
        }

        if (Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null) {
            // The reply to this info request can arrive as onGatewayInfoError, which may show the
            // unreachable layout.
            Account.getApiClient().getCurrentGateway().requestGatewayInfo();
        }

        // A null page is treated as the dashboard; initDashboardMode writes dashboardPage into the
        // activity. On the smart modes page the grid is filled before initSmartModesMode so that
        // applySmartMode finds an adapter.
        if (((MainActivity) getActivity()).getCurrentPage() == null) {
            Log.d(logTag, METHOD_NAME + " - no devices and getMode() is null - initDashboardMode");
            initDashboardMode();
            fillGridView();
        }
        else if (((MainActivity) getActivity()).getCurrentPage().equals(Constants.dashboardPage)) {
            Log.d(logTag, METHOD_NAME + " - no devices - initDashboardMode");
            initDashboardMode();
            fillGridView();
        }
        else if (((MainActivity) getActivity()).getCurrentPage().equals(Constants.smartModesPage)) {
            Log.d(logTag, METHOD_NAME + " - no devices - initSmartModesMode");
            fillGridView();
            initSmartModesMode();
        }

        // After the steps above, a page that was null has been set to dashboardPage, so it is not
        // null here.
        if (((MainActivity) getActivity()).getCurrentPage().equals(Constants.dashboardPage)) {
            Log.d(logTag, METHOD_NAME + " - this.adapter.setMode - dashboard");
            if (adapter != null) {
                adapter.setMode(Constants.dashboardPage);
                adapter.applyMode();
            }
        }
        else if (((MainActivity) getActivity()).getCurrentPage().equals(Constants.smartModesPage)) {
            Log.d(logTag, METHOD_NAME + " - this.adapter.setMode - smartmode");
            if (adapter != null) {
                // Edit mode is ended before switching to smart modes.
                if (adapter.isEditing()) {
                    adapter.changeEditingInGrid(false, gridView);
                }
                adapter.setMode(Constants.smartModesPage);
                adapter.applyMode();
            }
        }

        // The reconnecting popup appears once, while reconnectingShown on the activity stays
        // false; that flag is then set to true.
        if (Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null
                && Account.getApiClient().getCurrentGateway().isReconnecting() && !((MainActivity) getActivity()).reconnectingShown) {
            App.showInfoPopup(getResources().getString(R.string.info_message_gateway_reconnecting_title), getResources().getString(R.string.info_message_gateway_reconnecting_message), rootView);
            ((MainActivity) getActivity()).reconnectingShown = true;
        }
    }

    @Override
    public void onPause() {
        // The dialog is dismissed and dropped so onResume() cannot find a stale one. The receiver is
        // removed so no broadcast is handled until onResume() registers it again.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Removes the receiver from every action it was registered for in onResume.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deviceReceiver);
        super.onPause();
    }

    /**
     * Rule changes are sent at once, so the only change kept here is a smart mode selected in the
     * header that differs from the gateway's stored mode (off when it has none).
     */
    public boolean hasPendingChanges() {
        // For example, with the stored mode null and homeMode selected it returns true; with
        // offMode selected it returns false. It also returns false while smartMode is null.
        return getSmartMode() != null && !getSmartMode().equals(getStoredSmartMode());
    }

    /**
     * Selects the gateway's stored mode again.
     */
    public void discardChanges() {
        // Goes through applySmartMode, so the button tints and the adapter's rule id return to the
        // stored mode as well.
        applySmartMode(getStoredSmartMode());
    }

    private String getStoredSmartMode() {
        Gateway gateway = Account.getApiClient().getCurrentGateway();
        // A missing gateway, a null mode or an empty mode all count as off, as in
        // initSmartModesMode.
        return gateway == null || gateway.getMode() == null || gateway.getMode().isEmpty() ? Constants.offMode : gateway.getMode();
    }
}
