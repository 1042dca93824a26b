/*
 * Shows the device pairing screen for the current gateway, either as a dialog or as an embedded
 * view. It holds a grid of pairable devices, an add button that starts pairing and a status bar
 * whose plus button opens the pairing progress dialog. onCreate sets the style and the analytics
 * tracker, and onCreateView inflates the layout and wires the click handlers. onResume registers
 * statusReceiver for the "onPairing" and "onGatewayStatusChanged" broadcasts, builds the grid and
 * syncs the pairing look, and onPause unregisters it. Broadcasts for the current gateway switch
 * the view between pairing and idle through setPairingState, the adapter's enabled flag and
 * setPairingStatusText, while navigatePairingFlow sends pairing requests and opens dialogs by
 * fragment tag.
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
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.MainActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.helpers.adapters.DeviceGridPairAdapter;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Constants;
import com.teldatec.ozom.model.PairingDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DevicePairingExplanationFragment extends DialogFragment {

    /**
     * Read from the "section_number" argument in onCreate, if present; otherwise it keeps its
     * default of 0.
     */
    private int sectionNumber;
    /**
     * Inflated layout; setPairingState looks up the add button through it, so it must be set by
     * onCreateView before the receiver or onResume change the state.
     */
    private View rootView;
    /**
     * Status bar text, switched by setPairingStatusText between a plain pairing label and the idle
     * text with an inline plus icon.
     */
    private TextView statusBarDescription;
    /**
     * Only dismissed and cleared in onPause and by the popup's back button; the null check there
     * lets pause run when no popup was created.
     */
    private PopupWindow popupWindow;
    /**
     * Header logo that shows the running logo animation while pairing and a single static frame
     * when idle; assigned at the end of onCreateView.
     */
    private ImageView pairingLogo;
    private View popupView;
    /**
     * Log Tag.
     */
    private String logTag = "DevicePairingExplFragment";

    /** Device grid. **/
    private GridView deviceGridView;
	/** The device adapter. */
	private DeviceGridPairAdapter deviceAdapter;
    /**
     * Shared application tracker obtained in onCreate; it sends the screen view there and the
     * back-to-dashboard event from the cancel button.
     */
    private Tracker tracker;

    /**
     * Empty public constructor, which the fragment framework needs to recreate the fragment.
     */
    public DevicePairingExplanationFragment() {
    }

    /**
     * The Broadcast Receiver to receive messages.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        // Only events whose gatewayId equals the current gateway's id change the view. Events with
        // a missing or empty gatewayId, or arriving while there is no current gateway, are
        // ignored. Only the two actions registered in onResume() reach this receiver.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("message")) {
                intent.getStringExtra("message");
            }

            String gatewayId = "";

            if (intent.hasExtra("gatewayId")) {
                gatewayId = intent.getStringExtra("gatewayId");
            }
            // The two actions are handled alike, as the enable and disable paths: "onPairing"
            // switches the logo, the add button, the device grid and the status text to the
            // pairing look.
            if (intent.getAction().equals("onPairing")) {
                if((gatewayId != null) && (!gatewayId.isEmpty())) {
                    // The current gateway is fetched again on each event, so an event for a
                    // gateway that is no longer current is dropped.
                    if ((Account.getApiClient().getCurrentGateway() != null) && (gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId()))) {
                        setPairingState(true);

                        // The adapter is null until the first onResume builds the grid, so an
                        // early event updates only the header and text.
                        if(null != deviceAdapter) {
                            deviceAdapter.setEnabled(true);
                            deviceAdapter.notifyDataSetChanged();
                        }
                        setPairingStatusText(true);

                    }
                }
            }
            else if (intent.getAction().equals("onGatewayStatusChanged")) {
                if((gatewayId != null) && (!gatewayId.isEmpty())) {
                    if ((Account.getApiClient().getCurrentGateway() != null) && (gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId()))) {
                        // Taken together, the two halves of this condition pass only when a
                        // "status" extra exists, is non-null and differs from
                        // Constants.pairingStatus. An event with no status, or one still reporting
                        // pairing, leaves the view in its pairing look.
                        if (((!intent.getExtras().containsKey("status")) || (intent.getExtras().get("status") == null) || (!intent.getExtras().get("status").equals(Constants.pairingStatus)))&&
                        (intent.getExtras().containsKey("status")) && (intent.getExtras().get("status") != null) && (!intent.getExtras().get("status").equals(Constants.pairingStatus)) ) {
                            setPairingState(false);
                            if(null != deviceAdapter) {
                                deviceAdapter.setEnabled(false);
                                deviceAdapter.notifyDataSetChanged();
                            }
                            setPairingStatusText(false);

                        }
                    }
                }
            }
        }
    };

    /**
     * Navigate pairing.
     *
     * @param isSwipeToRight            passed on as unpair
     * @param swipeHandlerSpecification passed on as backToMain
     */
    private void navigatePairing(boolean isSwipeToRight, boolean swipeHandlerSpecification) {
        // Passes newDirectly as false, so this path always opens the pairing execution dialog. The
        // plus button calls it with false, false: no request is sent and this dialog stays open.
        navigatePairingFlow(isSwipeToRight, swipeHandlerSpecification, false);
    }

    /**
     * Navigate pairing flow.
     *
     * @param unpair      whether to send the pairing request for the current gateway
     * @param backToMain  whether to dismiss the pairing explanation dialog
     * @param newDirectly if false, the pairing execution dialog is shown
     */
    private void navigatePairingFlow(boolean unpair, boolean backToMain, boolean newDirectly) {
        // Requires a current gateway, since its id is read without a null check; both callers that
        // pass true check elsewhere, or rely on the gateway existing.
        if (unpair) {
            Account.getSession().pairGateway(Account.getApiClient().getCurrentGateway().getGatewayId());
        }

        // App.currentActivity must be a MainActivity, because the cast is unchecked; the dialog
        // tags below are looked up in that activity's fragment manager.
        FragmentManager fm = ((MainActivity) App.currentActivity).getSupportFragmentManager();

        // Dismisses this dialog by its tag "fragment_pairing_explanation", so it needs to have
        // been shown under that tag when backToMain is true.
        if (backToMain) {
            ((DialogFragment) fm.findFragmentByTag("fragment_pairing_explanation")).dismiss();
        }

        if (!newDirectly) {
            // Reuses an existing execution fragment with the same tag before creating a new one,
            // then shows it under that tag.
            PairingExecutionFragment pExFrgObj = (PairingExecutionFragment) fm.findFragmentByTag("fragment_pairing_execution");
            if (pExFrgObj == null) {
                pExFrgObj = new PairingExecutionFragment();
            }
            pExFrgObj.show(fm, "fragment_pairing_execution");
        }
    }

    /**
     * Refresh device list.
     */
    private void refreshDeviceList() {
		// The old adapter's pairing properties are cleared before it is replaced; an empty or
		// missing adapter has nothing to clear.
		if(null != deviceAdapter && deviceAdapter.getCount() > 0) {
            deviceAdapter.clearPairingProperties();
		}

	    // Get all devices.
        ArrayList<PairingDevice> deviceList = new ArrayList<PairingDevice>(Account.getApiClient().getDeviceStore().pairingDevices.values());
        // Orders devices by ascending sort index; for example indexes 3, 1 and 2 come out as 1, 2,
        // 3.
        Collections.sort(deviceList, new Comparator<PairingDevice>() {
            public int compare(PairingDevice left, PairingDevice right) {
                return left.getSortIndex() - right.getSortIndex();
            }
        });

	    // A fresh adapter replaces the old one on each refresh; onResume calls this only while the
	    // adapter or grid is missing, so the grid is normally built once.
	    deviceAdapter = new DeviceGridPairAdapter(getContext(), deviceList);

        deviceGridView.setAdapter(deviceAdapter);
    }

    private void setPairingState(boolean pairing) {
        // Pairing look: starts the logo animation and disables the add button with the gray icon,
        // so pairing cannot be started twice.
        if (pairing) {
            if(null != pairingLogo) {
                // Clears the image and the background first so the animation drawable is the only
                // thing drawn in the logo.
                pairingLogo.setImageResource(0);
                pairingLogo.setBackgroundResource(0);
                pairingLogo.setBackgroundResource(R.drawable.login_logo_animation);
                try {
                    ((AnimationDrawable) pairingLogo.getBackground()).start();
                }
                catch (Exception ex) {
                    // If the background is not an AnimationDrawable, the cast fails here and the
                    // logo stays still instead of crashing.
                    ex.printStackTrace();
                }
            }
            else {
                Log.w(logTag,"refreshHeaderBar - isPairing: " + pairing + " - DevicePairingExeplanationFragment.this.pairingLogo == null");
            }

            // The add button is looked up through rootView each time rather than kept in a field.
            Button addButton = (Button) rootView.findViewById(R.id.button_pairing_explanation_add);

            if (null != addButton) {
                addButton.setEnabled(false);
                addButton.setCompoundDrawablesWithIntrinsicBounds(App.appContext.getResources().getDrawable(R.drawable.tb_more_active_gray), null, null, null);
                addButton.refreshDrawableState();
            }
        } else {
            if(null != pairingLogo) {
                try {
                    // The current background is stopped only if it is a running AnimationDrawable;
                    // any other drawable makes the cast fail and lands in the catch.
                    AnimationDrawable tmpAnimation = (AnimationDrawable) pairingLogo.getBackground();
                    if(null != tmpAnimation && tmpAnimation.isRunning())
                    {
                        tmpAnimation.stop();
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The static first frame replaces the animation only when isAdded() returns true.
                // Otherwise the stopped animation stays as the background.
                if (this.isAdded() && (null != pairingLogo)) {
                    pairingLogo.setImageResource(0);
                    pairingLogo.setBackgroundResource(0);
                    pairingLogo.setBackgroundResource(R.drawable.login_logo_anim_0001);
                }
        }
        else {
            Log.w(logTag,"refreshHeaderBar - isPairing: " + pairing + " - DevicePairingExplanationFragment.this.pairingLogo == null");
        }

            // Idle look: re-enables the add button and restores its normal icon, undoing the
            // pairing branch.
            Button addButton = (Button) rootView.findViewById(R.id.button_pairing_explanation_add);

            if (null != addButton) {
                addButton.setEnabled(true);
                addButton.setCompoundDrawablesWithIntrinsicBounds(App.appContext.getResources().getDrawable(R.drawable.tb_more_active), null, null, null);
                addButton.refreshDrawableState();
            }
        }
    }

    private void setPairingStatusText(boolean pairing) {
        if (pairing) {
            // Pairing text is a plain string resource, with no inline icon.
            if(null != statusBarDescription) {
                statusBarDescription.setText(App.appContext.getResources().getString(R.string.pairing_explanation_status_bar_description_label_pairing));
            }
        }
        else {
            if(null != statusBarDescription) {
                // Rebuilds the idle text shown by onCreateView, with the plus icon laid over the
                // character range given by two integer resources. That range has to lie inside the
                // string, or setSpan throws.
                SpannableStringBuilder spanBuilder = new SpannableStringBuilder(App.appContext.getResources().getString(R.string.pairing_execution_status_info));
                Bitmap b = BitmapFactory.decodeResource(App.appContext.getResources(),R.drawable.pairing_plus_icon_uni);
                spanBuilder.setSpan(new ImageSpan(App.appContext, b, ImageSpan.ALIGN_BOTTOM),App.appContext.getResources().getInteger(R.integer.pairing_status_text_icon_start_pos), App.appContext.getResources().getInteger(R.integer.pairing_status_text_icon_end_pos), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                statusBarDescription.setText(spanBuilder, TextView.BufferType.SPANNABLE);
            }
        }
    }

    /**
     * Creates the fragment's view (onCreateView).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_pairing_explanation, container, false);

        // The grid is looked up before the tablet sizing below, which changes its layout width.
        deviceGridView = (GridView) rootView.findViewById(R.id.gridView_device_pairing);

        Dialog dialog = getDialog();
        // getDialog() is null when the fragment is used as an embedded view instead of a shown
        // dialog, so only a real dialog gets the window setup.
        if(null != dialog) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            if(null != window) {
                // Keeps the soft keyboard hidden and makes the dialog fill the screen on the
                // rounded background.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawableResource(R.drawable.rounded_dialog);
            }
        }
        else {
            // In the embedded case the navigation drawer is locked open on the left; this needs
            // the activity to have a drawer_layout.
            DrawerLayout mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, Gravity.LEFT);
        }

        // On tablets, narrow the grid to the configured column width.
		if(App.isTablet() && null != deviceGridView && null != getActivity() && null != getActivity().getWindowManager()
			&& null != getActivity().getWindowManager().getDefaultDisplay()) {
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			// size.x is the display width in pixels, compared below with the column width.
			display.getSize(size);

			if(null != getActivity().getResources() && null != getActivity().getResources().getDisplayMetrics()) {
				try {
					// getDimension already returns pixels, and applyDimension with
					// COMPLEX_UNIT_DIP multiplies them again by the display density; the division
					// below turns newWidth back into the resource's pixel value.
					int newWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getActivity().getResources().getDimension(R.dimen.gridview_pairing_columnWidth_tablet), getActivity().getResources().getDisplayMetrics()));

					// The check uses the density-scaled width, so the grid is narrowed only on
					// displays wider than that value.
					if (size.x > newWidth) {
						// The display size is greater than the column width.
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) deviceGridView.getLayoutParams();
						// densityDpi / DENSITY_DEFAULT is float division. Example: 320 / 160 =
						// 2, so 1200 becomes 600, the column width in pixels.
						if(getActivity().getResources().getDisplayMetrics().densityDpi != 0) {
							newWidth = Math.round(newWidth
									/ (getActivity().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
							layoutParams.width = newWidth;

							deviceGridView.setLayoutParams(layoutParams);
						}
					}
				}
				catch(Exception ex) {
					// Any failure in the sizing only logs; the view is still returned unresized.
					Log.e(logTag,"onCreateView - exception: " + ex.getMessage());
				}
			}
		}

        // Inflated with attachToRoot false, so the popup layout is not added to the dialog's view
        // tree.
        popupView = inflater.inflate(R.layout.pairing_explanation_popup, container, false);

        final Button buttonPairingExplanationPopupBack = (Button) popupView.findViewById(R.id.pairing_explanation_popup_back);
        buttonPairingExplanationPopupBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        Button addButton = (Button) rootView.findViewById(R.id.button_pairing_explanation_add);
        View.OnClickListener onClickAddButton = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add click is tracked only when there is a current activity; the pairing
                // logic below runs either way.
                if (App.currentActivity != null) {
                    ((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_pairing_add, R.string.google_analytics_category_pairing);
                }
                // A click while the current gateway already reports Constants.pairingStatus does
                // nothing, so no second request is sent.
                if (Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getStatus() != null && Account.getApiClient().getCurrentGateway().getStatus().equals(Constants.pairingStatus)) {
                    // Already pairing: nothing to do.
                }
                else {
                    // When the warning is enabled, pairing starts only after the user agrees in
                    // the dialog; otherwise it starts at once through the same checks.
                    if(App.isPairingPopupShowAgain()) {
                        View.OnClickListener popupInfoAgreeOnClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (App.infoPopup != null) {
                                    App.infoPopup.dismiss();
                                }
                                // A cached gateway gets the not-available message instead of a
                                // pairing request.
                                if(Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getCached()) {
                                    App.showInfoPopup(DevicePairingExplanationFragment.this.getContext().getString(R.string.info_message_function_not_available_title), DevicePairingExplanationFragment.this.getContext().getString(R.string.info_message_function_not_available_message), rootView);
                                }
                                else {
                                    // Sends the pairing request without dismissing this dialog or
                                    // opening the execution dialog (unpair true, backToMain false,
                                    // newDirectly true).
                                    DevicePairingExplanationFragment.this.navigatePairingFlow(true, false, true);
                                }
                            }
                        };

                        View.OnClickListener popupInfoCancelOnClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (App.infoPopup != null) {
                                    App.infoPopup.dismiss();
                                }
                            }
                        };

                        CompoundButton.OnCheckedChangeListener onCheckboxChange = new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Checking the box stores false, so the next add click skips the
                                // dialog and goes directly to the branch at the else below.
                                App.setPairingPopupShowAgain(!isChecked);
                            }
                        };

                        // The start-pairing dialog is shown only if there is a current activity to
                        // read its strings from; otherwise the click ends without pairing.
                        if (App.currentActivity != null) {
                            App.showDialog(App.currentActivity.getResources().getString(R.string.dialog_start_pairing_title), App.currentActivity.getResources().getString(R.string.dialog_start_pairing_message), rootView, popupInfoCancelOnClickListener, popupInfoAgreeOnClickListener,
                                           App.currentActivity.getResources().getString(R.string.create_account_cancel), App.currentActivity.getResources().getString(R.string.dialog_start_pairing_agree), onCheckboxChange, App.currentActivity.getResources().getString(R.string.dont_show_warning_again));
                        }

                    }
                    else {
                        // Same check and request as the agree listener, used when the warning is
                        // switched off.
                        if(Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getCached()) {
                            App.showInfoPopup(DevicePairingExplanationFragment.this.getContext().getString(R.string.info_message_function_not_available_title), DevicePairingExplanationFragment.this.getContext().getString(R.string.info_message_function_not_available_message), rootView);
                        }
                        else {
                            DevicePairingExplanationFragment.this.navigatePairingFlow(true, false, true);
                        }
                    }
                }
            }
        };

        addButton.setOnClickListener(onClickAddButton);

        View.OnClickListener onClickCancelButton = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the tracker obtained in onCreate(Bundle), so it must run after that method.
                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                                .setCategory(getString(R.string.google_analytics_category_pairing))
                                .setAction(getString(R.string.google_analytics_action_pairing_back_to_dashboard))
                                .setLabel(getString(R.string.google_analytics_label_empty)).build()
                );
                // Closes this dialog after the analytics event is sent.
                DevicePairingExplanationFragment.this.dismiss();
            }
        };

        final Button cancelButton = (Button) rootView.findViewById(R.id.button_pairing_explanation_cancel);
        cancelButton.setOnClickListener(onClickCancelButton);

        // The initial text is the same idle text that setPairingStatusText(false) builds, so a
        // freshly created view starts in the idle look.
        statusBarDescription = (TextView)rootView.findViewById(R.id.pairing_explanation_status_bar_description);

        SpannableStringBuilder spanBuilder = new SpannableStringBuilder(App.appContext.getResources().getString(R.string.pairing_execution_status_info));
        Bitmap b = BitmapFactory.decodeResource(App.appContext.getResources(),R.drawable.pairing_plus_icon_uni);
        spanBuilder.setSpan(new ImageSpan(App.appContext, b, ImageSpan.ALIGN_BOTTOM),App.appContext.getResources().getInteger(R.integer.pairing_status_text_icon_start_pos), App.appContext.getResources().getInteger(R.integer.pairing_status_text_icon_end_pos), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        statusBarDescription.setText(spanBuilder, TextView.BufferType.SPANNABLE);

        // + button in the status bar
        Button btnPlus = (Button) rootView.findViewById(R.id.btn_pairing_explanation_status_bar);

        View.OnClickListener onClickBtnPlus = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (App.currentActivity != null) {
                    ((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_pairing_view_progress, R.string.google_analytics_category_pairing);
                }
                // No request is sent and this dialog stays open; only the pairing execution dialog
                // is shown.
                navigatePairing(false, false);
           }
        };
        btnPlus.setOnClickListener(onClickBtnPlus);

        // The logo is assigned last, so setPairingState logs a warning instead of animating if it
        // runs before onCreateView has finished.
        pairingLogo = (ImageView) rootView.findViewById(R.id.pairing_explanation_imageView_logo);

        return rootView;
    }

    /**
     * Creates the fragment (onCreate).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The argument is optional; without it sectionNumber stays 0.
		if (getArguments() != null && getArguments().containsKey("section_number")) {
			sectionNumber = getArguments().getInt("section_number");
		}

        // setStyle must run before the dialog is created, so it is called in onCreate rather than
        // in onCreateView.
        setStyle(STYLE_NO_TITLE, R.style.CustomDialogNotFloating);

        // Obtain the shared Tracker instance.
        tracker = App.getTracker(App.TrackerType.APP_TRACKER);
        // Sends one screen view per fragment creation, not per resume.
        tracker.setScreenName("pairing");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Dims the window behind the dialog (onStart).
     */
    @Override
    public void onStart() {
        super.onStart();
        // Unlike onCreateView, this uses getDialog() without a null check, so it needs the
        // fragment to be shown as a dialog.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // A dim of 0.90 darkens the content behind almost fully; setting FLAG_DIM_BEHIND is what
        // makes the dim amount take effect.
        windowParams.dimAmount = 0.90f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);
    }

    /**
     * Registers the receivers and refreshes the view (onResume).
     */
    @Override
    public void onResume() {
        super.onResume();

        // Register status receivers.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, new IntentFilter("onPairing"));
        // Both actions go to the same receiver, which dispatches on intent.getAction().
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, new IntentFilter("onGatewayStatusChanged"));

		// Builds the grid only when the adapter or grid is missing, normally on the first resume
		// after the view is created; later resumes keep the existing adapter.
		if(null == deviceAdapter || null == deviceGridView) {
		    refreshDeviceList();
		}

        // Syncs the view only toward the pairing look when the gateway is already pairing; an idle
        // gateway keeps whatever look the view had, which starts out idle from onCreateView.
        if(null != Account.getApiClient().getCurrentGateway()) {
            if(Account.getApiClient().getCurrentGateway().getStatus() != null && Account.getApiClient().getCurrentGateway().getStatus().equals(Constants.pairingStatus)) {
                setPairingState(true);
                setPairingStatusText(true);
            }
        }
    }

    /**
     * Dismisses the popup and unregisters the receiver (onPause).
     */
    @Override
    public void onPause() {
        // Dismissing and clearing the popup here prevents it from being shown while the fragment
        // is paused.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        super.onPause();
        // Unregistering here pairs with the registration in onResume(). Broadcasts are not handled while
        // paused, and registrations do not pile up across resumes.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
    }
}
