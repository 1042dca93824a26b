/*
 * Shows the step where the user picks one of three boxes, either inside the account-creation flow
 * or from settings, depending on settingsMode. In the creation flow it is a full-screen dialog
 * with a page indicator, and pressing back asks the user to confirm cancelling. In settings mode
 * the indicator is hidden and each navigation replaces the fragment in settingsContainer, with a
 * back-stack entry. Each box click sends an analytics event, then opens
 * CreateAccountInstructionsFragment with a "boxMode" argument of "boxMode_1", "boxMode_2" or
 * "boxMode_3". onCreate must run before any click, because it sets the tracker that every handler
 * uses.
 */
package com.teldatec.ozom.app.createaccount;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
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

import com.google.android.gms.analytics.HitBuilders;
import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.CreateAccountActivity;
import com.teldatec.ozom.app.MainActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.app.settings.MyGatewaysFragment;
import com.teldatec.ozom.helpers.PhoneCheck;

/**
 * Dialog for choosing a box, with two behaviours that are switched by settingsMode.
 */
public class CreateAccountChooseBoxFragment extends android.support.v4.app.DialogFragment {
    /**
     * Log tag built from the class's simple name.
     */
    private static final String TAG = CreateAccountChooseBoxFragment.class.getSimpleName();
    /**
     * Inflated layout, kept so that onStart() and cancelAccountCreation() can reach it after
     * onCreateView() returns.
     */
    private View rootView;
    /**
     * Shared analytics tracker, assigned in onCreate(); every click handler calls it without a
     * null check.
     */
    private com.google.android.gms.analytics.Tracker tracker;
    /**
     * False for the account-creation flow and true when opened from settings. It is read in
     * onCreateDialog(Bundle), onCreateView(...) and every click handler, so it must be set before the dialog and view are
     * created.
     */
    private boolean settingsMode = false;

    /**
     * Reads the "message" extra of a local broadcast; onPause() unregisters this receiver from
     * LocalBroadcastManager.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
        }
    };

    /**
     * Puts sectionNumber into the arguments under "section_number". It does not set settingsMode,
     * so callers wanting settings behaviour still call setSettingsMode(true).
     */
    public static CreateAccountChooseBoxFragment newInstance(int sectionNumber) {
        CreateAccountChooseBoxFragment fragment = new CreateAccountChooseBoxFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the dialog or fragment manager adds the view itself.
        final View mainView = inflater.inflate(R.layout.fragment_create_account_choose_box, container, false);
        rootView = mainView;

        // getDialog() returns null when the fragment is not shown as a dialog; in that case all
        // window setup is skipped.
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Must run before the dialog's content is set, which happens after onCreateView()
            // returns.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            // MATCH_PARENT in both directions makes the dialog window fill the screen.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            WindowManager.LayoutParams windowlayoutParams = window.getAttributes();
            // onStart() later sets dimAmount to 0.9 with FLAG_DIM_BEHIND, so this 0.8 only holds until
            // onStart() runs.
            windowlayoutParams.dimAmount = 0.8f;
            dialog.getWindow().setAttributes(windowlayoutParams);

            window.setBackgroundDrawableResource(R.drawable.rounded_dialog);
        }

        // Settings mode has no step indicator or support bar; each is hidden only if the layout
        // contains it.
        if (getSettingsMode()) {
            View view = mainView.findViewById(R.id.layout_placeholder_caOne_pageIndicator);
            if (view != null) {
                view.setVisibility(View.GONE);
            }

            view = mainView.findViewById(R.id.layout_placeholder_support_bar);
            if (view != null) {
                view.setVisibility(View.GONE);
            }

            TextView labelInfo = (TextView) mainView.findViewById(R.id.create_account_choose_box_label_info);
            labelInfo.setText(getResources().getString(R.string.create_account_choose_box_label_settings));
        }

        ImageView ozomLogo = (ImageView) mainView.findViewById(R.id.create_account_choose_box_imageView_logo);

        // The logo shows only in the creation flow on a device PhoneCheck does not class as a
        // phone; any other combination hides it.
        if (getSettingsMode() || PhoneCheck.isPhone()) {
            ozomLogo.setVisibility(View.GONE);
        }
        else {
            if (!getSettingsMode() && !PhoneCheck.isPhone()) {
                ozomLogo.setVisibility(View.VISIBLE);
            }
        }

        // Shared by the continue-later button. It logs the same action in both modes, with the
        // category chosen by mode, then asks to cancel the flow or returns to MyGatewaysFragment
        // in settings mode.
        View.OnClickListener onCancelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getSettingsMode() ? getString(R.string.google_analytics_category_settings) : getString(R.string.google_analytics_category_create_account))
                        .setAction(getString(R.string.google_analytics_action_create_account_page4_cancel))
                        .setLabel(getString(R.string.google_analytics_label_empty))
                        .build());

                if (!getSettingsMode()) {
                    cancelAccountCreation();
                }
                else {
                    showMyGateways();
                }
            }
        };

        Button buttonContinueLater = (Button) mainView.findViewById(R.id.button_create_account_choose_box_continue_later);
        buttonContinueLater.setOnClickListener(onCancelClickListener);

        // In settings mode the same button is labelled as a plain cancel.
        if (getSettingsMode()) {
            buttonContinueLater.setText(getResources().getString(R.string.create_account_cancel));
        }

        // Box one. The three box handlers differ only in their analytics action and their
        // "boxMode" value.
        View.OnClickListener onButtonOneClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getSettingsMode() ? getString(R.string.google_analytics_category_settings) : getString(R.string.google_analytics_category_create_account))
                        .setAction(getString(R.string.google_analytics_action_create_account_page4_select_box1))
                        .setLabel(getString(R.string.google_analytics_label_empty))
                        .build());

                FragmentManager fm = getActivity().getSupportFragmentManager();

                CreateAccountInstructionsFragment newFragment;

                if (getSettingsMode()) {
                    newFragment = new CreateAccountInstructionsFragment();
                    newFragment = CreateAccountInstructionsFragment.newInstance(1);
                }
                else {
                    newFragment = new CreateAccountInstructionsFragment();
                }

                // The instructions fragment reads the chosen box from the "boxMode" key of these
                // arguments.
                Bundle bundle = new Bundle();
                bundle.putString("boxMode", "boxMode_1");
                newFragment.setArguments(bundle);

                // In settings mode the host is cast to MainActivity, so this branch needs that
                // activity as host. The settings container is made visible before the replace is
                // committed.
                if (getSettingsMode()) {
                    ((MainActivity) getActivity()).showContainer(R.id.settingsContainer);
                    // commit() runs asynchronously, so setting the mode here still comes before
                    // the new fragment's lifecycle starts.
                    newFragment.setSettingsMode(true);
                    fm.beginTransaction().replace(R.id.settingsContainer, newFragment, "CreateAccountInstructionsBoxFragment").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack("CreateAccountInstructionsBoxFragment").commit();
                }
                else {
                    // Outside settings mode the instructions are shown through a(fm, tag), and
                    // this fragment's dismiss() runs right after.
                    newFragment.show(fm, "fragment_create_account_instructions_box");
                    dismiss();
                }
            }
        };

        LinearLayout layoutBoxOne = (LinearLayout) mainView.findViewById(R.id.create_account_choose_box_one_layout);
        layoutBoxOne.setOnClickListener(onButtonOneClickListener);

        // Box two; same steps as box one, with "boxMode_2".
        View.OnClickListener onButtonTwoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getSettingsMode() ? getString(R.string.google_analytics_category_settings) : getString(R.string.google_analytics_category_create_account))
                        .setAction(getString(R.string.google_analytics_action_create_account_page4_select_box2))
                        .setLabel(getString(R.string.google_analytics_label_empty))
                        .build());

                FragmentManager fm = getActivity().getSupportFragmentManager();

                CreateAccountInstructionsFragment newFragment;

                if (getSettingsMode()) {
                    newFragment = new CreateAccountInstructionsFragment();
                    newFragment = CreateAccountInstructionsFragment.newInstance(1);
                }
                else {
                    newFragment = new CreateAccountInstructionsFragment();
                }

                Bundle bundle = new Bundle();
                bundle.putString("boxMode", "boxMode_2");
                newFragment.setArguments(bundle);

                if (getSettingsMode()) {
                    ((MainActivity) getActivity()).showContainer(R.id.settingsContainer);
                    newFragment.setSettingsMode(true);
                    fm.beginTransaction().replace(R.id.settingsContainer, newFragment, "CreateAccountInstructionsBoxFragment").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack("CreateAccountInstructionsBoxFragment").commit();
                }
                else {
                    newFragment.show(fm, "fragment_create_account_instructions_box");
                    dismiss();
                }
            }
        };

        LinearLayout layoutBoxTwo = (LinearLayout) mainView.findViewById(R.id.create_account_choose_box_two_layout);
        layoutBoxTwo.setOnClickListener(onButtonTwoClickListener);

        // Box three; same steps as box one, with "boxMode_3".
        View.OnClickListener onButtonThreeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getSettingsMode() ? getString(R.string.google_analytics_category_settings) : getString(R.string.google_analytics_category_create_account))
                        .setAction(getString(R.string.google_analytics_action_create_account_page4_select_box3))
                        .setLabel(getString(R.string.google_analytics_label_empty))
                        .build());

                FragmentManager fm = getActivity().getSupportFragmentManager();

                CreateAccountInstructionsFragment newFragment;

                if (getSettingsMode()) {
                    newFragment = new CreateAccountInstructionsFragment();
                    newFragment = CreateAccountInstructionsFragment.newInstance(1);
                }
                else {
                    newFragment = new CreateAccountInstructionsFragment();
                }

                Bundle bundle = new Bundle();
                bundle.putString("boxMode", "boxMode_3");
                newFragment.setArguments(bundle);

                if (getSettingsMode()) {
                    ((MainActivity) getActivity()).showContainer(R.id.settingsContainer);
                    newFragment.setSettingsMode(true);
                    fm.beginTransaction().replace(R.id.settingsContainer, newFragment, "CreateAccountInstructionsBoxFragment").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack("CreateAccountInstructionsBoxFragment").commit();
                }
                else {
                    newFragment.show(fm, "fragment_create_account_instructions_box");
                    dismiss();
                }
            }
        };

        LinearLayout layoutBoxThree = (LinearLayout) mainView.findViewById(R.id.create_account_choose_box_three_layout);
        layoutBoxThree.setOnClickListener(onButtonThreeClickListener);

        // The tap listener only records analytics. Opening the link is left to the spans that
        // Linkify adds for web URLs in the label text.
        TextView labelBuyNow = (TextView) mainView.findViewById(R.id.create_account_choose_box_label_link);
        labelBuyNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getSettingsMode() ? getString(R.string.google_analytics_category_settings) : getString(R.string.google_analytics_category_create_account))
                        .setAction(getString(R.string.google_analytics_action_create_account_page4_link))
                        .setLabel(getString(R.string.google_analytics_label_empty))
                        .build());
            }
        });
        Linkify.addLinks(labelBuyNow, Linkify.WEB_URLS);
        App.makeLinksClickable(labelBuyNow);

        // Back goes to the box-type step. In the creation flow it opens that step as a new dialog
        // and closes this one; in settings mode it uses showChooseBoxType().
        View.OnClickListener onBackClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getSettingsMode() ? getString(R.string.google_analytics_category_settings) : getString(R.string.google_analytics_category_create_account))
                        .setAction(getString(R.string.google_analytics_action_create_account_page5_box1_back))
                        .setLabel(getString(R.string.google_analytics_label_empty))
                        .build());

                FragmentManager fm = getActivity().getSupportFragmentManager();

                if (!getSettingsMode()) {
                    CreateAccountChooseBoxTypeFragment newFragment = new CreateAccountChooseBoxTypeFragment();
                    newFragment.show(fm, "fragment_create_account_choose_box_type");
                    dismiss();
                } else {
                    showChooseBoxType();
                }
            }
        };

        ImageView imageButtonBack = (ImageView) mainView.findViewById(R.id.create_account_choose_box_imageView_back);
        imageButtonBack.setOnClickListener(onBackClickListener);

        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // users of filter_arrow_left.
        Drawable drawableBack = getContext().getResources().getDrawable(R.drawable.filter_arrow_left).mutate();
        // MULTIPLY tints the arrow with blue_corp.
        drawableBack.setColorFilter(getContext().getResources().getColor(R.color.blue_corp), PorterDuff.Mode.MULTIPLY);
        imageButtonBack.setImageDrawable(drawableBack);

        return mainView;
    }

    /**
     * Restores the mode, sets the dialog style and records a screen view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores settingsMode after recreation; if the key is absent, the current field value
        // stays.
        if (savedInstanceState != null) {
            settingsMode = savedInstanceState.getBoolean("settingsMode", settingsMode);
        }
        // Has to run before onCreateDialog(), which passes getTheme() to the Dialog constructor.
        setStyle(STYLE_NO_TITLE, R.style.CustomDialogNotFloating);

        // Obtain the shared Tracker instance.
        tracker = App.getTracker(App.TrackerType.APP_TRACKER);
        tracker.setScreenName(getResources().getString(R.string.google_analytics_screen_create_account_page4));
        // Sent on every onCreate, including recreation, so one visit can record more than one
        // screen view.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public boolean getSettingsMode() {
        return settingsMode;
    }

    /**
     * Asks the user to confirm leaving account creation. Its only callers are the cancel listener
     * outside settings mode and the back press of the creation-flow dialog, which is why both
     * analytics categories here are fixed to create_account.
     */
    public void cancelAccountCreation() {
        Log.i(TAG, "cancelAccountCreation");

        View.OnClickListener onYesClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.google_analytics_category_create_account))
                        .setAction(getString(R.string.google_analytics_action_create_account_cancel_confirm_yes))
                        .setLabel(getString(R.string.google_analytics_label_empty))
                        .build());

                // "Yes" closes the popup, then this dialog, then tells CreateAccountActivity and
                // finishes it. With any other host it only logs a warning.
                App.infoPopup.dismiss();

                dismiss();

                Activity activity = getActivity();
                if (activity != null && activity instanceof CreateAccountActivity) {
                    ((CreateAccountActivity) activity).onAccountCreationCancelled();
                    activity.finish();
                }
                else {
                    Log.w(TAG, "onCreateView - onCancelClickListener - activity null or not instanceof CreateAccountActivity");
                }
            }
        };

        View.OnClickListener onNoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.google_analytics_category_create_account))
                        .setAction(getString(R.string.google_analytics_action_create_account_cancel_confirm_no))
                        .setLabel(getString(R.string.google_analytics_label_empty))
                        .build());

                // "No" only closes the popup, leaving this dialog open.
                App.infoPopup.dismiss();
            }
        };


        // Each button label is a large bold line over a small line, built as HTML and parsed into
        // a Spanned.
        Spanned yesText = Html.fromHtml("<big><b>" + getResources().getString(R.string.dialog_cancel_create_account_agree_big) + "</b></big>" + "<br/><small>" + getResources().getString(R.string.dialog_cancel_create_account_agree_small) + "</small>");
        Spanned noText = Html.fromHtml("<big><b>" + getResources().getString(R.string.dialog_cancel_create_account_cancel_big) + "</b></big>" + "<br/><small>" + getResources().getString(R.string.dialog_cancel_create_account_cancel_small) + "</small>");

        // The "no" listener and text are passed before the "yes" pair.
        App.showDialog(App.currentActivity.getResources().getString(R.string.dialog_cancel_create_account_title),
                App.currentActivity.getResources().getString(R.string.dialog_cancel_create_account_message),
                rootView,
                onNoClickListener,
                onYesClickListener,
                noText,
                yesText
        );
    }


    /**
     * Settings-mode back navigation. It reuses a CreateAccountChooseBoxTypeFragment already
     * registered under that tag, keeping whatever mode that instance had; otherwise it builds one
     * with settings mode on.
     */
    public void showChooseBoxType() {
        CreateAccountChooseBoxTypeFragment createAccountChooseBoxTypeFragment = (CreateAccountChooseBoxTypeFragment) getFragmentManager().findFragmentByTag("CreateAccountChooseBoxTypeFragment");
        if (createAccountChooseBoxTypeFragment == null) {
            createAccountChooseBoxTypeFragment = new CreateAccountChooseBoxTypeFragment();
            createAccountChooseBoxTypeFragment = CreateAccountChooseBoxTypeFragment.newInstance(1);
            createAccountChooseBoxTypeFragment.setSettingsMode(true);
            Log.w(TAG, "onCancelClickInSettingsMode - createAccountChooseBoxFragment not found - newly created");
        }

        if (createAccountChooseBoxTypeFragment != null) {
            // Replaces settingsContainer with a back-stack entry, so back returns here, and then
            // dismisses this dialog.
            getFragmentManager().beginTransaction().replace(R.id.settingsContainer, createAccountChooseBoxTypeFragment, "CreateAccountChooseBoxTypeFragment").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack("CreateAccountChooseBoxTypeFragment").commit();
            dismiss();
        }
        else {
            Log.w(TAG, "onCancelClickInSettingsMode - createAccountChooseBoxTypeFragment not found, recreation failed");
        }
    }


    /**
     * Settings-mode cancel. It reuses a MyGatewaysFragment found by tag, or creates one, then puts
     * it in settingsContainer with a back-stack entry.
     */
    public void showMyGateways() {
        MyGatewaysFragment myGatewaysFragment = (MyGatewaysFragment) getFragmentManager().findFragmentByTag("MyGatewaysFragment");
        if (myGatewaysFragment == null) {
            myGatewaysFragment = new MyGatewaysFragment();
            myGatewaysFragment = MyGatewaysFragment.newInstance(1);
            Log.w(TAG, "onCancelClickInSettingsMode - MyGatewaysFragment not found - newly created");
        }

        if (myGatewaysFragment != null) {
            getFragmentManager().beginTransaction().replace(R.id.settingsContainer, myGatewaysFragment, "MyGatewaysFragment").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack("MyGatewaysFragment").commit();
            dismiss();
        }
        else {
            Log.w(TAG, "onCancelClickInSettingsMode - MyGatewaysFragment not found, recreation failed");
        }
    }


    /**
     * Reads settingsMode, so the mode has to be set before the dialog is created.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = null;
        if (!getSettingsMode()) {
            // In the creation flow, back press runs cancelAccountCreation() instead of closing, so
            // the dialog stays until the user confirms.
            d = new Dialog(getActivity(), getTheme()) {
                @Override
                public void onBackPressed() {
                    cancelAccountCreation();
                }
            };
            d.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        else {
            // In settings mode, the default dialog closes normally on back.
            d = super.onCreateDialog(savedInstanceState);
        }

        return d;
    }


    @Override
    public void onStart() {
        super.onStart();

        // Overrides the 0.8 dim set in onCreateView() and turns on dimming behind the window.
        if (getDialog() != null) {
            final Window window = getDialog().getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.dimAmount = 0.9f;
            lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(lp);
        }

        // Creation flow only: marks stages one and two as done and hides stage three. This assumes
        // all the indicator views below exist in rootView.
        if (!getSettingsMode()) {
            TextView pageIndicationOneLabel = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_one_text);
            pageIndicationOneLabel.setTextColor(getActivity().getResources().getColor(R.color.white));

            ((ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_one)).setImageResource(R.drawable.stage_done);
            ((ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_two)).setImageResource(R.drawable.stage_done);

            TextView stageNumberLabel = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_one_label);

            stageNumberLabel.setText(getActivity().getResources().getString(R.string.create_account_stage_check_mark));
            stageNumberLabel.setTextColor(getActivity().getResources().getColor(R.color.white));

            TextView pageIndicationTwoLabel = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_two_label);
            pageIndicationTwoLabel.setTextColor(getActivity().getResources().getColor(R.color.white));

            TextView pageIndicationTwoText = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_two_text);
            pageIndicationTwoText.setTextColor(getActivity().getResources().getColor(R.color.blue_corp));


            ImageView pageIndicationTwoCurrent = (ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_separation_current);
            pageIndicationTwoCurrent.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // xdpi is divided by DENSITY_DEFAULT (160) and scaled by 100; for example, xdpi 320
            // gives 320 / 160 × 100 = 200 px of left margin.
            int margin = Math.round((getActivity().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT) * (100));

            parms.setMargins(margin, 0, 0, 0);
            pageIndicationTwoCurrent.setLayoutParams(parms);

            LinearLayout layoutPageIndicationThree = (LinearLayout) rootView.findViewById(R.id.create_account_linearLayout_page_indication_three);
            layoutPageIndicationThree.setVisibility(View.GONE);

            // The fourth indicator takes its label text from page_indication_3_label.
            TextView stageNumberLabelTwo = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_four_label);
            stageNumberLabelTwo.setText(getResources().getString(R.string.page_indication_3_label));
        }
    }

    /**
     * Call before the fragment is created; the value is also saved and restored through the
     * instance state.
     */
    public void setSettingsMode(boolean settingsMode) {
        this.settingsMode = settingsMode;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "settingsMode" key that onCreate() reads.
        outState.putBoolean("settingsMode", settingsMode);
    }


    @Override
    public void onPause() {

        // Unregisters before super.onPause().
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);

        super.onPause();
    }
}
