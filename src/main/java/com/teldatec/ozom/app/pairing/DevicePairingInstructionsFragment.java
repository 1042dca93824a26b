/*
 * Shows device pairing instructions as a full-screen dialog, with a web page loaded from the
 * fragment arguments, a start-pairing button, a cancel button, an optional watch-video button and
 * a status bar that opens the pairing execution fragment. onCreate sets the dialog style,
 * onCreateView reads the arguments and wires the views, and the page stays hidden behind a loading
 * wheel until it finishes loading. onResume registers a local broadcast receiver for pairing
 * events, loads the page and applies the pairing look if the current gateway is already pairing;
 * onPause unregisters the receiver and blanks the page. Pairing and gateway-status broadcasts for
 * the current gateway switch the logo between an animation and a static frame, toggle the start
 * button and swap the status text.
 */
package com.teldatec.ozom.app.pairing;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.MainActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Constants;

/**
 * Fragment controller for "fragment_pairing_instructions.xml" layout view
 */
public class DevicePairingInstructionsFragment extends DialogFragment {

    // region ATTRIBUTES

    /**
     * Web View
     */
    private WebView webView;
    /**
     * Root view
     */
    private View rootView;
    /**
     * Fragment tag (used for logging)
     */
    private String tag = "DevicePairingInstrFragm";
    /**
     * Section number passed in the fragment arguments.
     */
    private int sectionNumber;
    /**
     * Logo icon view
     */
    private ImageView pairingLogo;
    /**
     * Url to show in the web view (from the fragment arguments)
     */
    private String url;
    /**
     * Video url opened by the watch video button (from the fragment arguments)
     */
    private String videoUrl;
    /**
     * Status text view in device pairing status bar when status is pairing
     */
    private TextView statusText;
    /**
     * Broadcast receiver for pairing messages
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        // Reacts only when the intent's gatewayId equals the current gateway's id: "onPairing"
        // switches the header and status text to the pairing look, and "onGatewayStatusChanged"
        // switches them back when the new status is not the pairing status.
        @Override
        public void onReceive(Context context, Intent intent) {
            // These null checks only log; processing carries on below either way.
            if (context == null) {
                Log.wtf(tag, "BroadcastReceiver - context is NULL");
            }

            if (intent == null) {
                Log.wtf(tag, "BroadcastReceiver - intent is NULL");
            }
            if (intent != null) {
                if (intent.getAction() == null) {
                    Log.wtf(tag, "BroadcastReceiver - intent.getAction() is NULL");
                }
            }

            if (intent.hasExtra("message")) {
                intent.getStringExtra("message");
            }

            // The empty default makes an intent without a gatewayId fail the isEmpty test in both
            // branches, so it changes nothing on screen.
            String pairingGatewayId = "";
            if (intent.hasExtra("gatewayId")) {
                pairingGatewayId = intent.getStringExtra("gatewayId");
            }

            if (intent.getAction().equals("onPairing")) {
                // The current gateway is read from the API client on each broadcast, so a gateway
                // switch after registration is taken into account.
                if (pairingGatewayId != null && !pairingGatewayId.isEmpty() && Account.getApiClient().getCurrentGateway() != null
                        && pairingGatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                    refreshHeaderBar(true);
                    updateStatusText(true);
                }
            } else if (intent.getAction().equals("onGatewayStatusChanged")) {
                if (pairingGatewayId != null && !pairingGatewayId.isEmpty() && Account.getApiClient().getCurrentGateway() != null
                        && pairingGatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                    // The outer test is true unless the status extra is present, non-null and
                    // equal to the pairing status; the inner test then also requires the extra to
                    // be present and non-null. The net effect is that the screen reverts only for
                    // a present status that differs from Constants.pairingStatus. For example, a
                    // missing "status" key passes the outer test but fails the inner one, so
                    // nothing changes.
                    if (!(intent.getExtras().containsKey("status")
                            && intent.getExtras().get("status") != null
                            && intent.getExtras().get("status").equals(Constants.pairingStatus))) {
                        if (intent.getExtras().containsKey("status")
                                && intent.getExtras().get("status") != null
                                && !intent.getExtras().get("status").equals(Constants.pairingStatus)) {
                            // Stops the logo animation and re-enables the start button before
                            // restoring the plus-icon status text.
                            refreshHeaderBar(false);
                            updateStatusText(false);
                        }
                    }
                }
            }
        }
    };

    // endregion

    // region METHODS

    /**
     * Add a loading spin wheel while waiting for the gateway pairing to start
     *
     * @param rootView root view of the fragment to add the loading wheel view
     */
    private void addLoadingWheel(LinearLayout rootView) {
        // Looks the wheel up by id first, so repeated calls reuse one bar instead of stacking new
        // ones in the layout.
        ProgressBar progressBar;

        if (rootView.findViewById(R.id.progressBar_loading_wheel) != null) {
            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_loading_wheel);
        } else {
            progressBar = new android.widget.ProgressBar(getActivity());
            progressBar.setId(R.id.progressBar_loading_wheel);
            // Wrap-content size, centre gravity and weight 1 let the wheel take the free space of
            // the LinearLayout and sit in its middle.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            params.weight = 1.0f;
            progressBar.setLayoutParams(params);
            rootView.addView(progressBar);
        }
        // Set in both branches, so a bar hidden earlier by hideLoadingWheel becomes visible again.
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * updates device pairing execution's fragment
     *
     * @param isMoreBtn           whether to mark the selected gateway as the pairing gateway
     * @param skipMoreButtonPopUp whether to dismiss the pairing instructions fragment
     */
    private void updateFragments(boolean isMoreBtn, boolean skipMoreButtonPopUp) {
        // Passes false for isPairingBtn, so this overload always ends by showing the pairing
        // execution fragment.
        updateFragments(isMoreBtn, skipMoreButtonPopUp, false);
    }

    /**
     * updates device pairing execution's fragment
     *
     * @param isMoreBtn           whether to mark the selected gateway as the pairing gateway
     * @param skipMoreButtonPopUp whether to dismiss the pairing instructions fragment
     * @param isPairingBtn        whether to skip showing the pairing execution fragment
     */

    private void updateFragments(boolean isMoreBtn, boolean skipMoreButtonPopUp, boolean isPairingBtn) {
        if (isMoreBtn) {
            // Records the current gateway's id in the session as the pairing gateway; the current
            // gateway must be set when isMoreBtn is true.
            Account.getSession().pairGateway(Account.getApiClient().getCurrentGateway().getGatewayId());
        }

        // Uses the fragment manager of the activity held in App.currentActivity, which must be a
        // MainActivity.
        FragmentManager manager = ((MainActivity) App.currentActivity).getSupportFragmentManager();

        if (skipMoreButtonPopUp) {
            // Finds this instructions dialog by its tag; it must have been shown under that tag
            // for the dismiss below to run.
            DialogFragment currentFragment2 = (DialogFragment) manager.findFragmentByTag("fragment_device_pairing_instructions");
            currentFragment2.dismiss();
        }

        if (!isPairingBtn) {
            // Reuses an existing execution fragment with this tag, or creates one, then shows it
            // under the same tag so the next lookup finds it.
            PairingExecutionFragment currentFragment = (PairingExecutionFragment) manager.findFragmentByTag("fragment_pairing_execution");
            if (currentFragment == null) {
                currentFragment = new PairingExecutionFragment();
            }
            currentFragment.show(manager, "fragment_pairing_execution");
        }
    }


    /**
     * Hide the loading wheel after the page has been completely loaded
     *
     * @param rootView root view of the fragment to hide the loading wheel view from
     */
    private void hideLoadingWheel(View rootView) {
        // Does nothing when no wheel with this id was added.
        if (rootView.findViewById(R.id.progressBar_loading_wheel) != null) {
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_loading_wheel);
            progressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Refresh header bar according to device pairing state to show device pairing animation
     *
     * @param isPairing boolean flag to indicate device pairing status
     */
    private void refreshHeaderBar(boolean isPairing) {
        // Pairing: the logo gets the animated background and the start button is disabled with a
        // gray icon. Not pairing: the animation is stopped, a static frame is set and the button
        // is enabled again.
        if (isPairing) {
            if (pairingLogo != null) {
                // Clearing the image and background first leaves only the new animated background
                // visible in the view.
                pairingLogo.setImageResource(0);
                pairingLogo.setBackgroundResource(0);
                pairingLogo.setBackgroundResource(R.drawable.login_logo_animation);
                AnimationDrawable frameAnimation = null;
                try {
                    // The cast fails if the background is not an AnimationDrawable; the exception
                    // is only printed and the logo simply does not animate.
                    frameAnimation = (AnimationDrawable) pairingLogo.getBackground();
                    frameAnimation.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.w(tag, "refreshHeaderBar - " + "isPairing: " + isPairing + " - DevicePairingInstructionsFragment.this.pairingLogo == null");
            }

            //Disable more button
            Button addButton = (Button) rootView.findViewById(R.id.button_pairing_instructions_add);
            // Disabling the button while pairing means the click handler cannot start another
            // pairing from this screen.
            if (addButton != null) {
                addButton.setEnabled(false);
                addButton.setCompoundDrawablesWithIntrinsicBounds(App.appContext.getResources().getDrawable(R.drawable.tb_more_active_gray), null, null, null);
                addButton.refreshDrawableState();
            }
        } else {
            if (pairingLogo != null) {
                try {
                    // Stops a running animation before the background is replaced, so the old
                    // frames no longer play.
                    AnimationDrawable frameAnimation = (AnimationDrawable) pairingLogo.getBackground();
                    if (frameAnimation != null) {
                        if (frameAnimation.isRunning()) {
                            frameAnimation.stop();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only swaps the drawable while the fragment is attached to its activity.
                if (isAdded() && pairingLogo != null) {
                    pairingLogo.setImageResource(0);
                    pairingLogo.setBackgroundResource(0);
                    pairingLogo.setBackgroundResource(R.drawable.login_logo_anim_0001);
                }

            } else {
                Log.w(tag, "refreshHeaderBar - " + "isPairing: " + isPairing + " - DevicePairingInstructionsFragment.this.pairingLogo == null");
            }

            //Enable more button
            Button addButton = (Button) rootView.findViewById(R.id.button_pairing_instructions_add);
            // Restores the active icon and enables the start button once the gateway leaves the
            // pairing status.
            if (addButton != null) {
                addButton.setEnabled(true);
                addButton.setCompoundDrawablesWithIntrinsicBounds(App.appContext.getResources().getDrawable(R.drawable.tb_more_active), null, null, null);
                addButton.refreshDrawableState();
            }
        }
    }

    /**
     * Update status text in device pairing status bar
     *
     * @param isPairing boolean flag to indicate device pairing status
     */
    private void updateStatusText(boolean isPairing) {
        // Pairing shows a plain label, replacing any icon span set before.
        if (isPairing) {
            if (statusText != null) {
                statusText.setText(App.appContext.getResources().getString(R.string.pairing_explanation_status_bar_description_label_pairing));
            }
        } else {
            if (statusText != null) {
                // re-creating status text with the plus icon over the configured character range
                String charToReplace = App.appContext.getResources().getString(R.string.pairing_execution_status_info);
                // Builds the same plus-icon text as onCreateView, so leaving the pairing status
                // restores the original bar.
                SpannableStringBuilder stopSbStr = new SpannableStringBuilder(charToReplace);
                Bitmap b = BitmapFactory.decodeResource(App.appContext.getResources(), R.drawable.pairing_plus_icon_uni);
                ImageSpan stopImg = new ImageSpan(App.appContext, b, ImageSpan.ALIGN_BOTTOM);
                // The start and end positions come from integer resources and must lie within the
                // string, or setSpan throws IndexOutOfBoundsException. For example, with start 10
                // and end 11 the eleventh character is drawn as the plus icon.
                stopSbStr.setSpan(stopImg, App.appContext.getResources().getInteger(R.integer.pairing_status_text_icon_start_pos), App.appContext.getResources().getInteger(R.integer.pairing_status_text_icon_end_pos), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                statusText.setText(stopSbStr, TextView.BufferType.SPANNABLE);
            }
        }
    }

    // endregion

    // region PUBLIC METHODS

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        //inflate the view
        rootView = inflater.inflate(R.layout.fragment_pairing_instructions, container, false);


        // URL for web view
        if (getArguments() != null) {
            // Every argument is optional; a missing "videoUrl" leaves videoUrl null, which hides
            // the watch-video button further down.
            if (getArguments().containsKey("url")) {
                this.url = (String) getArguments().get("url");
            }

            if (getArguments().containsKey("deviceName")) {
                String deviceName = (String) getArguments().get("deviceName");
            }

            if (getArguments().containsKey("videoUrl")) {
                this.videoUrl = (String) getArguments().get("videoUrl");
            }
        }

        // *** CUSTOM STYLES ***
        // Define the area to present the selected option
        Dialog dialog = getDialog();
        // A dialog exists only when the fragment is shown as a dialog; then the window loses its
        // title, hides the keyboard, fills the screen and gets a rounded background.
        if (dialog != null) {
            // requestWindowFeature must run before the dialog's content is set, which is why it
            // happens here in onCreateView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            Window window = dialog.getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.drawable.rounded_dialog);
        } else {
            DrawerLayout drawer = ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout));
            // Without a dialog the fragment is embedded in the activity, so the lock mode of the
            // activity's left drawer is changed instead.
            drawer.setDrawerLockMode(2, Gravity.LEFT);
        }

        // Records a tracking event, ignores the tap while the current gateway is pairing, and
        // otherwise starts pairing, either through a confirmation dialog or directly, depending on
        // the stored preference.
        View.OnClickListener onAddClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_pairing_add, R.string.google_analytics_category_pairing);

                // If the gateway is in pairing mode no more button events are allowed
                if (Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getStatus() != null
                        && Account.getApiClient().getCurrentGateway().getStatus().equals(Constants.pairingStatus)) {
                    // Returning early here means a second pairing cannot start even if the
                    // button's enabled state is stale.
                    return;
                }

                // While the user has not opted out, starting needs confirmation; the agree button
                // then runs the same cached-gateway check as the direct path below.
                if (App.isPairingPopupShowAgain()) {
                    // On Click listener for "I agree" button
                    View.OnClickListener onStartClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closes the confirmation popup before showing an info popup or
                            // starting pairing.
                            App.infoPopup.dismiss();

                            // restricted gateways don't support this function
                            if ((Account.getApiClient() != null &&
                                    Account.getApiClient().getCurrentGateway() != null &&
                                    Account.getApiClient().getCurrentGateway().getCached())) {
                                // A cached gateway gets the "function not available" popup and
                                // pairing is not started.
                                App.showInfoPopup(
                                        getContext().getString(
                                                R.string.info_message_function_not_available_title),
                                        getContext().getString(
                                                R.string.info_message_function_not_available_message),
                                        rootView
                                );
                            } else {
                                //Updates to Device Pairing Execution Fragment
                                updateFragments(true, false, true);
                            }
                        }
                    };

                    // On Click listener for "Cancel" button
                    View.OnClickListener onDismissClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel just closes the popup and leaves the gateway alone.
                            App.infoPopup.dismiss();
                        }
                    };

                    // On click check-box listener
                    CompoundButton.OnCheckedChangeListener onCheckBoxClick = new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Stores the inverse of the checkbox, so ticking "don't show again"
                            // makes later taps skip this dialog and go straight to the
                            // cached-gateway check.
                            App.setPairingPopupShowAgain(!isChecked);
                        }
                    };

                    // The arguments are given in pairs: the cancel listener, then the agree
                    // listener, then the labels for those two buttons, then the checkbox listener
                    // and its label.
                    App.showDialog(
                            App.currentActivity.getResources().getString(R.string.dialog_start_pairing_title),
                            App.currentActivity.getResources().getString(R.string.dialog_start_pairing_message),
                            rootView,
                            onDismissClick,
                            onStartClick,
                            App.currentActivity.getResources().getString(R.string.create_account_cancel),
                            App.currentActivity.getResources().getString(R.string.dialog_start_pairing_agree),
                            onCheckBoxClick,
                            App.currentActivity.getResources().getString(R.string.dont_show_warning_again));
                } else {
                    // restricted gateways don't support this function
                    if ((Account.getApiClient() != null &&
                            Account.getApiClient().getCurrentGateway() != null &&
                            Account.getApiClient().getCurrentGateway().getCached())) {
                        // The same check as the agree button, used when the confirmation dialog is
                        // turned off.
                        App.showInfoPopup(
                                getContext().getString(
                                        R.string.info_message_function_not_available_title),
                                getContext().getString(
                                        R.string.info_message_function_not_available_message),
                                rootView
                        );
                    } else {
                        //Updates to Device Pairing Execution Fragment
                        updateFragments(true, false, true);
                    }
                }
            }
        };

        // On Click listener for "More" button
        Button btnToMorePage = (Button) rootView.findViewById(R.id.button_pairing_instructions_add);
        // The same button is disabled and re-enabled by refreshHeaderBar as the pairing status
        // changes.
        btnToMorePage.setOnClickListener(onAddClick);

        // On Click listener for "Cancel" button
        View.OnClickListener onCancelClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes this dialog; the pairing status and any pairing session stay as they
                // are.
                dismiss();
            }
        };

        // Web view presenting the pairing instructions URL
        webView = (WebView) rootView.findViewById(R.id.webView_device_pairing_instructions);
        // Kept hidden until onPageFinished, so the loading wheel shows instead of a partly drawn
        // page.
        webView.setVisibility(View.GONE);
        // setLayerType exists only from API level 11, so older devices keep their default
        // rendering.
        if (Build.VERSION.SDK_INT >= 11) {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        }
        // Returning true consumes the long press, which stops the web view's default long-press
        // handling such as text selection.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // onPageFinished also fires for the "about:blank" load issued in onPause.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(tag, "webView - onPageFinished");
                // Hides the wheel and reveals the page in one step, so the two are never visible
                // together after loading.
                hideLoadingWheel(rootView);
                webView.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
            }
        });

        //Set transparent background
        webView.setBackgroundColor(Color.argb(0, 0, 0, 0));

        //Add loading wheel to show while loading fragment's data
        addLoadingWheel((LinearLayout) rootView);

        // The cancel button only dismisses the dialog.
        Button cancelButton = (Button) rootView.findViewById(R.id.button_pairing_instructions_cancel);
        cancelButton.setOnClickListener(onCancelClick);

        Button watchVideoButton = (Button) rootView.findViewById(R.id.pairing_instructions_watch_video);

        // Without a non-empty video URL the button stays gone and has no listener.
        if (this.videoUrl != null && !this.videoUrl.isEmpty()) {
            watchVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_pairing_video, R.string.google_analytics_category_pairing);

                    // Opens the video URL with whatever app handles a view intent for it; the
                    // "force_fullscreen" extra is passed on to that app.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));

                    intent.putExtra("force_fullscreen", true);

                    // startActivity runs only when an activity resolves the intent, which avoids
                    // an ActivityNotFoundException on devices without a handler.
                    if (App.appContext.getPackageManager() != null
                            && intent.resolveActivity(App.appContext.getPackageManager()) != null) {
                        startActivity(intent);
                    }

                    Log.i(tag, "onCreateView - onWatchVideoClickListener - Video Playing....");
                }
            });
            watchVideoButton.setVisibility(View.VISIBLE);
        } else {
            watchVideoButton.setVisibility(View.GONE);
        }

        // get status text view reference
        statusText = (TextView) rootView.findViewById(R.id.pairing_instructions_status_bar_description);
        // re-creating status text with the plus icon over the configured character range
        String sbStr = App.appContext.getResources().getString(R.string.pairing_execution_status_info);
        SpannableStringBuilder stopSbStr = new SpannableStringBuilder(sbStr);
        Bitmap b = BitmapFactory.decodeResource(App.appContext.getResources(), R.drawable.pairing_plus_icon_uni);
        ImageSpan stopImg = new ImageSpan(App.appContext, b, ImageSpan.ALIGN_BOTTOM);
        // The icon range must fit the string length, just as in updateStatusText.
        stopSbStr.setSpan(stopImg, App.appContext.getResources().getInteger(R.integer.pairing_status_text_icon_start_pos),
                App.appContext.getResources().getInteger(R.integer.pairing_status_text_icon_end_pos), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        statusText.setText(stopSbStr, TextView.BufferType.SPANNABLE);

        Button btnStatusBar = (Button) rootView.findViewById(R.id.btn_pairing_instructions_status_bar);
        // Records a tracking event, then opens the execution fragment without pairing a gateway
        // and without dismissing this dialog.
        btnStatusBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_pairing_view_progress, R.string.google_analytics_category_pairing);

                // Updates to Device Pairing Execution Fragment
                updateFragments(false, false);
            }
        });

        // The logo is looked up last, but the receiver is registered only in onResume, so it is
        // set before any broadcast can reach refreshHeaderBar.
        pairingLogo = (ImageView) rootView.findViewById(R.id.pairing_instructions_imageView_logo);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the optional section number and sets the dialog style; setStyle must run here,
        // before the dialog is created.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey("section_number")) {
                sectionNumber = getArguments().getInt("section_number");
            }
        }
        // no-title dialog style
        setStyle(STYLE_NO_TITLE, R.style.CustomDialogNotFloating);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog must be non-null here, so this assumes the fragment is shown as a dialog.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // With a dim amount of 0.9 the content behind the dialog is darkened to 90 percent.
        attributes.dimAmount = 0.9f;
        attributes.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(attributes);
    }

    @Override
    public void onResume() {
        super.onResume();

        // One receiver is registered for two actions; the single unregister call in onPause
        // removes both registrations.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, new IntentFilter("onPairing"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, new IntentFilter("onGatewayStatusChanged"));

        // Force Web View to present data
        webView.loadUrl(this.url);
        // Reapplies the transparent background after the page load starts.
        webView.setBackgroundColor(Color.argb(0, 0, 0, 0));

        // show the pairing state if the selected gateway is already pairing
        if (Account.getApiClient().getCurrentGateway() != null
                && Account.getApiClient().getCurrentGateway().getStatus() != null
                && Account.getApiClient().getCurrentGateway().getStatus().equals(Constants.pairingStatus)) {
            // Broadcasts sent while the fragment was paused were missed, so a gateway that is
            // already pairing is shown in the pairing state here.
            refreshHeaderBar(true);
            updateStatusText(true);
        }
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so no broadcast reaches the views while the
        // fragment is paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
        // set web view to blank page
        webView.loadUrl("about:blank");
        // Loading a blank page stops the instructions content while paused; onResume loads the URL
        // again.
        super.onPause();
    }
    // endregion
}
