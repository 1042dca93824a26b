/*
 * Shows the "connect your panel" step as a dialog, either inside the create-account wizard or,
 * when setInSettings(true) is called first, from the settings screens. The continue button asks
 * the current gateway to send its gateway action, and the outcome arrives later as local
 * broadcasts that statusReceiver handles: pairing starts a progress animation, errors go to the
 * host activity's error dialog, and tablet readiness dismisses this dialog. In the wizard,
 * readiness then opens the third step; in settings it shows an info popup instead. The inSettings
 * flag is read in onCreateDialog, onCreateView and onStart, so it must be set before the fragment
 * is shown. The tracker set in onCreate is later used by the receiver and by showHelp.
 */
package com.teldatec.ozom.app.createaccount;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.CreateAccountActivity;
import com.teldatec.ozom.app.MainActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.app.settings.MyGatewaysFragment;
import com.teldatec.ozom.websocket.DeviceManager;

public class CreateAccountConnectPanelFragment extends DialogFragment {
    /**
     * Used only as the log tag for broadcasts with an unexpected action.
     */
    private String TAG = CreateAccountConnectPanelFragment.class.getSimpleName();

    /**
     * Assigned in onCreateView; the receiver, both animation methods and onStart look up views
     * through it. The receiver only runs between onResume and onPause, after the view exists.
     */
    private View rootView = null;
    private com.google.android.gms.analytics.Tracker tracker = null;
    /**
     * false selects the create-account wizard behaviour and true the settings behaviour; see
     * setInSettings for when it has to be written.
     */
    private boolean inSettings = false;

    /**
     * Receives only the four actions registered in onResume(), so the final else branch only logs.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // msg comes from the "message" extra and is used only in the error texts; a missing
            // extra is concatenated as "null".
            String msg;
            Button btnConnectOzomPanel = null;

            msg = intent.getStringExtra("message");
            // Looked up on every broadcast because it is only needed as the anchor for the
            // settings info popup.
            btnConnectOzomPanel = (Button) rootView.findViewById(R.id.button_create_account_connect_panel);

            if (intent.getAction().equals("onPairWifiReceived")) {
                // Pairing has been confirmed, so the animation shows progress until tablet
                // readiness stops it.
                startAnimation();
            } else if (intent.getAction().equals("onPairWifiError")) {
                showError("onPairWifiError - " + msg);
            } else if (intent.getAction().equals("onTabletReadyReceived")) {
                stopAnimation();

                // Dismissing before showing the next dialog keeps the two wizard dialogs from
                // being on screen together.
                dismiss();

                // tracker is assigned in onCreate(Bundle); in settings no event is sent and an info
                // message is anchored to the connect button instead of opening the third step.
                if (!isInSettings()) {
                    // Build and send an Event
                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                                    .setCategory(getString(R.string.google_analytics_category_create_account))
                                    .setAction(getString(R.string.google_analytics_action_create_account_panel_finished))
                                    .setLabel(getString(R.string.google_analytics_label_empty))
                                    .build()
                    );

                    // The activity's support fragment manager is used so the third step outlives
                    // this dismissed dialog.
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    CreateAccountThirdStepFragment dialog = new CreateAccountThirdStepFragment();
                    dialog.show(fm, "fragment_create_account_three_finished_layout");
                } else {
                    App.showInfoPopup(getResources().getString(R.string.info_message_connect_ozom_panel_title),
                            getResources().getString(R.string.info_message_connect_ozom_panel_message),
                            btnConnectOzomPanel);
                }
            } else if (intent.getAction().equals("onTabletReadyError")) {
                showError("onTabletReadyError - " + msg);
            } else {
                Log.w(TAG, "other intent received: " + intent.getAction());
            }
        }
    };

    /**
     * Fragments are recreated by the framework through a public no-argument constructor, so this
     * must remain.
     */
    public CreateAccountConnectPanelFragment() {
        super();
    }

    /**
     * Returns a new instance.
     *
     * @param sectionNumber The position of the section.
     * @return A new instance of fragment CreateAccountConnectPanelFragment.
     */
    public static CreateAccountConnectPanelFragment newInstance(int sectionNumber) {
        CreateAccountConnectPanelFragment fragment = new CreateAccountConnectPanelFragment();
        Bundle args = new Bundle();
        // Stored in the arguments bundle so the value survives recreation of the fragment.
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        // attachToRoot is false because the dialog or container adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_create_account_connect_panel, container,
                false);

        // getDialog() can return null, so the window is adjusted only when a dialog exists.
        final Dialog dialog = getDialog();

        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            // Both dimensions are MATCH_PARENT, so the dialog fills the screen over the
            // rounded_dialog background.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.drawable.rounded_dialog);
        }
        // In settings the wizard branding, page indicator and support bar are hidden.
        if (isInSettings()) {
            ImageView logo = (ImageView) rootView.findViewById(R.id.create_account_connect_panel_imageView_logo);
            logo.setVisibility(View.GONE);

            View pageIndicator = rootView.findViewById(R.id.layout_placeholder_caOne_pageIndicator);
            pageIndicator.setVisibility(View.GONE);

            View supportBar = rootView.findViewById(R.id.layout_placeholder_support_bar);
            supportBar.setVisibility(View.GONE);
        }

        // Each view is null-checked here, so a layout without one of these ids does not throw.
        if (isInSettings()) {
            ImageView logo = (ImageView) rootView.findViewById(R.id.create_account_connect_panel_imageView_logo);
            if (logo != null) {
                logo.setVisibility(View.GONE);
            }

            View pageIndicator = rootView.findViewById(R.id.layout_placeholder_caTwo_pageIndicator);
            if (pageIndicator != null) {
                pageIndicator.setVisibility(View.GONE);
            }

            View supportBar = rootView.findViewById(R.id.layout_placeholder_support_bar);
            if (supportBar != null) {
                supportBar.setVisibility(View.GONE);
            }
        }

        View.OnClickListener continueClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only starts the gateway action; the result is handled by statusReceiver once
                // broadcasts arrive.
                DeviceManager mAccount = Account.getApiClient();
                mAccount.getCurrentGateway().sendGatewayAction();
            }

        };

        Button buttonContinue = (Button) rootView.findViewById(R.id.button_create_account_connect_panel);
        buttonContinue.setOnClickListener(continueClickListener);

        View.OnClickListener helpClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showHelp();
            }

        };

        Button buttonHelp = (Button) rootView.findViewById(R.id.button_create_account_connect_panel_help);
        buttonHelp.setOnClickListener(helpClickListener);

        View.OnClickListener cancelClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In the wizard, cancelling logs out, and the cast requires the host to be a
                // CreateAccountActivity; in settings it goes back to My Gateways.
                if (!isInSettings()) {
                    dismiss();

                    final CreateAccountActivity activity = (CreateAccountActivity) getActivity();
                    activity.logout();
                } else {
                    returnToMyGateways();
                }
            }

        };

        Button buttonCancel = (Button) rootView.findViewById(R.id.button_connect_panel_cancel);
        if (!isInSettings()) {
            // Only the wizard relabels the button as logout; in settings the layout's text is
            // kept.
            buttonCancel.setText(getResources().getText(R.string.title_section_logout));
        }
        buttonCancel.setOnClickListener(cancelClickListener);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // CustomDialogNotFloating together with STYLE_NO_TITLE gives a titleless, non-floating
        // dialog window.
        setStyle(STYLE_NO_TITLE, R.style.CustomDialogNotFloating);

        tracker = App.getTracker(App.TrackerType.APP_TRACKER);

        tracker.setScreenName("create_account_panel");

        // A screen view hit is sent on every onCreate, including recreation after a configuration
        // change.
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    public boolean isInSettings() {
        return inSettings;
    }

    public void returnToMyGateways() {
        // Reuses the existing My Gateways instance found by tag; when none exists, nothing is
        // replaced and this dialog stays open.
        MyGatewaysFragment myGateways = (MyGatewaysFragment) getFragmentManager().findFragmentByTag("MyGatewaysFragment");

        if (myGateways != null) {
            // Added to the back stack so back navigation from My Gateways returns through this
            // transaction.
            getFragmentManager().beginTransaction().replace(R.id.settingsContainer, myGateways, "MyGatewaysFragment")
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack("MyGatewaysFragment")
                    .commit();

            dismiss();
        }
    }

    public void showHelp() {
        FragmentManager fm = getActivity().getSupportFragmentManager();

        // In the wizard the help opens as its own dialog after an analytics event. In settings it
        // replaces settingsContainer in connected mode, without a back stack entry and without an
        // event.
        if (!isInSettings()) {
            // Build and send an Event
            tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.google_analytics_category_create_account))
                            .setAction(getString(R.string.google_analytics_action_create_account_panel_help))
                            .setLabel(getString(R.string.google_analytics_label_empty))
                            .build()
            );

            ConnectPanelHelpFragment dialog = new ConnectPanelHelpFragment();
            dialog.show(fm, "fragment_create_account_connect_panel_help");
        } else {
            ConnectPanelHelpFragment connectPanelHelp = new ConnectPanelHelpFragment();
            connectPanelHelp = ConnectPanelHelpFragment.newInstance(1);
            connectPanelHelp.setConnectedMode(true);
            fm
                    .beginTransaction()
                    .replace(R.id.settingsContainer, connectPanelHelp, "CreateAccountPanelHelpFragment")
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
        }

        // Both branches close this dialog, so the help screen replaces it rather than stacking on
        // top of it.
        dismiss();
    }

    public void startAnimation() {
        final ImageView imageView = (ImageView) rootView.findViewById(R.id.create_account_connect_panel_imageView_animation);

        if (imageView != null) {
            // The view's background must be an AnimationDrawable; the null checks only cover a
            // missing view or background.
            AnimationDrawable animation = (AnimationDrawable) imageView.getBackground();

            if (animation != null) {
                animation.start();
            }

            // The view is made visible after start, so the first frames run while it appears.
            imageView.setVisibility(View.VISIBLE);
        }
    }

    public void stopAnimation() {
        final ImageView imageView = (ImageView) rootView.findViewById(R.id.create_account_connect_panel_imageView_animation);

        if (imageView != null) {
            AnimationDrawable animation = (AnimationDrawable) imageView.getBackground();

            if (animation != null) {
                animation.stop();
            }

            // Hidden again after the animation stops, which leaves no frozen frame on screen.
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result;

        if (!isInSettings()) {
            result = super.onCreateDialog(savedInstanceState);
            // Only the wizard dialog gets the DialogAnimation enter and exit animations; the
            // settings dialog uses the default ones.
            result.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        } else {
            result = super.onCreateDialog(savedInstanceState);
        }

        return result;
    }

    public void showError(String message) {
        // The error is routed to whichever of the two known host activities is attached; any other
        // host shows nothing.
        if (getActivity() instanceof CreateAccountActivity) {
            ((CreateAccountActivity) getActivity()).setErrorMessage(message);
            ((CreateAccountActivity) getActivity()).getErrorDialog().show();
        } else if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setErrorMessage(message);
            ((MainActivity) getActivity()).getErrorDialog().show();
        }
    }

    @Override
    public void onStart() {
        // 0.5 darkens the content behind the dialog by half once FLAG_DIM_BEHIND is set below.
        float fadeDim = 0.5f;

        super.onStart();

        final Dialog dialog = getDialog();

        if (dialog != null) {
            Window window = dialog.getWindow();

            WindowManager.LayoutParams lp = window.getAttributes();
            lp.dimAmount = fadeDim;
            lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

            window.setAttributes(lp);
        }

        // In the wizard, the page indicator is redrawn with steps one and two marked done and step
        // three marked current.
        if (!isInSettings()) {
            TextView textView = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_one_text);
            textView.setTextColor(getActivity().getResources().getColor(R.color.blue_corp));
            ImageView imageView = (ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_one);
            imageView.setImageResource(R.drawable.stage_done);
            textView = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_one_label);
            textView.setTextColor(getActivity().getResources().getColor(R.color.white));
            textView = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_two_text);
            ImageView separator = (ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_separation_current);
            separator.setVisibility(View.VISIBLE);
            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
            // DENSITY_DEFAULT is 160, so the density comes from the horizontal dpi; for example,
            // xdpi 320 gives 2.0 and a left margin of round(2.0 * 220) = 440 px.
            float logical_density = metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT;
            RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lparams.setMargins(Math.round(logical_density * 220), 0, 0, 0);
            // The new WRAP_CONTENT params replace the separator's layout rules, so only this left
            // margin positions it.
            separator.setLayoutParams(lparams);
            textView.setTextColor(getActivity().getResources().getColor(R.color.blue_corp));
            imageView = (ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_two);
            imageView.setImageResource(R.drawable.stage_done);
            textView = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_two_label);
            textView.setTextColor(getActivity().getResources().getColor(R.color.white));
            textView = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_three_text);
            textView.setTextColor(getActivity().getResources().getColor(R.color.blue_corp));
            imageView = (ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_three);
            imageView.setImageResource(R.drawable.stage_current);
            textView = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_three_label);
            textView.setTextColor(getActivity().getResources().getColor(R.color.blue_corp));
        }
    }

    public void setInSettings(boolean inSettings) {
        // Must be called before the dialog is shown, since onCreateDialog, onCreateView and
        // onStart read the flag while setting up.
        this.inSettings = inSettings;
    }

    /**
     * The back key: the same as the cancel button, logout in the create-account flow and My
     * Gateways in settings.
     */
    public void handleBackPressed() {
        if (!isInSettings()) {
            // The host is cast to CreateAccountActivity, so back handling in wizard mode requires
            // that activity.
            dismiss();
            ((CreateAccountActivity) getActivity()).logout();
        } else {
            returnToMyGateways();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // One receiver is registered once per action; the single unregisterReceiver in onPause() removes
        // all four registrations.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, new IntentFilter("onPairWifiReceived"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, new IntentFilter("onPairWifiError"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, new IntentFilter("onTabletReadyReceived"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, new IntentFilter("onTabletReadyError"));
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause() stops broadcasts from reaching the receiver once this
        // teardown begins.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);

        // The base onPause runs last, after the receiver has already been removed.
        super.onPause();
    }
}
