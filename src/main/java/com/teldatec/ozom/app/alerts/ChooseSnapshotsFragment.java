/*
 * Shows the entries of one alert as a grid of snapshots in a dialog, and switches between a
 * progress spinner and the list depending on whether any entries exist. onCreate reads the alert
 * id from the arguments and logs a screen view. onCreateView then inflates the layout, styles the
 * dialog and calls initRecyclerView, which builds the adapter from the current gateway's alert
 * only when the whole chain of lookups is non-null. Pull-to-refresh asks
 * AlertsFragment.sendAlertAction for the alert again, and the answer arrives as a local broadcast
 * handled by snapshotsReceiver, which refreshes or creates the adapter and stops the refresh
 * indicator. The receiver listens only between onResume and onPause, so answers broadcast while
 * paused are not seen.
 */
package com.teldatec.ozom.app.alerts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.AlertsFragment;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.helpers.PhoneCheck;
import com.teldatec.ozom.helpers.adapters.AlertSnapshotAdapter;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Alert2;

import java.util.ArrayList;
import java.util.List;

public class ChooseSnapshotsFragment extends DialogFragment {

    /**
     * Tag for the warnings written by initRecyclerView and showProgress.
     */
    private static final String logTag = ChooseSnapshotsFragment.class.getSimpleName();

    /**
     * The fragment argument representing the section number for this
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * The fragment's current section number.
     */
    private int sectionNumber;

    // the fragment view
    private View rootView;
    // layout
    private RecyclerView.LayoutManager layoutManager;
    private LinearLayout swipeContainer;
    /**
     * Set in initRecyclerView; the receiver looks it up again from rootView if it is still null,
     * so an answer can still stop the indicator.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    // the snapshots recycler view
    private RecyclerView recyclerView;
    // the adapter to show the snapshots
    private AlertSnapshotAdapter adapter;
    // progress
    private ProgressBar progressBar;

    // the id of the alert
    private String alertId;

    /**
     * Registered in onResume() for both snapshot actions and released in onPause(). The action names checked
     * here must match the filters used there.
     */
    private BroadcastReceiver snapshotsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");

            // Both actions reach this one receiver, so the action string picks the branch; any
            // other action falls through both checks and does nothing.
            if (intent.getAction().equals("onGetSnapshotsReceived")) {
                // show the snapshot list in a RecycleView
                // refresh the adapter
                if ((alertId != null)
                    && (null != Account
                        .getApiClient())
                    && (null != Account.getApiClient()
                            .getCurrentGateway())
                    && (null != Account.getApiClient()
                            .getCurrentGateway()
                            .findAlert(alertId))
                    && (null != Account.getApiClient()
                            .getCurrentGateway()
                            .findAlert(alertId).getEntries())) {
                    // The condition above checks the same chain level by level, so this lookup
                    // does not reach a null gateway, alert or entry list.
                    ArrayList<Alert2> snapshots = Account.getApiClient()
                            .getCurrentGateway()
                            .findAlert(alertId).getEntries();
                    // adapter is created here when initRecyclerView found no snapshot list.
                    if (adapter == null) {
                        // The adapter is built over a copy made by the ArrayList constructor, so
                        // later changes to the gateway's list reach it only through
                        // updateSnapshots.
                        adapter = new AlertSnapshotAdapter(new ArrayList<Alert2>(snapshots));
                        recyclerView.setAdapter(adapter);
                    } else {
                        // An existing adapter is handed the gateway's list itself rather than a
                        // copy.
                        adapter.updateSnapshots(snapshots);
                    }
                    // An empty list keeps the spinner; any entries show the grid. For example 0
                    // entries gives showProgress(true) and 3 entries gives showProgress(false).
                    showProgress(snapshots.isEmpty());
                }

                // stop the swipe refresh progress
                if ((swipeRefreshLayout == null)
                        && (rootView != null)) {
                    swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.choose_snapshots_swipeRefreshLayout);
                }
                // Runs on every success broadcast, whether or not the entries could be read above,
                // so the pull-to-refresh indicator stops after each answer.
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            } else if (intent.getAction().equals("onGetSnapshotsError")) {
                // show an error
                App.showErrorPopup(getResources()
                                .getString(R.string.error_message_get_snapshots_failed_title),
                        getResources()
                                .getString(R.string.error_message_get_snapshots_failed_message),
                        rootView
                );
            }
        }
    };

    /**
     * Wires pull-to-refresh and the grid, then fills the adapter from the gateway when alertId is
     * non-empty and every step of the lookup chain is present. rootView must already be inflated,
     * because every view is looked up in it.
     */
    private void initRecyclerView() {
            // swipe refresh
        swipeContainer = (LinearLayout) rootView.findViewById(R.id.choose_snapshots_swipeContainer);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.choose_snapshots_swipeRefreshLayout);
        // A refresh only sends the request; the list and the indicator are updated later by
        // snapshotsReceiver when the answer broadcast arrives.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (alertId != null) {
                    // request the snapshots again
                    AlertsFragment.sendAlertAction(alertId);
                }
            }
        });
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

            // recycler view
        recyclerView = (RecyclerView) rootView.findViewById(R.id.choose_snapshots_recyclerView);
        // Tells the RecyclerView that adapter changes do not change its own size, so updates need
        // no full relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        // One column on phones and two otherwise, as decided by PhoneCheck.isPhone().
        layoutManager = new GridLayoutManager(getContext(), PhoneCheck.isPhone() ? 1 : 2);
        recyclerView.setLayoutManager(layoutManager);
        // get the snapshots
        if ((alertId != null)
            && (!alertId.isEmpty())
            && (null != Account
                .getApiClient())
            && (null != Account.getApiClient()
                .getCurrentGateway())
            && (null != Account.getApiClient()
                .getCurrentGateway()
                .findAlert(alertId))
            && (null != Account.getApiClient()
                .getCurrentGateway()
                .findAlert(alertId).getEntries())
        ) {
            ArrayList<Alert2> items
                    = Account.getApiClient()
                    .getCurrentGateway()
                    .findAlert(alertId).getEntries();
            // Copied so the adapter does not share the gateway's list object.
            List<Alert2> data = new ArrayList<>(items);
            adapter = new AlertSnapshotAdapter(data);
            recyclerView.setAdapter(adapter);
            // Only the size decides here: no entries shows the spinner, one or more entries shows
            // the grid.
            if (
                    (data != null)
                            && (data.size() > 0)
                    ) {
                showProgress(false);
            } else {
                showProgress(true);
            }
        } else {
            // No adapter is set on this path; the receiver creates one when a later answer finds
            // the entries. The message prints whether alertId is null and then how far the gateway
            // chain resolved. An empty, non-null alertId also lands here, with false printed for
            // the id.
            Log.w(logTag,
                    "initRecyclerView - "
                            + "one of those is null: mAlertId: "
                            + (alertId == null)
                            + " or "
                            + "((Alert)Account.getDeviceManager().getCurrentGateway(): "
                            + ((null != Account.getApiClient())
                            && (null != Account
                            .getApiClient()
                            .getCurrentGateway())
                                ? ".getAlertById(mAlertId)): "
                            + (
                                        (null != Account.getApiClient()
                                            .getCurrentGateway()
                                            .findAlert(alertId))
                                            ? ".getAlertSnapshotList(): "
                                            + (
                                            null != Account.getApiClient()
                                                    .getCurrentGateway()
                                                    .findAlert(alertId).getEntries()
                                    )
                                            : "true"
                )
                                : "true")
            );
        }
    }

    /**
     * Shows the progress UI and hides the snapshot list.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (recyclerView == null) {
            // Both views are looked up lazily here, because the receiver can call this method as
            // well; progressBar is only ever looked up in this method.
            recyclerView = (RecyclerView) rootView.findViewById(R.id.choose_snapshots_recyclerView);
        }
        if (progressBar == null) {
            progressBar = (ProgressBar) rootView.findViewById(R.id.choose_snapshots_progress);
        }
        if (
                (recyclerView != null)
                && (progressBar != null)
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                // The fade length is the platform's short animation duration resource.
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

                // Visibility is applied at once and again in onAnimationEnd with the same captured
                // show value, so the view ends in the requested state once the alpha animation
                // finishes.
                recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
                recyclerView
                        .animate()
                        .setDuration(shortAnimTime)
                        .alpha(show ? 0 : 1)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
                            }
                        });

                // The progress bar gets the opposite state: show true makes it visible at alpha 1
                // while the list goes to GONE at alpha 0.
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                progressBar.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            } else {
                // The ViewPropertyAnimator APIs are not available, so simply show
                // and hide the relevant UI components.
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        } else {
            // When either view is missing from the layout, nothing is changed and only this
            // warning is written.
            Log.w(logTag, "showProgress - mRecyclerView or mProgressView is null");
        }
    }

    // Fragment mechanism
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // the content view
        rootView = inflater.inflate(R.layout.fragment_alerts_choose_snapshots, container, false);

        // some settings
        Dialog dialog = getDialog();
        // When getDialog() yields a dialog, style its window. Otherwise only the host window's keyboard
        // mode is set.
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            // The soft keyboard stays hidden when the dialog opens, and the window pans rather
            // than resizes when the keyboard does appear.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            // MATCH_PARENT on both axes makes the dialog fill the screen instead of wrapping its
            // content.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.drawable.rounded_dialog);
        } else {
            // no dialog
            // set the mode options for a soft keyboard
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        // Must come after rootView is assigned above.
        initRecyclerView();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // A missing bundle or key leaves sectionNumber at 0.
        if ((args != null) && (args.containsKey(ARG_SECTION_NUMBER))) {
            sectionNumber = args.getInt(ARG_SECTION_NUMBER);
        }

        // A screen view is sent each time onCreate runs, including when the fragment is recreated.
        Tracker t = App.getTracker(App.TrackerType.APP_TRACKER);
        // set screen name
        t.setScreenName("alerts_choose_snapshot");
        // send a screen view
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // get the alert id
        if ((args != null) && getArguments().containsKey("alert_id")) {
            // alertId stays null when the argument is missing. initRecyclerView then sets no
            // adapter, and a refresh sends nothing.
            alertId = getArguments().getString("alert_id");
        }
    }

    /**
     * onResume() and onPause() are paired: the receiver registered twice here is released in onPause(), before the
     * superclass call.
     */
    @Override
    public void onResume() {
        super.onResume();

        // receivers
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                (snapshotsReceiver),
                new IntentFilter("onGetSnapshotsReceived")
        );
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                (snapshotsReceiver),
                new IntentFilter("onGetSnapshotsError")
        );
    }

    @Override
    public void onPause() {
        // receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(snapshotsReceiver);

        super.onPause();
    }

}
