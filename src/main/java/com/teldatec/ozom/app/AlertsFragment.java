/*
 * Shows the current gateway's alerts in a pull-to-refresh grid and switches the screen among that
 * grid, an empty-state layout, a tablet web view and a container for snapshot fragments.
 * onCreateView inflates and caches the views, onResume registers one local broadcast receiver for
 * seven actions and builds the grid adapter if it does not exist yet, and onPause unregisters the
 * receiver. The broadcasts drive most updates: adapter refreshes, ending the refresh spinner, back
 * navigation, and opening a ChooseSnapshotsFragment. Watching a recording either loads an alert
 * web page, when useWebAlerts is true, or sends a get-snapshots command over the account session.
 * The call popup lists up to five alert contacts with call buttons. All alert and contact data is
 * read live from Account.getApiClient().getCurrentGateway() rather than copied into this class.
 */
package com.teldatec.ozom.app;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teldatec.ozom.app.devicesettings.CameraFragment;
import com.teldatec.ozom.app.alerts.ChooseSnapshotsFragment;
import com.teldatec.ozom.helpers.PhoneCheck;
import com.teldatec.ozom.helpers.adapters.AlertGridAdapter;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Constants;
import com.teldatec.ozom.model.Contact;

import java.util.HashMap;

/**
 * Fragment that shows the alerts of the current gateway.
 */
public class AlertsFragment extends Fragment {

    /**
     * Cast from the host activity in onAttach and set back to null in onDetach; the interface
     * declares no methods, so the cast only makes onAttach fail early when the host does not
     * implement it.
     */
    private OnFragmentInteractionListener listener;
    /**
     * Dismissed by the receiver, by onResume and by onPause, and reset to null in onPause; every
     * use is null-checked.
     */
    private ProgressDialog progressDialog;
    /**
     * Created lazily by the first showRecordPopup call. It is dismissed by the back button inside
     * the popup and by the onBackPressed broadcast, which closes it before any other back
     * handling.
     */
    private PopupWindow recordPopup;
    /**
     * Built once, on the first showNotificationPopup call that passes the contact checks; the
     * contact rows are filled only at that moment, and later calls just show the existing window
     * again.
     */
    private PopupWindow contactPopup;
    /**
     * Tablet-only content area: onResume loads the help page into it when showHelpPage is true,
     * and onWatchRecordingClicked loads an alert page into it when useWebAlerts is true. On
     * tablets, refreshContainerVisibility toggles this view instead of the swipe container.
     */
    private WebView alertWebView;
    /**
     * Set up only in the phone branch of onCreateView when useWebAlerts is true; showRecordPopup
     * uses it directly, and that method is reached only from the phone branch of
     * onWatchRecordingClicked under the same flag.
     */
    private WebView recordWebView;
    /**
     * Inflated unconditionally in onCreateView; it is the popup's content and also the preferred
     * anchor view in showCallContactPopup.
     */
    private View contactPopupView;
    /**
     * Layout of the phone recording popup; holds recordWebView, the back button and the container
     * that receives the loading wheel.
     */
    private View recordPopupView;
    /**
     * Root of the inflated layout; fillGridView and showCallContactPopup fall back to it when the
     * more specific views are not available.
     */
    private View rootView;
    /**
     * Receives the loading wheel on tablets while alertWebView loads a page.
     */
    private LinearLayout contentLayout;
    /**
     * Made visible by refreshContainerVisibility only when the gateway's alert list exists and is
     * empty.
     */
    private LinearLayout emptyLayout;
    /**
     * Hosts ChooseSnapshotsFragment on tablets; on phones showSnapshot uses the activity's
     * settings container instead, but this view's visibility is still toggled.
     */
    private FrameLayout snapshotContainer;

    /**
     * Looked up in onCreateView and again in fillGridView when null; the receiver treats a null
     * grid like a missing adapter and rebuilds.
     */
    private GridView alertGrid;
    /**
     * Its refresh listener and colours are attached in fillGridView, not in onCreateView, so a
     * pull does nothing until the grid has been filled once.
     */
    private SwipeRefreshLayout refreshLayout;
    /**
     * Rebuilt by fillGridView over the current gateway's alert list; most broadcasts only call
     * notifyDataSetChanged on it, and a new adapter is built only when it or the grid is null, or
     * when MainActivity's gateway id differs from the current gateway.
     */
    private AlertGridAdapter alertAdapter;

    /**
     * Each tracker is fetched with App.getTracker(APP_TRACKER) and given its own screen name in
     * onCreate; this one sends its screen-view hit once, in onCreate.
     */
    private Tracker alertsTracker;
    /**
     * Sends a screen-view hit on every onWatchRecordingClicked call, even when the alert id is
     * null.
     */
    private Tracker recordingTracker;
    /**
     * Sends a screen-view hit on every showNotificationPopup call, before the telephony and
     * contact checks run.
     */
    private Tracker callTracker;
    /**
     * The fragment argument representing the section number for this
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * The fragment's current section number.
     */
    private int sectionNumber;
    /**
     * Chooses between the web page path and the snapshot command path in onWatchRecordingClicked;
     * it also gates the web view setup in onCreateView and the page clearing in onPause.
     */
    boolean useWebAlerts = false;
    /**
     * When true, onCreateView attaches a click listener to the empty layout that sends a snapshot
     * command.
     */
    boolean sendOnEmptyClick = false;
    /**
     * When true, onResume reloads the help page into alertWebView on tablets every time the
     * fragment resumes.
     */
    boolean showHelpPage = true;

    /**
     * Handles the seven actions registered in onResume(). Every view access is null-checked, so a
     * broadcast that arrives while views or the adapter are missing does not throw.
     */
    private BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an action is ignored entirely; the context is needed for the
            // Toast in the last branch.
            if (context != null && intent != null && intent.getAction() != null) {
                // Defaults to an empty string when the extra is absent, but getStringExtra can
                // still yield null if the extra was put with a null value, which is why the checks
                // below test for null.
                String gatewayId = "";

                if (intent.hasExtra("gatewayId")) {
                    gatewayId = intent.getStringExtra("gatewayId");
                }

                String logMessage = "intentAction: " + intent.getAction();

                if (intent.hasExtra("message")) {
                    logMessage += "; message: " + intent.getStringExtra("message");
                }

                if (gatewayId != null) {
                    logMessage += "; gatewayId: " + gatewayId;
                }

                // Runs only when the api client, a current gateway with an id, and a MainActivity
                // host are all available; otherwise the broadcast has no effect.
                if (intent.getAction().equals("onCurrentGatewayChanged")) {
                    if (Account.getApiClient() != null
                            && Account.getApiClient().getCurrentGateway() != null
                            && Account.getApiClient().getCurrentGateway().getGatewayId() != null
                            && getActivity() != null
                            && getActivity() instanceof MainActivity) {
                        // A mismatch between the broadcast's gateway id and the current gateway id
                        // is only logged; processing continues. Example: extra "A" while the
                        // current gateway is "B" logs a warning and still refreshes the grid
                        // below.
                        if (gatewayId == null || (gatewayId != null && !gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId()))) {
                            Log.w("AlertsFragment", "BroadcastReceiver - " + intent.getAction() + " - gatewayId: " + (gatewayId == null ? "null " : gatewayId) + " is not equal to currentGatewayId: " + Account.getApiClient().getCurrentGateway().getGatewayId());
                        }

                        // A device list that exists but is empty stops the refresh here and only
                        // logs; a null device list falls through to the refresh branch.
                        if (Account.getApiClient().getCurrentGateway().getDevices() != null && Account.getApiClient().getCurrentGateway().getDevices().size() == 0) {
                            Log.d("AlertsFragment", "BroadcastReceiver - onCurrentGatewayChanged - Need to request devices!");
                        } else {
                            // The adapter is rebuilt only when MainActivity holds a non-null
                            // gateway id that differs from the api client's current gateway; with
                            // equal ids the existing adapter is only notified.
                            if (((MainActivity) getActivity()).getCurrentGatewayId() != null && !((MainActivity) getActivity()).getCurrentGatewayId().equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                                //changed - we need to fill grid view!
                                fillGridView();
                            }

                            // Runs after a rebuild as well, so the freshly created adapter is
                            // notified too.
                            if (alertAdapter != null) {
                                alertAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else if (intent.getAction().equals("onAlertListReceived")) {
                    // A missing adapter or grid means the list arrived before the grid was ever
                    // filled, so it is built now instead of notified.
                    if (alertAdapter == null || alertGrid == null) {
                        fillGridView();
                    } else {
                        if (alertAdapter != null && alertGrid != null) {
                            alertAdapter.notifyDataSetChanged();
                        }
                    }

                    // Success and failure both end the busy indicators, so the user is not left
                    // with a spinner after a request finishes either way.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // Stops the spinner started by a pull on the swipe container, whose listener
                    // only issues requestAlertList.
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                } else if (intent.getAction().equals("onAlertListError")) {
                    // The error path does the same work as the success path: the grid shows
                    // whatever list the gateway currently holds.
                    if (alertAdapter == null || alertGrid == null) {
                        fillGridView();
                    } else {
                        if (alertAdapter != null && alertGrid != null) {
                            alertAdapter.notifyDataSetChanged();
                        }
                    }

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                } else if (intent.getAction().equals("onRetireAlertsReceived")) {
                    // Retired alerts only need a redraw; with no adapter yet nothing happens until
                    // the next fillGridView.
                    if (alertAdapter != null) {
                        alertAdapter.notifyDataSetChanged();
                    }
                } else if(intent.getAction().equals("onAlertReceived")) {
                    // A single new alert is likewise only a redraw of the existing adapter.
                    if (alertAdapter != null) {
                        alertAdapter.notifyDataSetChanged();
                    }
                } else if (intent.getAction().equals("onBackPressed")) {
                    // Every exception in back handling is caught and logged, so a bad state here
                    // never crashes the broadcast dispatch.
                    try {
                        if (getActivity() != null && getActivity() instanceof MainActivity && getActivity().getSupportFragmentManager() != null) {
                            CameraFragment cameraFragment = null;

                            // The camera fragment is found by the tag equal to its simple class
                            // name; anything else under that tag is treated as absent.
                            if (getActivity().getSupportFragmentManager().findFragmentByTag(CameraFragment.class.getSimpleName()) != null && getActivity().getSupportFragmentManager().findFragmentByTag(CameraFragment.class.getSimpleName()) instanceof CameraFragment) {
                                cameraFragment = (CameraFragment)getActivity().getSupportFragmentManager().findFragmentByTag(CameraFragment.class.getSimpleName());
                            } else {
                                Log.w("AlertsFragment", "BroadcastReceiver - onBackPressed - cameraFragment null or wrong class");
                            }

                            // Back handling goes ahead when no CameraFragment is registered under
                            // its class name, or when either isVisible() or getUserVisibleHint() on it returns false. Only
                            // when a CameraFragment exists and both return true does this receiver
                            // leave the back press alone.
                            if (cameraFragment == null || (!cameraFragment.isVisible() || !cameraFragment.getUserVisibleHint())) {
                                // Back presses act in order: an open record popup is closed first;
                                // otherwise anything further happens only while MainActivity's
                                // current page is the alert page.
                                if (recordPopup != null && recordPopup.isShowing()) {
                                    recordPopup.dismiss();
                                } else {
                                    if (((MainActivity) getActivity()).getCurrentPage() != null && ((MainActivity) getActivity()).getCurrentPage().equals(Constants.alertPage)) {
                                        // With no top fragment, back leaves the alert page; with
                                        // one, only phones pop it, and tablets do nothing here.
                                        if (!((MainActivity) getActivity()).hasFragment(((MainActivity) getActivity()).topFragmentTag)) {
                                            // Tablets always go to the dashboard. On phones an
                                            // open navigation drawer is closed first, so with the
                                            // drawer open the first back press closes it and the
                                            // second one switches to the dashboard.
                                            if (App.isTablet() || ((MainActivity) getActivity()).getNavigationDrawer() == null || (((MainActivity) getActivity()).getNavigationDrawer() != null && !((MainActivity) getActivity()).getNavigationDrawer().isDrawerOpen())) {
                                                ((MainActivity) getActivity()).setCurrentPage(Constants.dashboardPage);
                                                ((MainActivity) getActivity()).refreshCurrentPage();
                                            } else {
                                                ((MainActivity) getActivity()).getNavigationDrawer().closeDrawer();
                                            }
                                        } else {
                                            //if there was an topFragment and alertfragment -> pop just the top fragment
                                            if (PhoneCheck.isPhone()) {
                                                // Restores the grid or empty layout and hides the
                                                // snapshot container before the top fragment is
                                                // removed, undoing the snapshot state that
                                                // showSnapshot set.
                                                refreshContainerVisibility(false);
                                                ((MainActivity) getActivity()).popTopFragment();
                                            }
                                        }
                                    } else {
                                        Log.d("AlertsFragment", "BroadcastReceiver - onBackPressed - MainActivity not in Alert Mode");
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("AlertsFragment", "BroadcastReceiver - onBackPressed - error: " + ex.getMessage());
                    }
                } else if (intent.getAction().equals("onGetSnapshotsReceived")) {
                    // The receiver reads both extras; each defaults to an empty string when
                    // absent.
                    String videoUrl = "";

                    if (intent.hasExtra("videoUrl")) {
                        videoUrl = intent.getStringExtra("videoUrl");
                    }

                    String alertId = "";

                    if (intent.hasExtra("alertId")) {
                        alertId = intent.getStringExtra("alertId");
                    }

                    // The alert id becomes the "alert_id" argument of the new snapshot fragment;
                    // showSnapshot casts the host to MainActivity, so it expects that activity.
                    showSnapshot(alertId);
                } else {
                    if (progressDialog != null) {
                        // Reached only for an action that none of the branches above handles; it
                        // clears the dialog and shows a toast.
                        progressDialog.dismiss();
                    }
                    Toast.makeText(context, "NOT IMPLEMENTED !", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Shows the phone recording popup with a loading wheel and hides the web view until
     * recordWebView's onPageFinished reveals it. The popup is built once with full-screen size.
     * The URL must be non-null, since isEmpty is called on it; an empty URL still shows the popup
     * with the wheel but loads nothing.
     */
    private void showRecordPopup(View anchor, String urlString) {
        if (recordPopup == null) {
            recordPopup = new PopupWindow(
                    recordPopupView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );

            // A transparent web view lets the popup layout's own background show through while the
            // page draws.
            recordWebView.setBackgroundColor(Color.TRANSPARENT);
            recordPopup.setOutsideTouchable(true);
        }

        // The wheel goes into this container, and hideLoadingWheel later searches the whole popup
        // view for it by id.
        LinearLayout fragmentContainer = (LinearLayout) recordPopupView.findViewById(R.id.fragment_alerts_content_popup);

        // Hiding the view first keeps the previous page out of sight while the new one loads.
        if (recordWebView.getVisibility() == View.VISIBLE) {
            recordWebView.setVisibility(View.GONE);
        }

        if (fragmentContainer != null) {
            showLoadingWheel(fragmentContainer);
        }

        // When the popup is already showing, the URL is neither loaded nor the popup shown again;
        // only the wheel and hidden web view from above apply.
        if(!recordPopup.isShowing()) {
            if (!urlString.isEmpty()) {
                recordWebView.loadUrl(urlString);
            }

            recordWebView.setBackgroundColor(Color.TRANSPARENT);

            // Centred on the anchor's window with no offset; the full-size layout params make it
            // cover the screen.
            recordPopup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        }
    }

    //show a loading wheel in the given layout
    private void showLoadingWheel (LinearLayout content) {
        // Reuses a wheel found by its fixed id and creates one only the first time, so repeated
        // calls on the same layout never stack several progress bars.
        ProgressBar progressBar;

        if (content.findViewById(R.id.progressBar_loading_wheel) != null) {
            progressBar = (ProgressBar)content.findViewById(R.id.progressBar_loading_wheel);
        } else {
            progressBar = new ProgressBar(getActivity());
            progressBar.setId(R.id.progressBar_loading_wheel);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            // Centre gravity with weight 1 lets the wheel take the free space of the vertical
            // layout and sit in its middle.
            params.gravity = Gravity.CENTER;
            params.weight = 1.0f;

            progressBar.setLayoutParams(params);
            content.addView(progressBar);
        }

        progressBar.setVisibility(View.VISIBLE);
    }

    //hide the loading wheel inside the given view
    private void hideLoadingWheel (View rootView) {
        // Searches the whole subtree of the given view; if no wheel was ever added there, nothing
        // happens.
        if (rootView.findViewById(R.id.progressBar_loading_wheel) != null) {
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_loading_wheel);

            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new adapter over the current gateway's alert list and binds it to the grid, then
     * wires pull-to-refresh. The last step always runs, so container visibility is recomputed even
     * when the data is missing and nothing was built.
     */
    private void fillGridView() {
        if(Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getAlerts() != null) {
            // The grid is looked up again only when onCreateView has run, since rootView is null
            // before that.
            if (alertGrid == null && rootView != null) {
                alertGrid = (GridView)rootView.findViewById(R.id.gridView_alerts);
            }

            if (alertGrid != null) {
                // The application context is passed, so the adapter does not hold a reference to
                // the activity.
                alertAdapter = new AlertGridAdapter(
                        App.appContext,
                        R.layout.grid_alert,
                        Account.getApiClient().getCurrentGateway().getAlerts()
                );

                alertGrid.setAdapter(alertAdapter);

                if (refreshLayout != null) {
                    // A pull only sends requestAlertList; the spinner is stopped later by the
                    // receiver's onAlertListReceived or onAlertListError branch, not here.
                    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            //request the alert list again
                            if (Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null) {
                                Account.getApiClient().getCurrentGateway().requestAlertList();
                            }
                        }
                    });
                    // Sets four colours for the refresh spinner.
                    refreshLayout.setColorSchemeResources(
                            android.R.color.holo_blue_bright,
                            android.R.color.holo_green_light,
                            android.R.color.holo_orange_light,
                            android.R.color.holo_red_light
                    );
                }
            }
        } else {
            Log.w("AlertsFragment", "fillGridView - deviceManager or current gateway or alertlist is null");
        }

        // Resets to the list state, hiding the snapshot container whenever the gateway has alerts.
        refreshContainers();
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static AlertsFragment newInstance(int sectionNumber) {
        // Callers should use this factory so the section number reaches the fragment through its
        // arguments.
        AlertsFragment fragment = new AlertsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        // The section number is stored in the arguments bundle, where onAttach(Activity) and onCreate(Bundle)
        // read it back.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sends a get-snapshots command for one alert through the account session, asynchronously and
     * without a return value. It does nothing when the alert id, api client, current gateway or
     * gateway id is null, and the map is built but not sent when there is no session. The map
     * holds three keys: action, alertId and gatewayId.
     */
    public static void sendAlertAction(String alertId) {
        if (alertId != null && Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getGatewayId() != null) {
            HashMap<String, Object> parameterMap = new HashMap<>();
            parameterMap.put("action", Constants.getSnapshotsCommand);
            parameterMap.put("alertId", alertId);
            parameterMap.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());

            if (Account.getSession() != null) {
                // The reply, if any, is not handled here; the fragment's receiver reacts to
                // onGetSnapshotsReceived broadcasts separately.
                Account.getSession().sendObjectAsync(parameterMap);
            }
        }
    }

    /**
     * Opens a ChooseSnapshotsFragment for the given id. The host must be a MainActivity, since it
     * is cast without a check. On tablets the fragment goes into this fragment's snapshot
     * container; on phones it goes into the activity's settings container, which is shown first.
     * Each call adds a new instance, since add is used rather than replace.
     */
    private void showSnapshot(String videoUrl) {
        MainActivity activity = (MainActivity) getActivity();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        // Switches to snapshot state before the transaction, so on phones the grid is hidden and
        // the snapshot container is shown as soon as the fragment appears.
        refreshContainerVisibility(true);

        ChooseSnapshotsFragment snapshotFragment = new ChooseSnapshotsFragment();

        int containerId = R.id.fragment_alerts_content_snapshot_container;

        if (!App.isTablet()) {
            //on phones open it in the settings container
            containerId = R.id.settingsContainer;
            activity.showContainer(R.id.settingsContainer);
        }

        Bundle args = new Bundle();
        // The given value is stored under the "alert_id" argument key.
        args.putString("alert_id", videoUrl);
        snapshotFragment.setArguments(args);

        // Adding to the back stack under the class name lets a back press remove the snapshot
        // fragment again.
        fragmentManager.beginTransaction()
                .add(containerId, snapshotFragment, ChooseSnapshotsFragment.class.getSimpleName())
                .addToBackStack(ChooseSnapshotsFragment.class.getSimpleName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    /**
     * The empty public constructor lets the system recreate the fragment; arguments come from
     * newInstance.
     */
    public AlertsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are cached once here; the receiver and the public methods rely on these fields
        // being set when the fragment has a view.
        rootView = inflater.inflate(R.layout.fragment_alerts, container, false);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.fragment_alerts_content);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainerAlertsGrid);
        // The grid is searched inside the swipe container, so the layout must nest the grid there;
        // the swipe container itself must exist or this throws.
        alertGrid = (GridView) refreshLayout.findViewById(R.id.gridView_alerts);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.fragment_alerts_content_empty_layout);
        snapshotContainer = (FrameLayout)rootView.findViewById(R.id.fragment_alerts_content_snapshot_container);

        alertWebView = (WebView) rootView.findViewById(R.id.webView_alerts);

        // Only one of three setups runs: tablet web view, phone recording popup, or neither when
        // useWebAlerts is false.
        if (!PhoneCheck.isPhone() && useWebAlerts) {
            if (alertWebView != null) {
                // Stays hidden until a page finishes loading and the gateway has at least one
                // alert.
                alertWebView.setVisibility(View.GONE);
                WebSettings webSettings = alertWebView.getSettings();
                webSettings.setJavaScriptEnabled(true);

                // The view is drawn in software on API level 11 and above.
                if (Build.VERSION.SDK_INT >= 11) {
                    alertWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

                // Returning true consumes every long press, so the web view never acts on one.
                alertWebView.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        return true;
                    }
                });

                alertWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        //remove a loading wheel from the content layout
                        Log.i("AlertsFragment", "webView - onPageFinished");

                        // Removes the wheel shown below or by onWatchRecordingClicked, both of
                        // which put it in contentLayout.
                        hideLoadingWheel(contentLayout); //disable the progress bar

                        // With no alerts the web view stays hidden after loading, leaving the
                        // empty layout in place.
                        if (Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getAlerts() != null && Account.getApiClient().getCurrentGateway().getAlerts().size() > 0) {
                            alertWebView.setVisibility(View.VISIBLE);
                        }

                        super.onPageFinished(view, url);
                    }
                });

                alertWebView.setBackgroundColor(Color.TRANSPARENT);
            }

            // The wheel is shown at once, before any page has been requested.
            showLoadingWheel(contentLayout); //show the progressbar
        } else if (PhoneCheck.isPhone() && useWebAlerts) {
            //on phones we need the record viewing overlay first:
            recordPopupView = inflater.inflate(R.layout.alerts_record_popup, container, false);

            // The popup's layout is inflated here even though the popup window itself is created
            // later, in showRecordPopup.
            recordWebView = (WebView) recordPopupView.findViewById(R.id.webView_alerts_record);
            WebSettings webSettings = recordWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            recordWebView.setOnLongClickListener(new View.OnLongClickListener()
            {
                public boolean onLongClick(View v){
                    return true;
                }
            });
            // Hidden until onPageFinished makes it visible, matching the loading wheel shown by
            // showRecordPopup.
            recordWebView.setVisibility(View.GONE);
            recordWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    //remove a loading wheel from the popup
                    Log.i("AlertsFragment", "popupViewWebViewCam - onPageFinished");

                    // Looks for the wheel anywhere inside the popup layout, where showRecordPopup
                    // placed it.
                    hideLoadingWheel(recordPopupView); //disable the progress bar

                    recordWebView.setVisibility(View.VISIBLE);
                    super.onPageFinished(view, url);
                }
            });
            // The back button inside the popup dismisses it and then loads a blank page, so the
            // next opening does not start with the old recording page.
            Button actionRecordButton = (Button)recordPopupView.findViewById(R.id.btn_alert_record_back);
            actionRecordButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    recordPopup.dismiss();
                    recordWebView.loadUrl("about:blank");
                }
            });
        }

        //all the contact layouts
        contactPopupView = inflater.inflate(R.layout.call_alert_contact_popup_layout, container, false);

        // The click listener is attached only when the flag is true and the empty layout exists.
        if (sendOnEmptyClick && emptyLayout != null) {
            emptyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendAlertAction("bunny MQ");
                }
            });
        }

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 0 is the one checkCallPermission uses; the popup opens only when exactly
        // one result comes back granted, and a denial does nothing.
        switch (requestCode) {
            case 0: {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showCallContactPopup();
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // When the arguments carry a section number, the host is cast to MainActivity and told
        // which section is attached, so any other host type throws a ClassCastException here.
        super.onAttach(activity);

        if (getArguments() != null && getArguments().containsKey(ARG_SECTION_NUMBER)) {
            //at Fragment enter, tell the activity the current section which leads to a title change
            ((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        }

        try {
            // A host that does not implement the listener interface fails here with a message
            // naming the activity.
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The section number stays 0 when the arguments do not carry one.
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey(ARG_SECTION_NUMBER)) {
            sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
        }

        // Only this tracker sends a hit at creation; the other two just get their screen names
        // here and send later.
        alertsTracker = App.getTracker(App.TrackerType.APP_TRACKER);
        alertsTracker.setScreenName("alerts");
        alertsTracker.send(new HitBuilders.ScreenViewBuilder().build());

        recordingTracker = App.getTracker(App.TrackerType.APP_TRACKER);
        recordingTracker.setScreenName("alerts_recording");

        callTracker = App.getTracker(App.TrackerType.APP_TRACKER);
        callTracker.setScreenName("alerts_call");

        // Takes part in the host's options menu callbacks.
        setHasOptionsMenu(true);
    }

    /**
     * Chooses what is visible from the current gateway's alert count. On phones the swipe
     * container is toggled; on tablets the web view is toggled instead. Example with 0 alerts: the
     * list is hidden, the empty layout is shown, and the snapshot container is hidden unless
     * inSnapshotState. Example with 3 alerts and inSnapshotState true: the list is hidden, the
     * empty layout is hidden, and the snapshot container is shown. When the api client, gateway or
     * list is null, nothing changes and only a diagnostic is logged.
     */
    public void refreshContainerVisibility(boolean inSnapshotState) {
        boolean gateWayAlertsMissing = (Account.getApiClient() == null || Account.getApiClient().getCurrentGateway() == null || Account.getApiClient().getCurrentGateway().getAlerts() == null);

        if (!gateWayAlertsMissing && Account.getApiClient().getCurrentGateway().getAlerts().size() == 0) {
            //show the empty field
            if (PhoneCheck.isPhone()) {
                if (refreshLayout != null) {
                    refreshLayout.setVisibility(View.GONE);
                }
            } else {
                if (alertWebView != null) {
                    alertWebView.setVisibility(View.GONE);
                }
            }

            if (emptyLayout != null) {
                emptyLayout.setVisibility(View.VISIBLE);
            }

            // In snapshot state the snapshot container keeps its current visibility even when the
            // list is empty.
            if (snapshotContainer != null && !inSnapshotState) {
                snapshotContainer.setVisibility(View.GONE);
            }
        } else if (!gateWayAlertsMissing && Account.getApiClient().getCurrentGateway().getAlerts().size() > 0) {
            //show really the list or the snapshot
            if (PhoneCheck.isPhone()) {
                if (refreshLayout != null) {
                    refreshLayout.setVisibility(inSnapshotState ? View.GONE : View.VISIBLE);
                }
            } else {
                if (alertWebView != null) {
                    alertWebView.setVisibility(inSnapshotState ? View.GONE : View.VISIBLE);
                }
            }

            if (emptyLayout != null) {
                emptyLayout.setVisibility(View.GONE);
            }

            if (snapshotContainer != null) {
                snapshotContainer.setVisibility(inSnapshotState ? View.VISIBLE : View.GONE);
            }
        } else {
            // The message records which views are null and how far the api client, gateway and
            // alert list chain resolves.
            Log.w(
                    "AlertsFragment",
                    "refreshContainerVisibility - this.webView == null: " +
                            String.valueOf(alertWebView == null) +
                            " - this.linearLayoutEmptyScreen == null: " +
                            String.valueOf(emptyLayout == null) +
                            " - this.gridView == null: " +
                            String.valueOf(alertGrid == null) +
                            ((Account.getApiClient() != null)
                                    ? (
                                    (Account.getApiClient().getCurrentGateway() != null)
                                            ? (
                                            (Account.getApiClient().getCurrentGateway().getAlerts() != null)
                                                    ? "Account.getDeviceManager().getCurrentGateway().getAlertList() is not null"
                                                    : "Account.getDeviceManager().getCurrentGateway().getAlertList() is null"
                                    )
                                            : "Account.getDeviceManager().getCurrentGateway() is null"
                            )
                                    : "Account.getDeviceManager() is null"
                            )
            );
        }
    }

    /**
     * Opens the call-contact popup for the given anchor. The device must have telephony, and the
     * gateway must have at least one alert contact and at least one valid phone contact; otherwise
     * an error popup is shown at the anchor instead.
     */
    public void showNotificationPopup(final View anchor) {
        callTracker.send(new HitBuilders.ScreenViewBuilder().build());

        if (App.hasTelephony()) {
            if (Account.getApiClient().getCurrentGateway().getAlertContacts() != null && Account.getApiClient().getCurrentGateway().getAlertContacts().size() > 0 && Account.getApiClient().getCurrentGateway().countValidPhoneContacts() > 0) {
                //check if the popup exist
                if (contactPopup == null) {
                    //then init
                    contactPopup = new PopupWindow(
                            contactPopupView,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );

                    BitmapDrawable background = new BitmapDrawable(getResources(), "");
                    contactPopup.setBackgroundDrawable(background);

                    // A touch outside the popup is passed to it; the popup is also made focusable
                    // after the rows are filled.
                    contactPopup.setOutsideTouchable(true);

                    //placeholder contact 1
                    final View alertContact1Layout = contactPopupView.findViewById(R.id.layout_placeholder_alert_contact_1);
                    // The five rows share one child layout, so the same child ids are looked up
                    // inside each row's placeholder.
                    TextView alertContactName1Label = (TextView) alertContact1Layout.findViewById(R.id.textView_alert_contact_name);
                    TextView alertContactPhoneNumber1Label = (TextView) alertContact1Layout.findViewById(R.id.textView_alert_contact_number);

                    Button alertContactCall1Button = (Button) alertContact1Layout.findViewById(R.id.btn_call_alert_contact);

                    //placeholder contact 2
                    final View alertContact2Layout = contactPopupView.findViewById(R.id.layout_placeholder_alert_contact_2);
                    TextView alertContactName2Label = (TextView) alertContact2Layout.findViewById(R.id.textView_alert_contact_name);
                    TextView alertContactPhoneNumber2Label = (TextView) alertContact2Layout.findViewById(R.id.textView_alert_contact_number);

                    Button alertContactCall2Button = (Button) alertContact2Layout.findViewById(R.id.btn_call_alert_contact);

                    //placeholder contact 3
                    final View alertContact3Layout = contactPopupView.findViewById(R.id.layout_placeholder_alert_contact_3);
                    TextView alertContactName3Label = (TextView) alertContact3Layout.findViewById(R.id.textView_alert_contact_name);
                    TextView alertContactPhoneNumber3Label = (TextView) alertContact3Layout.findViewById(R.id.textView_alert_contact_number);

                    Button alertContactCall3Button = (Button) alertContact3Layout.findViewById(R.id.btn_call_alert_contact);

                    //placeholder contact 4
                    final View alertContact4Layout = contactPopupView.findViewById(R.id.layout_placeholder_alert_contact_4);
                    TextView alertContactName4Label = (TextView) alertContact4Layout.findViewById(R.id.textView_alert_contact_name);
                    TextView alertContactPhoneNumber4Label = (TextView) alertContact4Layout.findViewById(R.id.textView_alert_contact_number);

                    Button alertContactCall4Button = (Button) alertContact4Layout.findViewById(R.id.btn_call_alert_contact);

                    //placeholder contact 5
                    final View alertContact5Layout = contactPopupView.findViewById(R.id.layout_placeholder_alert_contact_5);
                    TextView alertContactName5Label = (TextView) alertContact5Layout.findViewById(R.id.textView_alert_contact_name);
                    TextView alertContactPhoneNumber5Label = (TextView) alertContact5Layout.findViewById(R.id.textView_alert_contact_number);

                    Button alertContactCall5Button = (Button) alertContact5Layout.findViewById(R.id.btn_call_alert_contact);

                    if (Account.getApiClient().getCurrentGateway().getAlertContacts().size() > 0)
                    {
                        final Contact firstContact = Account.getApiClient().getCurrentGateway().getAlertContacts().get(0);

                        // A row is shown only when name, phone number and country code are all
                        // non-null and non-empty; for example, a contact with a name and number
                        // but an empty country code is hidden.
                        if (firstContact.getName() == null || firstContact.getName().isEmpty() ||
                                firstContact.getPhoneNumber() == null || firstContact.getPhoneNumber().isEmpty() ||
                                firstContact.getCountryCode() == null || firstContact.getCountryCode().isEmpty()) {
                            alertContact1Layout.setVisibility(View.GONE);
                        } else {
                            alertContact1Layout.setVisibility(View.VISIBLE);

                            if (firstContact.getName() != null) {
                                alertContactName1Label.setText(firstContact.getName());
                            }

                            if (firstContact.getPhoneNumber() != null && !firstContact.getPhoneNumber().isEmpty() && firstContact.getCountryCode() != null && !firstContact.getCountryCode().isEmpty()) {
                                // The country code and number are joined with no separator: code
                                // "+34" and number "600000000" display as "+34600000000", and the
                                // same string follows "tel:" in the call URI.
                                alertContactPhoneNumber1Label.setText(String.format("%s%s", firstContact.getCountryCode(), firstContact.getPhoneNumber()));
                                // Telephony is checked again at click time. ACTION_CALL dials
                                // directly and needs the CALL_PHONE permission that
                                // checkCallPermission requests. The call starts only if some
                                // activity resolves the intent; otherwise the click does nothing.
                                alertContactCall1Button.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        if (App.hasTelephony()) {
                                            String uri = "tel:" + firstContact.getCountryCode() + firstContact.getPhoneNumber();

                                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));

                                            if (App.appContext.getPackageManager() != null && intent.resolveActivity(App.appContext.getPackageManager()) != null) {
                                                startActivity(intent);
                                            }
                                        } else {
                                            App.showErrorPopup(
                                                    getResources().getString(R.string.error_message_call_not_possible_title),
                                                    getResources().getString(R.string.error_message_call_not_possible_message),
                                                    anchor
                                            );
                                        }
                                    }
                                });
                            }
                        }

                        // The second to fifth rows take the contact at index 1 to 4 when the list
                        // is long enough, and are hidden otherwise; contacts past the fifth are
                        // never shown.
                        final Contact secondContact = Account.getApiClient().getCurrentGateway().getAlertContacts().size() > 1 ? Account.getApiClient().getCurrentGateway().getAlertContacts().get(1) : null;

                        if (secondContact == null || secondContact.getName() == null || secondContact.getName().isEmpty() ||
                                secondContact.getPhoneNumber() == null || secondContact.getPhoneNumber().isEmpty() ||
                                secondContact.getCountryCode() == null || secondContact.getCountryCode().isEmpty()) {
                            alertContact2Layout.setVisibility(View.GONE);
                        } else {
                            alertContact2Layout.setVisibility(View.VISIBLE);

                            if (secondContact.getName() != null) {
                                alertContactName2Label.setText(secondContact.getName());
                            }

                            if (secondContact.getPhoneNumber() != null && !secondContact.getPhoneNumber().isEmpty() && secondContact.getCountryCode() != null && !secondContact.getCountryCode().isEmpty()) {
                                // The second row follows the same rules as the first: the joined
                                // number is displayed and the button starts a direct call.
                                alertContactPhoneNumber2Label.setText(String.format("%s%s", secondContact.getCountryCode(), secondContact.getPhoneNumber()));
                                alertContactCall2Button.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        if (App.hasTelephony()) {
                                            String uri = "tel:" + secondContact.getCountryCode() + secondContact.getPhoneNumber();

                                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));

                                            if (App.appContext.getPackageManager() != null && intent.resolveActivity(App.appContext.getPackageManager()) != null) {
                                                startActivity(intent);
                                            }
                                        } else {
                                            App.showErrorPopup(
                                                    getResources().getString(R.string.error_message_call_not_possible_title),
                                                    getResources().getString(R.string.error_message_call_not_possible_message),
                                                    anchor
                                            );
                                        }
                                    }
                                });
                            }
                        }

                        // Third row, index 2; hidden when the list has fewer than three entries or
                        // the contact lacks any field.
                        final Contact thirdContact = Account.getApiClient().getCurrentGateway().getAlertContacts().size() > 2 ? Account.getApiClient().getCurrentGateway().getAlertContacts().get(2) : null;

                        if (thirdContact == null || thirdContact.getName() == null || thirdContact.getName().isEmpty() ||
                                thirdContact.getPhoneNumber() == null || thirdContact.getPhoneNumber().isEmpty() ||
                                thirdContact.getCountryCode() == null || thirdContact.getCountryCode().isEmpty()) {
                            alertContact3Layout.setVisibility(View.GONE);
                        } else {
                            alertContact3Layout.setVisibility(View.VISIBLE);

                            if (thirdContact.getName() != null) {
                                alertContactName3Label.setText(thirdContact.getName());
                            }

                            if (thirdContact.getPhoneNumber() != null && !thirdContact.getPhoneNumber().isEmpty() && thirdContact.getCountryCode() != null && !thirdContact.getCountryCode().isEmpty()) {
                                alertContactPhoneNumber3Label.setText(String.format("%s%s", thirdContact.getCountryCode(), thirdContact.getPhoneNumber()));
                                alertContactCall3Button.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        if (App.hasTelephony()) {
                                            String uri = "tel:" + thirdContact.getCountryCode() + thirdContact.getPhoneNumber();

                                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));

                                            if (App.appContext.getPackageManager() != null && intent.resolveActivity(App.appContext.getPackageManager()) != null) {
                                                startActivity(intent);
                                            }
                                        } else {
                                            App.showErrorPopup(
                                                    getResources().getString(R.string.error_message_call_not_possible_title),
                                                    getResources().getString(R.string.error_message_call_not_possible_message),
                                                    anchor
                                            );
                                        }
                                    }
                                });
                            }
                        }

                        // Fourth row, index 3; same visibility and call rules as the others.
                        final Contact fourthContact = Account.getApiClient().getCurrentGateway().getAlertContacts().size() > 3 ? Account.getApiClient().getCurrentGateway().getAlertContacts().get(3) : null;

                        if (fourthContact == null || fourthContact.getName() == null || fourthContact.getName().isEmpty() ||
                                fourthContact.getPhoneNumber() == null || fourthContact.getPhoneNumber().isEmpty() ||
                                fourthContact.getCountryCode() == null || fourthContact.getCountryCode().isEmpty()) {
                            alertContact4Layout.setVisibility(View.GONE);
                        } else {
                            alertContact4Layout.setVisibility(View.VISIBLE);

                            if (fourthContact.getName() != null) {
                                alertContactName4Label.setText(fourthContact.getName());
                            }

                            if (fourthContact.getPhoneNumber() != null && !fourthContact.getPhoneNumber().isEmpty() && fourthContact.getCountryCode() != null && !fourthContact.getCountryCode().isEmpty()) {
                                alertContactPhoneNumber4Label.setText(String.format("%s%s", fourthContact.getCountryCode(), fourthContact.getPhoneNumber()));
                                alertContactCall4Button.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        if (App.hasTelephony()) {
                                            String uri = "tel:" + fourthContact.getCountryCode() + fourthContact.getPhoneNumber();

                                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));

                                            if (App.appContext.getPackageManager() != null && intent.resolveActivity(App.appContext.getPackageManager()) != null) {
                                                startActivity(intent);
                                            }
                                        } else {
                                            App.showErrorPopup(
                                                    getResources().getString(R.string.error_message_call_not_possible_title),
                                                    getResources().getString(R.string.error_message_call_not_possible_message),
                                                    anchor
                                            );
                                        }
                                    }
                                });
                            }
                        }

                        // Fifth and last row, index 4; the popup has no room for more contacts.
                        final Contact fifthContact = Account.getApiClient().getCurrentGateway().getAlertContacts().size() > 4 ? Account.getApiClient().getCurrentGateway().getAlertContacts().get(4) : null;

                        if (fifthContact == null || fifthContact.getName() == null || fifthContact.getName().isEmpty() ||
                                fifthContact.getPhoneNumber() == null || fifthContact.getPhoneNumber().isEmpty() ||
                                fifthContact.getCountryCode() == null || fifthContact.getCountryCode().isEmpty()) {
                            alertContact5Layout.setVisibility(View.GONE);
                        } else {
                            alertContact5Layout.setVisibility(View.VISIBLE);

                            if (fifthContact.getName() != null) {
                                alertContactName5Label.setText(fifthContact.getName());
                            }

                            if (fifthContact.getPhoneNumber() != null && !fifthContact.getPhoneNumber().isEmpty() && fifthContact.getCountryCode() != null && !fifthContact.getCountryCode().isEmpty()) {
                                alertContactPhoneNumber5Label.setText(String.format("%s%s", fifthContact.getCountryCode(), fifthContact.getPhoneNumber()));
                                alertContactCall5Button.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        if (App.hasTelephony()) {
                                            String uri = "tel:" + fifthContact.getCountryCode() + fifthContact.getPhoneNumber();

                                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));

                                            if (App.appContext.getPackageManager() != null && intent.resolveActivity(App.appContext.getPackageManager()) != null) {
                                                startActivity(intent);
                                            }
                                        } else {
                                            App.showErrorPopup(
                                                    getResources().getString(R.string.error_message_call_not_possible_title),
                                                    getResources().getString(R.string.error_message_call_not_possible_message),
                                                    anchor
                                            );
                                        }
                                    }
                                });
                            }
                        }

                    } else {
                        Log.wtf("AlertsFragment", "showNotificationPopup - App.account.getDeviceManager().getCurrentGateway().getAlertContacts().size() < = 0 - should not be possible");
                    }

                    //make the popup focusable
                    contactPopup.setFocusable(true);
                }

                // Displaying the popup at the specified location
                if (!contactPopup.isShowing()) {
                    // When the popup is already showing, a repeated call only sends the tracker
                    // hit and shows nothing new.
                    Log.d("AlertsFragment", "showNotificationPopup - SHOW!: is btnFooterAlert null" + (anchor == null));
                    // Centred on the anchor's window with no offset; the full-size layout params
                    // make the popup cover the screen.
                    contactPopup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
                }
            } else //show error that contacts missing
            {
                // Shown when the contact list is null or empty, or no contact has a valid phone
                // number.
                App.showErrorPopup(
                        getResources().getString(R.string.error_message_alert_contacts_missing_title),
                        getResources().getString(R.string.error_message_alert_contacts_missing_message),
                        anchor
                );
            }
        } else {
            // Shown when the device reports no telephony, before any contact data is read.
            App.showErrorPopup(
                    getResources().getString(R.string.error_message_call_not_possible_title),
                    getResources().getString(R.string.error_message_call_not_possible_message),
                    anchor
            );
        }
    }

    /**
     * Returns true below Android M or when CALL_PHONE is already granted. Otherwise it starts a
     * permission request with code 0 and returns false, and the answer arrives later in
     * onRequestPermissionsResult, which opens the popup if granted.
     */
    public boolean checkCallPermission() {
        boolean allGranted = true;
        final String[] permissions = new String[]{Manifest.permission.CALL_PHONE};

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(App.appContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                allGranted = false;

                // Both outcomes of the rationale check issue the same request.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                    requestPermissions(permissions, 0);
                } else {
                    requestPermissions(permissions, 0);
                }
            }
        }

        return allGranted;
    }

    //button handler for call button
    public void showCallContactPopup() {
        // contactPopupView is set in every onCreateView, so rootView is used only if that
        // inflation did not happen.
        if(contactPopupView != null) {
            showNotificationPopup(contactPopupView);
        } else if(rootView != null) {
            showNotificationPopup(rootView);
        } else {
            Log.w("AlertsFragment", "showCallContactPopup - not called - view is null");
        }
    }

    public void onWatchRecordingClicked(String alertId) {
        recordingTracker.send(new HitBuilders.ScreenViewBuilder().build());
        if (alertId != null) {
            if (useWebAlerts) {
                String serverHost = App.getServerHost();

                // An empty server host stops the web path silently; no URL is loaded and no wheel
                // is shown.
                if (!serverHost.isEmpty()) {
                    //generate the url for the alerts
                    if (PhoneCheck.isPhone()) {
                        showRecordPopup(rootView, "https://" + serverHost + "/alert/?aId=" + alertId);
                    } else {
                        if (alertWebView != null) {
                            // The web view is hidden before loading so its onPageFinished handler
                            // can reveal it together with removing the wheel.
                            alertWebView.setVisibility(View.GONE);
                            alertWebView.loadUrl("https://" + serverHost + "/alert/?aId=" + alertId);
                        }
                        //show the progressbar
                        showLoadingWheel(contentLayout);
                    }
                }
            } else {
                // This path has no loading indicator; anything shown afterwards depends on the
                // broadcasts the receiver handles.
                sendAlertAction(alertId);
            }
        } else {
            Log.w("AlertsFragment", "onWatchRecordingClicked - alertId is null");
        }
    }

    /**
     * Called at the end of every fillGridView; it always leaves snapshot state.
     */
    public void refreshContainers() {
        //fill in the normal list by the grid view
        refreshContainerVisibility(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Enables the up arrow only when hosted by a MainActivity that has a support action bar.
        if (getActivity() instanceof MainActivity && ((MainActivity)getActivity()).getSupportActionBar() != null) {
            ((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared so the fragment holds no reference to the detached activity.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // One receiver gets seven single-action filters; LocalBroadcastManager delivers only
        // broadcasts sent inside this app process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                alertReceiver, new IntentFilter("onCurrentGatewayChanged")
        );
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                alertReceiver, new IntentFilter("onAlertListReceived")
        );
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                alertReceiver, new IntentFilter("onAlertListError")
        );
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                alertReceiver, new IntentFilter("onRetireAlertsReceived")
        );
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                alertReceiver, new IntentFilter("onAlertReceived")
        );
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                alertReceiver, new IntentFilter("onBackPressed")
        );
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                alertReceiver, new IntentFilter("onGetSnapshotsReceived")
        );

        // This check only clears a leftover dialog and logs; no alert list request is issued here.
        if (Account.getSession() == null || Account.getSession().getWaiting()
                || Account.getApiClient() == null || Account.getApiClient().getCurrentGateway() == null) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Log.w("AlertsFragment", "onResume - alertlist not requested because wsom null or currentGateway null or is already requesting devices");
        }

        //--fill in the normal list by the grid view
        if (alertAdapter == null || alertGrid == null) {
            // The grid is built on resume only if no adapter or grid exists yet; otherwise
            // broadcasts keep the existing adapter current.
            fillGridView();
        }

        if (!PhoneCheck.isPhone() && alertWebView != null && showHelpPage) {
            // The help page URL joins the docs base URL with a string resource; it is reloaded on
            // every resume on tablets.
            alertWebView.loadUrl(App.getDocsUrl() + getResources().getString(R.string.alertsHelpResource));
            alertWebView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onPause() {
        //remove the web alert page while the fragment is not shown
        if (!PhoneCheck.isPhone() && useWebAlerts) {
            if (alertWebView != null) {
                // Loading a blank page drops the alert web content while the fragment is not
                // shown.
                alertWebView.loadUrl("about:blank");
            }
        }

        // Setting the field to null after dismissing prevents a later dismiss on a dialog from an
        // earlier resume.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onPause();
        // Unregisters the receiver registered in onResume(), so no broadcasts reach this fragment while
        // it is not in front.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(alertReceiver);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }
}
