/*
 * Shows the pairing progress screen for the current gateway, either as a full-screen dialog or
 * embedded in the activity, with a device grid, a status line, a last-updated time, an animated
 * logo and an add button that starts pairing. onCreateView inflates the layout and stores the
 * views in fields; onResume registers statusReceiver for five local broadcast actions, asks the
 * session for pairing history, builds the adapter if needed and syncs the header with the
 * gateway's status; onPause unregisters the receiver. Each broadcast is matched against the
 * gateway id from Account.getApiClient().getCurrentGateway() and then routed to refreshHeaderBar,
 * updateStatus, updateLastUpdated and an adapter refresh. These helpers read view fields that only
 * onCreateView sets, so they assume the view exists.
 */
package com.teldatec.ozom.app.pairing;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.MainActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.helpers.DateTextHelper;
import com.teldatec.ozom.helpers.adapters.DevGridPairingExAdapter;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Constants;

import java.util.Collections;
import java.util.Date;

/**
 * Extends DialogFragment so the same class works shown as a dialog or added as a plain fragment;
 * onCreateView and onStart branch on whether getDialog() returns a dialog.
 */
public class PairingExecutionFragment extends DialogFragment {

    /**
     * Root of the inflated layout. refreshHeaderBar looks up the add button from it on every call
     * without a null check, so that method needs onCreateView to have run.
     */
    private View fragmentView;
    /**
     * Read from the "section_number" argument in onCreate and stays 0 when the argument is absent.
     */
    private int sectionNumber;
    private GridView gridView;
    /**
     * Built by setupAdapter on the first onResume rather than in onCreateView; the receiver calls
     * notifyDataSetChanged on it to redraw the grid after device updates.
     */
    private DevGridPairingExAdapter adapter;
    private ImageView pairingLogo;
    private TextView statusText;
    private TextView timestampText;
    private TextView descriptionText;
    private Tracker tracker;
    /**
     * Gates the automatic dismiss in the receiver, together with isResumed(), so a broadcast never
     * dismisses while the fragment is paused.
     */
    private boolean dismissPending = false;

    /**
     * One receiver serves all five actions registered in onResume and dispatches on the action
     * string. Each branch acts only when the gatewayId extra is non-empty and equals the current
     * gateway's id, so broadcasts about other gateways change nothing on screen.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null) {
                Log.wtf("DevPairingExecFragment", "BroadcastReceiver - context is NULL");
            }

            if (intent == null) {
                Log.wtf("DevPairingExecFragment", "BroadcastReceiver - intent is NULL");
            }

            if (intent != null && intent.getAction() == null) {
                Log.wtf("DevPairingExecFragment", "BroadcastReceiver - intent.getAction() is NULL");
            }

            if (intent.hasExtra("message"))
                intent.getStringExtra("message");

            // Without the extra the id stays empty, and the isEmpty checks in every branch below
            // then skip the broadcast.
            String gatewayId = "";

            if (intent.hasExtra("gatewayId"))
                gatewayId = intent.getStringExtra("gatewayId");

            // A device joined: the grid is redrawn, and when the pairState extra equals "100" and
            // the gateway reports allTempDevicesSucceeded, the found status is shown and the
            // dialog may close.
            if (intent.getAction().equals("onNewDeviceJoining")) {
                if (gatewayId != null && !gatewayId.isEmpty() && Account.getApiClient().getCurrentGateway() != null
                        && gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                    adapter.notifyDataSetChanged();

                    if (intent.hasExtra("pairState")) {
                        if (intent.getStringExtra("pairState").equals("100") && Account.getApiClient().getCurrentGateway().allTempDevicesSucceeded()) {
                            // pairingLogo is only set in onCreateView, so this check keeps the
                            // status update from running before the views exist.
                            if (pairingLogo != null) {
                                updateStatus(true, true);

                                if (isResumed() && dismissPending) {
                                    dismiss();
                                }
                            }
                        }
                    }

                    // Runs for every matching join broadcast, with or without a pairState extra.
                    updateLastUpdated();
                }
            } else if (intent.getAction().equals("onPairing") || intent.getAction().equals("onGatewayStatusChanged")) {
                // Mismatched or missing ids are only logged here; the matching check that follows
                // is what actually skips them.
                if (gatewayId == null || (gatewayId != null && Account.getApiClient().getCurrentGateway() != null
                        && Account.getApiClient().getCurrentGateway().getGatewayId() != null && !gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())))
                    Log.w("DevPairingExecFragment", "BroadcastReceiver - " + intent.getAction() + " - gatewayId: " + (gatewayId == null ? "null " : gatewayId) + " is not equal to currentGatewayId: " + (Account.getApiClient().getCurrentGateway() == null ? "null" : Account.getApiClient().getCurrentGateway().getGatewayId()));

                if (gatewayId != null && !gatewayId.isEmpty() && Account.getApiClient().getCurrentGateway() != null
                        && gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                    // A status equal to Constants.pairingStatus means pairing is running: the logo
                    // animates, the add button is disabled, and the text depends on whether any
                    // temp devices exist yet.
                    if (intent.getExtras().containsKey("status") && intent.getExtras().get("status") != null && intent.getExtras().get("status").equals(Constants.pairingStatus)) {
                        refreshHeaderBar(true);

                        if (Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getTempDevices() != null && Account.getApiClient().getCurrentGateway().getTempDevices().size() > 0) {
                            updateStatus(true, true);
                        } else {
                            updateStatus(true, false);
                        }
                    } else if (intent.getExtras().containsKey("status") && intent.getExtras().get("status") != null && !intent.getExtras().get("status").equals(Constants.pairingStatus)) {
                        refreshHeaderBar(false);

                        if (Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getTempDevices() != null && Account.getApiClient().getCurrentGateway().getTempDevices().size() > 0) {
                            updateStatus(false, true);
                        } else {
                            updateStatus(false, false);
                        }

                        if (PairingExecutionFragment.this != null && isResumed() && dismissPending) {
                            dismiss();
                        }

                        adapter.notifyDataSetChanged();
                    }

                }
            }
            else if (intent.getAction().equals("onPairingError")) {
                if (gatewayId != null && !gatewayId.isEmpty() && Account.getApiClient().getCurrentGateway() != null
                        && gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                    // The error popup uses pairingLogo as its anchor view, so it relies on the
                    // view having been created.
                    App.showErrorPopup(getResources().getString(R.string.info_message_gateway_pairing_failed_title),
                            getResources().getString(R.string.info_message_gateway_pairing_failed_message),pairingLogo);
                }
            }
            else if (intent.getAction().equals(Constants.pairingHistoryAction)) {
                // A pairing history result refreshes both the timestamp and the grid for the
                // matching gateway.
                if (gatewayId != null && !gatewayId.isEmpty() && Account.getApiClient().getCurrentGateway() != null
                        && gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                    updateLastUpdated();
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Picks one of four texts. Pairing with devices sets the found text and its description;
     * pairing without devices sets only the pairing text and leaves the description alone; stopped
     * with devices shows the instruction with the plus icon; stopped without devices shows the
     * none-found text and clears the description. Resources are read through App.appContext rather
     * than the fragment.
     */
    private void updateStatus(boolean pairing, boolean hasDevices) {
        if (pairing) {
            if (statusText != null) {
                if (hasDevices) {
                    statusText.setText(App.appContext.getResources().getString(R.string.pairing_execution_status_info_found));
                    if (descriptionText != null) {
                        descriptionText.setText(App.appContext.getResources().getString(R.string.pairing_execution_status_info_found_hundred_percent));
                    }
                } else {
                    statusText.setText(App.appContext.getResources().getString(R.string.pairing_execution_status_info_pairing));
                }
            }
        } else {
            if (statusText !=null) {
                if (hasDevices) {
                    SpannableStringBuilder spannableString = new SpannableStringBuilder(App.appContext.getResources().getString(R.string.pairing_execution_status_info));
                    Bitmap icon = BitmapFactory.decodeResource(App.appContext.getResources(), R.drawable.pairing_plus_icon_uni);
                    // The icon replaces the characters between the two integer resource positions.
                    // Both positions must lie within the string's length, or setSpan throws, so
                    // the string and the integers must be changed together.
                    spannableString.setSpan(new ImageSpan(App.appContext, icon, ImageSpan.ALIGN_BOTTOM), App.appContext.getResources().getInteger(R.integer.pairing_status_text_icon_start_pos), App.appContext.getResources().getInteger(R.integer.pairing_status_text_icon_end_pos), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    statusText.setText(spannableString, TextView.BufferType.SPANNABLE);
                } else {
                    statusText.setText(App.appContext.getResources().getString(R.string.pairing_execution_status_info_none_found));
                    if (descriptionText != null) {
                        descriptionText.setText("");
                    }
                }
            }
        }
    }

    /**
     * Builds a fresh adapter over the current gateway's pairing device list and binds it to the
     * grid. No new adapter is created without a current gateway. The previous adapter is cleared first when
     * it still holds devices.
     */
    private void setupAdapter() {
        if (adapter != null && adapter.getCount() > 0) {
            adapter.clearDevices();
        }

        // Finds the grid again when a view exists but the field was never filled, so a later call
        // can still bind the adapter.
        if (gridView == null && fragmentView != null) {
            gridView = (GridView) fragmentView.findViewById(R.id.gridView_device_pairing_progress);
        }

        if (gridView != null && Account.getApiClient().getCurrentGateway() != null) {
            // The adapter is handed the gateway's temp device list, which is what later
            // notifyDataSetChanged calls redraw.
            adapter = new DevGridPairingExAdapter(App.appContext, Account.getApiClient().getCurrentGateway().getTempDevices());
            gridView.setAdapter(adapter);
        }
    }

    /**
     * Shows the last-updated label followed by the gateway's latest temp device time. When that
     * time equals the epoch start, Date(0), the current time is shown instead. Nothing changes
     * when there is no gateway or no time. timestampText is used without a check, so this needs
     * onCreateView to have run.
     */
    private void updateLastUpdated() {
            if (Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getLatestTempDeviceTime() != null) {
                if (Account.getApiClient().getCurrentGateway().getLatestTempDeviceTime().getTime() != new Date(0).getTime()) {
                    timestampText.setText(String.format("%s %s", App.appContext.getResources().getString(R.string.device_pairing_execution_last_updated), DateTextHelper.dateText(Account.getApiClient().getCurrentGateway().getLatestTempDeviceTime())));
                } else {
                    // Reading the current time right before formatting means the label shows the
                    // moment of this refresh.
                    Long timestamp = new Date().getTime();
                    timestampText.setText(String.format("%s %s", App.appContext.getResources().getString(R.string.device_pairing_execution_last_updated), DateTextHelper.dateText(new Date(timestamp))));
                }
            }
    }

    /**
     * Switches the header between two states. Active starts the logo's frame animation and
     * disables the add button with a gray icon. Inactive stops a running animation, shows a single
     * static frame and re-enables the button with its normal icon. Casting the background is
     * wrapped in try blocks so a background that is not an AnimationDrawable only prints a stack
     * trace.
     */
    private void refreshHeaderBar(final boolean pairingActive){

        if(pairingActive) {

            if (pairingLogo != null) {
                // Clearing the foreground image and the old background first leaves the new
                // animated background as the only drawable shown.
                pairingLogo.setImageResource(0);
                pairingLogo.setBackgroundResource(0);
                pairingLogo.setBackgroundResource(R.drawable.login_logo_animation);

                try {
                    // getBackground returns the drawable built from the resource set just above;
                    // start begins cycling its frames.
                    AnimationDrawable frameAnimation = (AnimationDrawable) pairingLogo.getBackground();
                    frameAnimation.start();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.w("DevPairingExecFragment", "refreshHeaderBar - isPairing: " + pairingActive + " - DevicePairingExecutionFragment.this.pairingLogo == null");
            }

            Button plusButton = (Button) fragmentView.findViewById(R.id.button_pairing_execution_add);
            if (plusButton != null) {
                plusButton.setEnabled(false);
                plusButton.setCompoundDrawablesWithIntrinsicBounds(App.appContext.getResources().getDrawable(R.drawable.tb_more_active_gray), null, null, null);
                plusButton.refreshDrawableState();
            }

        } else {


            if (pairingLogo != null) {
                try {
                    AnimationDrawable frameAnimation = (AnimationDrawable) pairingLogo.getBackground();
                    if (frameAnimation != null && frameAnimation.isRunning()) {
                        frameAnimation.stop();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }

                // Checked again because this can run from a broadcast after the fragment has been
                // detached; the static first frame is only set while the fragment is still added.
                if (isAdded() && pairingLogo != null) {
                    pairingLogo.setImageResource(0);
                    pairingLogo.setBackgroundResource(0);
                    pairingLogo.setBackgroundResource(R.drawable.login_logo_anim_0001);
                }
            } else {
                Log.w("DevPairingExecFragment", "refreshHeaderBar - isPairing: " + pairingActive + " - DevicePairingExecutionFragment.this.pairingLogo == null");
            }

            Button plusButton = (Button) fragmentView.findViewById(R.id.button_pairing_execution_add);
            if (plusButton != null) {
                plusButton.setEnabled(true);
                plusButton.setCompoundDrawablesWithIntrinsicBounds(App.appContext.getResources().getDrawable(R.drawable.tb_more_active), null, null, null);
                plusButton.refreshDrawableState();
            }
        }
    }

    /**
     * Inflates the layout, then sets up the window when shown as a dialog or locks the drawer when
     * embedded, narrows the grid on tablets, wires the cancel and add buttons, and sets the
     * initial status text. Only the grid, logo, status, timestamp and description views are kept
     * in fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_pairing_execution,
                container, false);

        View.OnClickListener onCancelButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        };

        gridView = (GridView) fragmentView.findViewById(R.id.gridView_device_pairing_progress);

        // getDialog() returns null when the fragment is added as an ordinary fragment rather than
        // shown as a dialog, which is why the else branch changes the activity's drawer instead.
        Dialog alertDialog = getDialog();
        if (alertDialog != null) {
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // this will hide title bar of dialog
            Window window = alertDialog.getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT); //this set to dialog of width and height both.
            window.setBackgroundDrawableResource(R.drawable.rounded_dialog);
        } else {
            ((DrawerLayout)getActivity().findViewById(R.id.drawer_layout)).setDrawerLockMode(2, 3);
        }

        if (App.isTablet() && gridView != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();

            display.getSize(size);

            // getDimension already returns pixels and applyDimension scales them again as dip. A
            // 100dp dimen at densityDpi 480 gives 300 px and then 900, which is the
            // preferredCellWidth that the division below brings back to 300.
            int preferredCellWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getActivity().getResources().getDimension(R.dimen.gridview_pairing_columnWidth_tablet),
                            getActivity().getResources().getDisplayMetrics()));

            // size.x is the display width in pixels, so the grid width is only set when the screen
            // is wider than the computed cell width.
            if (size.x > preferredCellWidth) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridView.getLayoutParams();
                // Float division is used here. At densityDpi 480 the divisor is 3, so a
                // preferred width of 900 px gives 300. At 240 dpi the divisor is 1.5.
                params.width = Math.round(preferredCellWidth / (getActivity().getResources().getDisplayMetrics().densityDpi / 160f));
                gridView.setLayoutParams(params);
            }
        }

        pairingLogo = (ImageView) fragmentView.findViewById(R.id.pairing_execution_imageView_logo);

        Button xCancelButton = ((Button) fragmentView
                .findViewById(R.id.button_pairing_execution_cancel));
        xCancelButton.setOnClickListener(onCancelButtonListener);

        View.OnClickListener onAddButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)App.currentActivity).trackEvent(R.string.google_analytics_action_pairing_add, R.string.google_analytics_category_pairing);

                // The add button does nothing while the gateway already reports the pairing
                // status. Otherwise it confirms first when the show-again flag is set, or starts
                // pairing directly when it is not.
                if (Account.getApiClient().getCurrentGateway() == null || Account.getApiClient().getCurrentGateway().getStatus() == null || !Account.getApiClient().getCurrentGateway().getStatus().equals(Constants.pairingStatus)) {
                    if (App.isPairingPopupShowAgain()) {
                        View.OnClickListener onAgreeButtonListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                App.infoPopup.dismiss();

                                // A cached gateway cannot start pairing, so an info popup is shown
                                // instead of calling pairGateway.
                                if (Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getCached() == true) {
                                    App.showInfoPopup(getContext().getString(R.string.info_message_function_not_available_title), getContext().getString(R.string.info_message_function_not_available_message), fragmentView);
                                } else if (Account.getApiClient().getCurrentGateway() != null) {
                                    Account.getSession().pairGateway(Account.getApiClient().getCurrentGateway().getGatewayId());
                                }
                            }
                        };

                        View.OnClickListener onCancelButtonListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                App.infoPopup.dismiss();
                            }
                        };

                        CompoundButton.OnCheckedChangeListener onApplyChangesListener = new CompoundButton.OnCheckedChangeListener(){
                            public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
                                // A checked box means the confirmation should stop appearing, so
                                // the flag is stored as the negation of the checkbox value.
                                App.setPairingPopupShowAgain(!value);
                            }
                        };

                        App.showDialog(App.currentActivity.getResources().getString(R.string.dialog_start_pairing_title),App.currentActivity.getResources().getString(R.string.dialog_start_pairing_message),fragmentView,
                                onCancelButtonListener,onAgreeButtonListener,App.currentActivity.getResources().getString(R.string.create_account_cancel)
                                ,App.currentActivity.getResources().getString(R.string.dialog_start_pairing_agree),onApplyChangesListener
                                ,App.currentActivity.getResources().getString(R.string.dont_show_warning_again));
                    } else {
                        // Same cached check as in the confirmation path, used when the
                        // confirmation is turned off.
                        if (Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getCached() == true) {
                            App.showInfoPopup(getContext().getString(R.string.info_message_function_not_available_title), getContext().getString(R.string.info_message_function_not_available_message), fragmentView);
                        } else if (Account.getApiClient().getCurrentGateway() != null) {
                            Account.getSession().pairGateway(Account.getApiClient().getCurrentGateway().getGatewayId());
                        }
                    }
                }
            }
        };

        Button plusButton = ((Button) fragmentView.findViewById(R.id.button_pairing_execution_add));
        plusButton.setOnClickListener(onAddButtonListener);

        statusText = ((TextView) fragmentView.findViewById(R.id.pairing_execution_info));
        // Starts with the same text updateStatus uses for stopped with devices, so the plus-icon
        // instruction shows until the first broadcast or the onResume sync replaces it.
        SpannableStringBuilder spannableString = new SpannableStringBuilder(App.appContext.getResources().getString(R.string.pairing_execution_status_info));
        Bitmap icon = BitmapFactory.decodeResource(App.appContext.getResources(), R.drawable.pairing_plus_icon_uni);
        spannableString.setSpan(new ImageSpan(App.appContext, icon, ImageSpan.ALIGN_BOTTOM), App.appContext.getResources().getInteger(R.integer.pairing_status_text_icon_start_pos), App.appContext.getResources().getInteger(R.integer.pairing_status_text_icon_end_pos), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        statusText.setText(spannableString, TextView.BufferType.SPANNABLE);
        timestampText = ((TextView) fragmentView.findViewById(R.id.pairing_execution_description_timestamp));
        descriptionText = (TextView) fragmentView.findViewById(R.id.pairing_execution_description);

        return fragmentView;
    }

    /**
     * Reads the section argument, sets the dialog style and sends one analytics screen view named
     * "pairing_active" each time the fragment is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("section_number")) {
            sectionNumber = getArguments().getInt("section_number");
        }

        // setStyle is called in onCreate, before the dialog is built, so the non-floating style
        // and the absence of a title apply to it.
        setStyle(STYLE_NO_TITLE, R.style.CustomDialogNotFloating);
        tracker = App.getTracker(App.TrackerType.APP_TRACKER);

        tracker.setScreenName("pairing_active");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStart() {
        super.onStart();

        // When embedded there is no dialog window to dim, so the method stops here.
        if (getDialog() == null) {
            return;
        }

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // A dimAmount of 0.5 only takes effect with FLAG_DIM_BEHIND, which darkens the activity
        // behind the dialog to half brightness.
        windowParams.dimAmount = 0.5f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);
    }

    // Resume: registers the pairing receivers and refreshes the pairing state
    @Override
    public void onResume() {
        super.onResume();

        // The same receiver is registered once for each action string, so one onReceive handles
        // all five and a single unregister in onPause removes all of them.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, new IntentFilter("onNewDeviceJoining"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, new IntentFilter("onPairing"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, new IntentFilter("onPairingError"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, new IntentFilter("onGatewayStatusChanged"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, new IntentFilter(Constants.pairingHistoryAction));

        // Pairing history is only requested with a session, a connection, an API client and a
        // current gateway, keyed by that gateway's id.
        if (Account.getSession() != null && App.isConnected() && Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null) {
            Account.getSession().getPairingHistory(Collections.singletonMap("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId()));
        }

        if (gridView == null) {
            Log.wtf("DevPairingExecFragment", "onResume - gridView is null");
        }

        // The adapter is created on the first resume and kept on later ones, so the grid is not
        // rebuilt every time the fragment resumes.
        if (adapter == null) {
            Log.w("DevPairingExecFragment", "onResume - adapter is null");
            setupAdapter();
        }

        // The header is only updated here when the gateway already reports pairing; otherwise it
        // keeps whatever state it had until a broadcast changes it.
        if (Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getStatus() != null && Account.getApiClient().getCurrentGateway().getStatus().equals(Constants.pairingStatus)) {
            refreshHeaderBar(true);
            if (Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getTempDevices() != null && Account.getApiClient().getCurrentGateway().getTempDevices().size() > 0) {
                updateStatus(true, true);
            } else {
                updateStatus(true, false);
            }
        }
    }

    // Pause: unregisters the pairing receiver
    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registrations in onResume, so broadcasts sent while the fragment is
        // paused are not handled and cannot reach views that are not on screen.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
    }
}
