/*
 * Runs the last screen of account creation as a full-screen dialog, or, in settings mode, the
 * final screen before the gateway list. onCreate restores settingsMode, applies the dialog style,
 * sends a screen view to analytics and reads the BOX_UNIT_TYPE argument. onCreateDialog and
 * onCreateView then build the dialog and its views from settingsMode, carBoxUnit and the phone
 * check. onStart dims the window and marks the stage indicator. The enter button leads to
 * onFirstLoginSuccess; the continue-later button and the back key lead to cancelAccountCreation,
 * which asks for confirmation before ending the activity.
 */
package com.teldatec.ozom.app.createaccount;

import android.support.v4.app.FragmentTransaction;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.CreateAccountActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.app.settings.MyGatewaysFragment;
import com.teldatec.ozom.helpers.PhoneCheck;

public class CreateAccountFinishedFragment extends android.support.v4.app.DialogFragment {
    /**
     * Tag for every log line written by this fragment.
     */
    private static final String TAG = CreateAccountFinishedFragment.class.getSimpleName ();

    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Defaults to false and is read when the dialog, the views and the stage indicator are built,
     * so it has to be set before the dialog is created; it is saved under "settings_mode" and
     * restored in onCreate.
     */
    private boolean settingsMode = false;
    /**
     * Only changes the finished text and the enter label in onCreateView; onCreate sets it again
     * from the arguments whenever BOX_UNIT_TYPE is present.
     */
    private boolean carBoxUnit = false;

    /**
     * Null until onCreateView runs; onStart and cancelAccountCreation look up views and pass the
     * dialog anchor through this field.
     */
    private View rootView;
    /**
     * Assigned in onCreate; every click handler sends events through it, so those handlers depend
     * on onCreate having run first.
     */
    private com.google.android.gms.analytics.Tracker tracker;
    
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getStringExtra ("message");
        }
    };

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static CreateAccountFinishedFragment newInstance (int sectionNumber) {
        // Only the section number is stored, so carBoxUnit stays false unless the caller also puts
        // BOX_UNIT_TYPE into these arguments.
        CreateAccountFinishedFragment fragment = new CreateAccountFinishedFragment ();
        Bundle args = new Bundle ();
        args.putInt (ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments (args);
        return fragment;
    }

    /**
     * Android needs a public no-argument constructor to recreate the fragment from its saved
     * state.
     */
    public CreateAccountFinishedFragment () {
    }

    // builds the view and configures the dialog window
    @Override 
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate (R.layout.fragment_create_account_finished_layout, container, false);
        // The local variable shadows the field, so the field is assigned explicitly for later use
        // by onStart and cancelAccountCreation.
        this.rootView = rootView;

        // getDialog returns null when the fragment is not shown as a dialog, and then all window
        // setup is skipped.
        Dialog dialog = getDialog ();
        if (dialog != null) {
            //set dialog attributes
            dialog.requestWindowFeature (android.view.Window.FEATURE_NO_TITLE);
            // set window size
            final Window dialogWindow = dialog.getWindow ();

            if (dialogWindow != null) {
                // Keeps the keyboard hidden when the dialog opens and pans the window rather than
                // resizing it.
                dialogWindow.setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                WindowManager.LayoutParams lp = dialogWindow.getAttributes ();
                // onStart later sets 0.9 together with FLAG_DIM_BEHIND, so 0.9 is the value in
                // effect once the dialog is shown.
                lp.dimAmount = 0.8f;
                dialog.getWindow ().setAttributes (lp);
                // The dialog fills the whole screen, and the rounded drawable replaces the default
                // window background.
                dialogWindow.setLayout (WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                dialogWindow.setBackgroundDrawableResource(R.drawable.rounded_dialog);
            }
        }

        if (isSettingsMode()) {
            // we do not need the stage-indicator and support-infos (editable label and help icon)
            // in the final view of settings, we only want to show the click-able buttons
            View l_pageIndicator = rootView.findViewById (R.id.layout_placeholder_ca_fin_pageIndicator);
            if (l_pageIndicator != null) l_pageIndicator.setVisibility (View.GONE);
            View l_editableLabelSupport = rootView.findViewById (R.id.layout_placeholder_support_bar);
            if (l_editableLabelSupport != null) l_editableLabelSupport.setVisibility (View.GONE);

            // Unlike the two placeholder views above, these two lookups are used without a null
            // check, so the layout must contain both ids.
            RelativeLayout l_layoutStageNumber = (RelativeLayout) rootView.findViewById (R.id.create_account_finished_layout_stage_number);
            l_layoutStageNumber.setVisibility (View.GONE);

            TextView l_labelInfo = (TextView) rootView.findViewById (R.id.create_account_finished_text_label_info);
            l_labelInfo.setVisibility (View.VISIBLE);
        }

        // phone-specs
        ImageView l_logoView = (ImageView) rootView.findViewById (R.id.create_account_finished_imageView_logo);
        // The logo is visible only on a non-phone device outside settings mode; a phone, or any
        // device in settings mode, hides it.
        if (isSettingsMode() || PhoneCheck.isPhone ()) {
            l_logoView.setVisibility (View.GONE);
        } else {
            if (!isSettingsMode() && !PhoneCheck.isPhone ()) {
                l_logoView.setVisibility (View.VISIBLE);
            }
        }

        // Reports the click under the settings category or the create-account category, depending
        // on the mode, before handing over to onFirstLoginSuccess.
        View.OnClickListener onEnterClickListener = new View.OnClickListener () {
            @Override
            public void onClick (View arg0) {
                tracker.send (new com.google.android.gms.analytics.HitBuilders.EventBuilder ()
                        .setCategory (isSettingsMode() ? getString (R.string.google_analytics_category_settings) : getString (R.string.google_analytics_category_create_account))
                        .setAction (getString (R.string.google_analytics_action_create_account_page8_continue))
                        .setLabel (getString (R.string.google_analytics_label_empty))
                        .build ());
                onFirstLoginSuccess ();
            }   
        };
        Button l_enterButton = (Button) rootView.findViewById (R.id.button_create_account_finished_choice_enter);
        l_enterButton.setOnClickListener (onEnterClickListener);
        // In settings mode the enter button gets its own label; the car branch further down can
        // still overwrite it.
        if (isSettingsMode()) { // another text for the enter-button in settings mode
            l_enterButton.setText (getResources ().getString (R.string.create_account_finished_choice_enter_text_settings));
        }

        TextView l_checkmark = (TextView) rootView.findViewById (R.id.create_account_finished_imageView);
        l_checkmark.setText (getResources ().getString (R.string.create_account_stage_3_label_bold));

        // Always reported under the create-account category, because this button is hidden in
        // settings mode.
        View.OnClickListener onContinueLaterClickListener = new View.OnClickListener () {
            @Override
            public void onClick (View arg0) {
                tracker.send (new com.google.android.gms.analytics.HitBuilders.EventBuilder ()
                        .setCategory (getString (R.string.google_analytics_category_create_account))
                        .setAction (getString (R.string.google_analytics_action_create_account_page8_cancel))
                        .setLabel (getString (R.string.google_analytics_label_empty))
                        .build ());
                cancelAccountCreation ();
            }   
        };
        Button l_continueLaterButton = (Button) rootView.findViewById (R.id.button_create_account_finished_continue_later);
        l_continueLaterButton.setOnClickListener (onContinueLaterClickListener);
        if (isSettingsMode()) {
            // in settings-mode, hide this button
            l_continueLaterButton.setVisibility (View.GONE);
        }

        // if enabled, we use other strings and label to show, that this enter-button
        // is for car-box-units
        if (isCarBoxUnit()) {
            // This runs after the settings-mode label, so when both flags are true the enter
            // button shows the car text.
            TextView l_finishedText = (TextView) rootView.findViewById (R.id.create_account_finished_text);
            l_finishedText.setText (R.string.create_account_completely_finished_text_car);
            l_enterButton.setText (R.string.create_account_finished_choice_enter_text_car);
        }
        
        return rootView;
    }

    // sets the dialog style, reports the screen and reads the box unit type
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // A saved value takes precedence over whatever the setter stored; without a saved value
        // the current field stays.
        if (savedInstanceState != null) {
            settingsMode = savedInstanceState.getBoolean ("settings_mode", settingsMode);
        }
        // The style has to be set here, before onCreateDialog builds the dialog that uses
        // getTheme.
        setStyle (STYLE_NO_TITLE, R.style.CustomDialogNotFloating);

        tracker = App.getTracker (App.TrackerType.APP_TRACKER);

        // A screen view is sent every time onCreate runs, including when the fragment is
        // recreated.
        tracker.setScreenName (getString (R.string.google_analytics_screen_create_account_page8));
        tracker.send (new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder ().build ());

        // check, if to enable car-specific -> change text and button-label
        if (getArguments () != null && getArguments ().containsKey ("BOX_UNIT_TYPE")) {
            String boxUnitType = getArguments ().getString ("BOX_UNIT_TYPE");
            if (boxUnitType != null) {
                Log.i (TAG, "onCreate - boxUnitType: " + boxUnitType);
                setCarBoxUnit (boxUnitType.equals ("BOX_UNIT_TYPE_CAR"));
            }
        }
    }

    public boolean isSettingsMode() {
        return this.settingsMode;
    }

    public boolean isCarBoxUnit() {
        return this.carBoxUnit;
    }

    /**
     * Reached from the continue-later button and from the back key outside settings mode; it only
     * opens a confirmation popup, and each choice gets its own listener.
     */
    public void cancelAccountCreation () {
        Log.i (TAG, "cancelAccountCreation");

        // open a dialog in order to inform the user about finishing the account-creation-process
        View.OnClickListener onInfoAgreeClickListener = new View.OnClickListener () {
            @Override
            public void onClick (View arg0) {
                tracker.send (new com.google.android.gms.analytics.HitBuilders.EventBuilder ()
                        .setCategory (getString (R.string.google_analytics_category_create_account))
                        .setAction (getString (R.string.google_analytics_action_create_account_cancel_confirm_yes))
                        .setLabel (getString (R.string.google_analytics_label_empty))
                        .build ());
                App.infoPopup.dismiss ();

                dismiss ();

                android.support.v4.app.FragmentActivity activity = getActivity ();
                if (activity != null && activity instanceof CreateAccountActivity) {
                    ((CreateAccountActivity) activity).onAccountCreationCancelled ();
                    activity.finish ();
                } else {
                    Log.w (TAG, "onCreateView - onCancelClickListener - activity null or not instanceof CreateAccountActivity");
                }
            }   
        };
        // Declining closes just the popup, so this dialog stays open on its final page.
        View.OnClickListener onInfoCancelClickListener = new View.OnClickListener () {
            @Override
            public void onClick (View arg0) {
                tracker.send (new com.google.android.gms.analytics.HitBuilders.EventBuilder ()
                        .setCategory (getString (R.string.google_analytics_category_create_account))
                        .setAction (getString (R.string.google_analytics_action_create_account_cancel_confirm_no))
                        .setLabel (getString (R.string.google_analytics_label_empty))
                        .build ());
                App.infoPopup.dismiss ();
            }   
        };

        // Each button text is a large bold headline with a small line underneath, rendered from
        // HTML.
        Spanned infoTextAgreeFormatted = Html.fromHtml ("<big><b>" + 
                getResources ().getString (R.string.dialog_cancel_create_account_agree_big) + 
                "</b></big>" + 
                "<br/><small>" + 
                getResources ().getString (R.string.dialog_cancel_create_account_agree_small) +
                "</small>");
        Spanned infoTextCancelFormatted = Html.fromHtml ("<big><b>" + 
                getResources ().getString (R.string.dialog_cancel_create_account_cancel_big) + 
                "</b></big><br/>" +
                "<small>" + 
                getResources ().getString (R.string.dialog_cancel_create_account_cancel_small) +
                "</small>");

        // Cancel comes before agree in both the listener pair and the text pair, and the two
        // orders have to match.
        App.showDialog (App.currentActivity.getResources ().getString (R.string.dialog_cancel_create_account_title),
                App.currentActivity.getResources ().getString (R.string.dialog_cancel_create_account_message_last_page),
                rootView,
                onInfoCancelClickListener,
                onInfoAgreeClickListener,
                infoTextCancelFormatted,
                infoTextAgreeFormatted);  
    }
    

    // closes this dialog and either hands over to the activity
    // or, in settings mode, shows the gateway list
    public void onFirstLoginSuccess () {
        // In the create flow the dialog is closed first, then a CreateAccountActivity host is
        // told, with the string "onFirstLoginSuccess", that creation is complete.
        if (!isSettingsMode()) {
            dismiss ();

            android.support.v4.app.FragmentActivity activity = getActivity ();
            if (activity instanceof CreateAccountActivity) {
            	((CreateAccountActivity) activity).onAccountCreationFinished ("onFirstLoginSuccess");
            }
        } else { // settings
            // In settings mode an existing gateway list is reused by its tag, or a new one is made
            // with section number 1.
            MyGatewaysFragment f = (MyGatewaysFragment) getFragmentManager ().findFragmentByTag ("MyGatewaysFragment");
            if (f == null) {
                new MyGatewaysFragment ();
                f = MyGatewaysFragment.newInstance (1);
                Log.w (TAG, "onCancelClickInSettingsMode - MyGatewaysFragment not found - newly created");
            }
            if (f != null) {
                // It replaces the content of settingsContainer and is added to the back stack, so
                // pressing back returns to the previous settings screen; this dialog is dismissed
                // only after the commit.
                getFragmentManager ().beginTransaction ().replace (R.id.settingsContainer, f, "MyGatewaysFragment").setTransition (FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack ("MyGatewaysFragment").commit ();
                dismiss ();
            } else {
                Log.w (TAG, "onCancelClickInSettingsMode - MyGatewaysFragment not found, recreation failed");
            }
        }
    }

    // outside settings mode the back key asks before cancelling the account creation
    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {
        Dialog dialog = null;
        // In settings mode the default dialog is used, so the back key simply cancels it without
        // asking.
        if (!isSettingsMode()) {
	        // Outside settings mode the back key does not close the dialog but goes through the
	        // cancel confirmation.
	        dialog = new Dialog (getActivity (), getTheme ()) {
	            @Override
	            public void onBackPressed () {
		            cancelAccountCreation ();
	            }
	        };
	        Window window = dialog.getWindow ();
	        WindowManager.LayoutParams wlp = window.getAttributes ();

	        // The animation style is written into the window attributes when the dialog is
	        // created.
	        wlp.windowAnimations = R.style.DialogAnimation;
	    } else {
	    	dialog = super.onCreateDialog (savedInstanceState);
	    }

        return dialog;
    }

    // dims the background and updates the stage indicator
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window dialogWindow = getDialog().getWindow();
            WindowManager.LayoutParams wlp = dialogWindow.getAttributes();
            wlp.dimAmount = 0.9f; // increase default from 0.5f
            // FLAG_DIM_BEHIND turns dimming on, and only then does dimAmount take effect.
            wlp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            dialogWindow.setAttributes(wlp);
        }

        // This relies on rootView, which onCreateView assigns before onStart runs, and it only
        // applies outside settings mode, where the stage indicator stays visible.
        if (!isSettingsMode()) {
            // stage 1 => done with checkmark
            ((TextView) rootView.findViewById (R.id.create_account_imageView_page_indication_one_text)).
                    setTextColor (getActivity ().getResources ().getColor (R.color.white));
            ((ImageView) rootView.findViewById (R.id.create_account_imageView_page_indication_one)).
                    setImageResource (R.drawable.stage_done);
            TextView one = (TextView) rootView.findViewById (R.id.create_account_imageView_page_indication_one_label);
            one.setText (getActivity ().getResources ().getString (R.string.create_account_stage_check_mark));
            one.setTextColor (getActivity ().getResources ().getColor (R.color.white));

            // current-stage separator
            ImageView current = ((ImageView) rootView.findViewById (R.id.create_account_imageView_page_indication_separation_current));
            current.setVisibility (View.VISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Converts 200 units to pixels using the horizontal dpi against the 160 dpi baseline;
            // for example, xdpi 320 gives 320 / 160 * 200 = 400 pixels of left margin.
            int xdpi = Math.round (getActivity ().getResources ().getDisplayMetrics ().xdpi / DisplayMetrics.DENSITY_DEFAULT * 200);
            params.setMargins (xdpi, 0, 0, 0);
            current.setLayoutParams (params);

            // stage 2 => done with checkmark
            ((TextView) rootView.findViewById (R.id.create_account_imageView_page_indication_two_text)).
                    setTextColor (getActivity ().getResources ().getColor (R.color.white));
            ((ImageView) rootView.findViewById (R.id.create_account_imageView_page_indication_two)).
                    setImageResource (R.drawable.stage_done);
            TextView two = (TextView) rootView.findViewById (R.id.create_account_imageView_page_indication_two_label);
            two.setText (getActivity ().getResources ().getString (R.string.create_account_stage_check_mark));
            two.setTextColor (getActivity ().getResources ().getColor (R.color.white));

            // stage 3 hidden, stage 4 => done with checkmark
            ((LinearLayout) rootView.findViewById (R.id.create_account_linearLayout_page_indication_three)). 
                    setVisibility (View.GONE);
            ((TextView) rootView.findViewById (R.id.create_account_imageView_page_indication_four_text)). 
                    setTextColor (getActivity ().getResources ().getColor (R.color.blue_corp));
            ((ImageView) rootView.findViewById (R.id.create_account_imageView_page_indication_four)).
                    setImageResource (R.drawable.stage_done);
            TextView four = (TextView) rootView.findViewById (R.id.create_account_imageView_page_indication_four_label);
            four.setTextColor (getActivity ().getResources ().getColor (R.color.white));
            four.setText (getActivity ().getResources ().getString (R.string.create_account_stage_check_mark));
        }
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState (outState);
        // Only settingsMode is saved; carBoxUnit is read again from the fragment arguments in
        // onCreate.
        outState.putBoolean ("settings_mode", settingsMode);
    }

    /**
     * Has to be called before the dialog is created, because onCreateDialog and onCreateView read
     * the flag only once while building.
     */
    public void setSettingsMode(boolean settingsMode) {
        this.settingsMode = settingsMode;
    }

    /**
     * If the arguments contain BOX_UNIT_TYPE, onCreate overwrites this value before onCreateView
     * reads it.
     */
    public void setCarBoxUnit(boolean carBoxUnit) {
        this.carBoxUnit = carBoxUnit;
    }
}
