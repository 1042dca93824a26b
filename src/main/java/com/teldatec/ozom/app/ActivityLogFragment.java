/*
 * Shows the current gateway's event log in a grid inside a pull-to-refresh container, and swaps in
 * an empty-state layout when the list has no events. onCreateView caches the views. fillGridView
 * builds the adapter from Account.getApiClient().getCurrentGateway().getEvents() and wires
 * pull-to-refresh to requestEventList(). While the fragment is resumed, one local broadcast
 * receiver reacts to gateway changes, event log replies, single events and back presses, either
 * rebuilding the grid or telling the adapter its data changed. The receiver is registered in
 * onResume() and removed in onPause(), so broadcasts reach the fragment only while it is resumed.
 */
package com.teldatec.ozom.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teldatec.ozom.helpers.adapters.EventGridAdapter;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Constants;

/**
 * A simple {@link android.support.v4.a.i} subclass.
 * Activities that contain this fragment must implement the
 * {@link ActivityLogFragment.OnFragmentInteractionListener} interface.
 * Use the {@link ActivityLogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ActivityLogFragment extends Fragment {

    /**
     * Taken from the "section_number" argument in onCreate(Bundle). It stays 0 when that entry is absent.
     */
    private int sectionNumber;

    /**
     * Set from the attaching activity and cleared in onDetach(). The interface declares no methods, so
     * the reference is only held.
     */
    private ActivityLogFragment.OnFragmentInteractionListener listener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param sectionNumberParam the fragments position
     * @return A new instance of ActivityLogFragment.
     */
    public static ActivityLogFragment newInstance(int sectionNumberParam) {
        // The "section_number" key written here must match the key read back in onAttach(Activity) and
        // onCreate(Bundle).
        ActivityLogFragment fragment = new ActivityLogFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumberParam);
        // The framework keeps the arguments set here and hands them back when it recreates the
        // fragment, which is why the section number travels in the bundle rather than through a
        // constructor.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(com.teldatec.ozom.app.R.layout.fragment_activity_log, container, false);

        // The grid is looked up inside the swipe container, so it must be a descendant of
        // swipeContainerEventGrid in the layout. fillGridView() and refreshContainerVisibility()
        // check these cached views for null before using them.
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainerEventGrid);
        gridView = (GridView) swipeContainer.findViewById(R.id.gridView_activity_log);

        emptyLayout = (LinearLayout) rootView.findViewById(R.id.fragment_activity_log_content_empty_layout);

        // inflate was called with attachToRoot false, so the returned view is not yet in the
        // container and the framework adds it itself.
        return rootView;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so any state must
     * come from the arguments set in newInstance, not from constructor parameters.
     */
    public ActivityLogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast assumes the host is MainActivity. The section number is reported to it only
        // when the argument is present.
        if (activity != null && getArguments() != null && getArguments().containsKey("section_number")) {
            ((MainActivity) activity).onSectionAttached(getArguments().getInt("section_number"));
        }
        try {
            // Failing at attach time surfaces a wrong host early, with the host's name in the
            // message instead of a bare cast error.
            listener = (ActivityLogFragment.OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("section_number")) {
            sectionNumber = getArguments().getInt("section_number");
        }
        // Each onCreate sends one screen-view hit named activity_log to the app tracker, so a
        // recreated fragment counts as another view.
        Tracker t = App.getTracker(App.TrackerType.APP_TRACKER);
        t.setScreenName("activity_log");
        t.send(new HitBuilders.ScreenViewBuilder().build());
        // Declares that this fragment takes part in the options menu.
        setHasOptionsMenu(true);
    }

    /**
     * Rebuilds the adapter from the current gateway's event list when the API client, gateway and
     * list all exist; otherwise it only logs. Either way it ends with
     * refreshContainerVisibility(), so the grid/empty toggle is re-evaluated on every call.
     */
    public void fillGridView() {
        if (Account.getApiClient() == null || Account.getApiClient().getCurrentGateway() == null || Account.getApiClient().getCurrentGateway().getEvents() == null) {
            Log.w("ActivityLogFragment", "fillGridView - deviceManager or current gateway or eventlist is null");
        } else {
            // Falls back to looking the grid up directly in rootView when the cached field is
            // null.
            if (gridView == null) {
                gridView = (GridView) rootView.findViewById(R.id.gridView_activity_log);
            }
            // A new adapter is built on every call, over the list object the gateway returns.
            // Later notifyDataSetChanged() calls pick up only changes made to that same list.
            if (gridView != null) {
                // create the adapter for the event list
                adapter = new EventGridAdapter(App.appContext, R.layout.grid_event,
                        Account.getApiClient().getCurrentGateway().getEvents());
                // setting grid view adapter
                gridView.setAdapter(adapter);
                if (swipeContainer != null) {
                    // Pulling down asks the current gateway for a fresh event list. The spinner
                    // keeps running until the receiver's onEventLogReceived or onEventLogError
                    // branch calls setRefreshing(false).
                    swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            if (Account.getApiClient() != null &&
                                    Account.getApiClient().getCurrentGateway() != null) {
                                Account.getApiClient().getCurrentGateway().requestEventList();
                            }
                        }
                    });
                    swipeContainer.setColorSchemeResources(
                            android.R.color.holo_blue_bright,
                            android.R.color.holo_green_light,
                            android.R.color.holo_orange_light,
                            android.R.color.holo_red_light);
                }
            } else {
                Log.w("ActivityLogFragment", "fillGridView - this.gridView == null");
            }
        }
        refreshContainerVisibility();
    }

    /**
     * Shows exactly one of the swipe container and the empty layout, based on the event count.
     * With 0 events the grid container is GONE and the empty layout VISIBLE; with 3 events it is
     * the reverse. If a view, the API client, the gateway or its list is null, neither visibility
     * changes and only a warning is logged.
     */
    public void refreshContainerVisibility() {
        if (emptyLayout != null && swipeContainer != null &&
                Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null
                && Account.getApiClient().getCurrentGateway().getEvents() != null) {
            if (Account.getApiClient().getCurrentGateway().getEvents().size() == 0) {
                swipeContainer.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            } else if (Account.getApiClient().getCurrentGateway().getEvents().size() > 0) {
                swipeContainer.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            }
        } else {
            Log.w("ActivityLogFragment", "refreshContainerVisibility - failed, sth is null");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("ActivityLogFragment", "onActivityCreated");

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity so the detached fragment does not keep holding it.
        listener = null;
    }

    private View rootView;
    private ProgressDialog progressDialog;
    /**
     * Stays null until fillGridView() builds it. onResume() and the receiver treat a null adapter
     * or grid as the signal to rebuild rather than just notify.
     */
    private EventGridAdapter adapter;
    private GridView gridView;
    private SwipeRefreshLayout swipeContainer;
    private LinearLayout emptyLayout;

    // registers the receiver for the event log broadcasts and fills the grid if needed
    @Override
    public void onResume() {
        super.onResume();
        // All five actions share one receiver and are unregistered together in onPause().
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("onCurrentGatewayChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("onEventLogReceived"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("onEventLogError"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("onEventReceived"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("onBackPressed"));
        // When there is no session or the session is waiting, any progress dialog that is showing
        // is dismissed and nothing is requested here.
        if (Account.getSession() == null || Account.getSession().getWaiting()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Log.d("ActivityLogFragment", "onResume - events not requested because is already requesting devices");
        }
        // The grid is filled only when the adapter or grid is still missing. Later resumes, with
        // both present, rely on broadcasts to keep it current.
        if (adapter == null || gridView == null) {
            fillGridView();
        }
    }

    // dismisses the progress dialog and unregisters the receiver
    @Override
    public void onPause() {
        // Dismissed and cleared, so a later onResume() starts with no dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onPause();
        // One unregisterReceiver call removes this receiver from every filter it was registered
        // with.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    /**
     * Dispatches on the intent's action string, so each name compared below must match an action
     * registered in onResume().
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String gatewayId = "";
            // gatewayId is read from the broadcast only when that extra is present.
            if (intent.hasExtra("gatewayId")) {
                gatewayId = intent.getStringExtra("gatewayId");
            }

            if (intent == null) return;
            String logMessage = "";
            logMessage = "intentAction: " + intent.getAction();
            logMessage += intent.hasExtra("message") ? "; message: " + intent.getStringExtra("message") : "";
            logMessage += gatewayId != null ? "; gatewayId: " + gatewayId : "";

            if (intent.getAction().equals("onCurrentGatewayChanged")) {
                // A mismatch between the broadcast's gateway id and the API client's current
                // gateway id is only logged. It does not stop the handling below.
                if (gatewayId == null ||
                        (gatewayId != null && (Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getGatewayId()
 != null && !gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId()
)))) {
                    Log.w("ActivityLogFragment", "BroadcastReceiver - " + intent.getAction() + " - gatewayId: " + (gatewayId == null ? "null " : gatewayId) + " is not equal to currentGatewayId: " + Account.getApiClient().getCurrentGateway().getGatewayId()
);
                }

                // If the current gateway's device list is empty, the code only logs that devices
                // still need requesting and leaves the grid as it is. Otherwise the grid is
                // rebuilt when MainActivity's current gateway id differs from the API client's,
                // and an existing adapter is then notified.
                if (Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getDevices() != null && Account.getApiClient().getCurrentGateway().getDevices().size() == 0) {
                    Log.d("ActivityLogFragment", "BroadcastReceiver - onCurrentGatewayChanged - Need to request devices!");
                } else {
                    if (getActivity() != null && ((MainActivity) getActivity()).getCurrentGatewayId() != null && Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getGatewayId()
 != null && !((MainActivity) getActivity()).getCurrentGatewayId().equals(Account.getApiClient().getCurrentGateway().getGatewayId()
)) {
                        fillGridView();
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (intent.getAction().equals("onEventLogReceived")) {
                // A received event log rebuilds the grid if it was never built, and otherwise
                // refreshes the existing adapter. It then clears both the progress dialog and the
                // pull-to-refresh spinner.
                if (adapter == null || gridView == null) {
                    fillGridView();
                } else {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (swipeContainer != null) {
                    swipeContainer.setRefreshing(false);
                }
            } else if (intent.getAction().equals("onEventLogError")) {
                // An event log error takes the same path as a success, so the grid keeps showing
                // whatever list the gateway currently holds and the spinner stops.
                if (adapter == null || gridView == null) {
                    fillGridView();
                } else {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (swipeContainer != null) {
                    swipeContainer.setRefreshing(false);
                }
            } else if (intent.getAction().equals("onEventReceived")) {
                // A single new event only notifies an existing adapter. Nothing is rebuilt if the
                // grid was never filled.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (intent.getAction().equals("onBackPressed")) {
                // Back is handled only while MainActivity's current page is the activity log page.
                // Alert mode takes precedence. Otherwise, on a non-tablet with the drawer open,
                // back closes the drawer; in the remaining cases it switches to the dashboard page
                // and refreshes it.
                if (getActivity() != null && getActivity() instanceof MainActivity && ((MainActivity) getActivity()).getCurrentPage() != null && ((MainActivity) getActivity()).getCurrentPage().equals(Constants.activityLogPage)) {
                    if (((MainActivity) getActivity()).isInAlertMode(((MainActivity) getActivity()).alertState)) {
                        // in alert mode
                        ((MainActivity) getActivity()).onBackPressedInAlertMode();
                    } else {
                        if (!App.isTablet() && ((MainActivity) getActivity()).getNavigationDrawer() != null && ((MainActivity) getActivity()).getNavigationDrawer().isDrawerOpen()) {
                            ((MainActivity) getActivity()).getNavigationDrawer().closeDrawer();
                        } else {
                            ((MainActivity) getActivity()).setCurrentPage(Constants.dashboardPage);
                            ((MainActivity) getActivity()).refreshCurrentPage();
                        }
                    }
                } else {
                    Log.d("ActivityLogFragment", "BroadcastReceiver - onBackPressed - MainActivity not in Alert Mode");
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Toast.makeText(context, "NOT IMPLEMENTED !", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }

}
