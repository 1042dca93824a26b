/*
 * Shows one full-screen dialog page of account creation. Its page indicator marks the first stage
 * as done, and it offers two ways on. Continue logs an analytics event, opens
 * CreateAccountChooseBoxTypeFragment and dismisses this page. Continue later, or the back key,
 * opens a confirmation popup through App.showDialog, and confirming there cancels the account
 * creation and finishes a CreateAccountActivity. The tracker from onCreate and the rootView from
 * onCreateView are shared by the click handlers, onStart and the popup. The Android lifecycle
 * order (onCreate, onCreateDialog, onCreateView, onStart) is what makes both fields set before
 * they are read.
 */
package com.teldatec.ozom.app.createaccount;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.CreateAccountActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.helpers.PhoneCheck;

public class CreateAccountFinishedFragment2 extends android.support.v4.app.DialogFragment {

    /**
     * Tag for the Log.i and Log.w calls in showCancelDialog.
     */
    private static final String logTag = CreateAccountFinishedFragment2.class.getSimpleName();
    /**
     * Set in onCreateView. onStart looks up the page indicator views in it, and showCancelDialog
     * passes it to App.showDialog, so both need onCreateView to have run first.
     */
    private View rootView;
    /**
     * Assigned only in onCreate(Bundle). Every click handler here calls it without a null check.
     */
    private com.google.android.gms.analytics.Tracker tracker;

    // Builds the dialog's content view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, because DialogFragment sets the returned view
        // as the dialog's content itself.
        rootView = inflater.inflate(R.layout.fragment_create_account_one_finished_layout, container, false);

        Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = dialog.getWindow();
        // The soft keyboard stays hidden when the page opens, and the window pans instead of
        // resizing if the keyboard appears later.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        WindowManager.LayoutParams lp = window.getAttributes();
        // This 0.8 dim does not last: onStart runs after onCreateView and sets 0.9 with
        // FLAG_DIM_BEHIND on the same window.
        lp.dimAmount = 0.8f;
        dialog.getWindow().setAttributes(lp);
        window.setBackgroundDrawableResource(R.drawable.rounded_dialog);

        OnClickListener onContinueButtonClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is sent before showChooseBoxTypeFragment dismisses this dialog.
                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.google_analytics_category_create_account))
                        .setAction(getString(R.string.google_analytics_action_create_account_page3_continue))
                        .setLabel(getString(R.string.google_analytics_label_empty))
                        .build());

                showChooseBoxTypeFragment();
            }
        };

        Button button = (Button) rootView.findViewById(R.id.button_create_account_finished);
        button.setOnClickListener(onContinueButtonClickListener);

        // The label is built as HTML from two optional parts, and each part is added only if its
        // resource string is non-empty. For example, big "Next" with an empty small text gives
        // "<big><b>Next</b></big>". An empty big text with small "later" gives
        // "<br/><small>later</small>", which starts with a line break. Both empty gives an empty
        // label.
        String buttonText = "";
        if (getResources().getString(R.string.lbl_button_create_account_one_finished_big).isEmpty() == false) {
            buttonText = "<big><b>" + getResources().getString(R.string.lbl_button_create_account_one_finished_big) + "</b></big>";
        }

        String buttonText2 = "";
        if (getResources().getString(R.string.lbl_button_create_account_one_finished_small).isEmpty() == false) {
            buttonText2 = "<br/><small>" + getResources().getString(R.string.lbl_button_create_account_one_finished_small) + "</small>";
        }

        // The resource text goes into the markup unescaped, so any HTML tags inside it are
        // rendered rather than shown.
        button.setText(Html.fromHtml(buttonText + buttonText2));


        // The logo is hidden only when PhoneCheck.isPhone() returns true.
        if (PhoneCheck.isPhone()) {
            ImageView imageView_logo = (ImageView) rootView.findViewById(R.id.create_account_one_imageView_logo);
            imageView_logo.setVisibility(View.GONE);
        }

        OnClickListener onCancelButtonClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.google_analytics_category_create_account))
                        .setAction(getString(R.string.google_analytics_action_create_account_page3_cancel))
                        .setLabel(getString(R.string.google_analytics_label_empty))
                        .build());

                // This is the same confirmation flow that the back key opens in onCreateDialog.
                showCancelDialog();
            }
        };

        Button button_continueLater = (Button) rootView.findViewById(R.id.button_create_account_finished_continue_later);
        button_continueLater.setOnClickListener(onCancelButtonClickListener);

        return rootView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle has to be called here, before the dialog exists, because onCreateDialog passes
        // getTheme(), which returns this style, to the new Dialog.
        setStyle(STYLE_NO_TITLE, R.style.CustomDialogNotFloating);
        tracker = App.getTracker(App.TrackerType.APP_TRACKER);
        // The screen view is sent each time onCreate runs, so a recreated fragment reports it
        // again.
        tracker.setScreenName(getString(R.string.google_analytics_screen_create_account_page3));
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    public void showCancelDialog() {

        Log.i(logTag, "cancelAccountCreation");

        // Despite its name, this listener carries out the cancellation. Its button uses the
        // dialog_cancel_create_account_agree strings.
        OnClickListener onNegativeDeleteClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {

                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.google_analytics_category_create_account))
                        .setAction(getString(R.string.google_analytics_action_create_account_cancel_confirm_yes))
                        .setLabel(getString(R.string.google_analytics_label_empty))
                        .build());

                // The shared popup is closed first, then this page, and only then is the activity
                // checked.
                App.infoPopup.dismiss();

                dismiss();

                Activity activity = getActivity();
                // The account is cancelled and the activity finished only when getActivity() is a
                // CreateAccountActivity. Otherwise only a warning is logged, and the popup has
                // already been dismissed.
                if (activity == null || !(activity instanceof CreateAccountActivity)) {
                    Log.w(logTag, "cancelAccountCreation - activity null or not instanceof CreateAccountActivity");
                } else {
                    ((CreateAccountActivity) activity).cancelAccountCreation();
                    activity.finish();
                }
            }
        };
        // This listener only records the "no" answer and closes the popup. This page stays open,
        // so the user can still press continue.
        OnClickListener onPositiveDeleteClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {

                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.google_analytics_category_create_account))
                        .setAction(getString(R.string.google_analytics_action_create_account_cancel_confirm_no))
                        .setLabel(getString(R.string.google_analytics_label_empty))
                        .build());

                App.infoPopup.dismiss();
            }
        };

        // Both labels use the same big-bold plus small pattern as the continue button, but without
        // the emptiness checks, so an empty part still leaves its tags and the line break.
        Spanned lbl_button_negative = Html.fromHtml(
                "<big><b>" + getResources().getString(R.string.dialog_cancel_create_account_agree_big) + "</b></big>" +
                        "<br/><small>" + getResources().getString(R.string.dialog_cancel_create_account_agree_small) + "</small>");

        Spanned lbl_button_positive = Html.fromHtml(
                "<big><b>" + getResources().getString(R.string.dialog_cancel_create_account_cancel_big) + "</b></big>" +
                        "<br/><small>" + getResources().getString(R.string.dialog_cancel_create_account_cancel_small) + "</small>");

        // Listeners and labels are passed as positive first, then negative, so each label matches
        // its listener. Title and message are read from App.currentActivity's resources, not this
        // fragment's.
        App.showDialog(App.currentActivity.getResources().getString(R.string.dialog_cancel_create_account_title),
                App.currentActivity.getResources().getString(R.string.dialog_cancel_create_account_message),
                rootView, onPositiveDeleteClickListener, onNegativeDeleteClickListener, lbl_button_positive, lbl_button_negative);
    }

    public void showChooseBoxTypeFragment() {
        // The next page is shown through the fragment manager before dismiss() is called on this one.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        CreateAccountChooseBoxTypeFragment createAccountChooseBoxTypeFragment = new CreateAccountChooseBoxTypeFragment();
        // The tag names the shown fragment so it can be found in the fragment manager.
        createAccountChooseBoxTypeFragment.show(fragmentManager, "CreateAccountChooseBoxTypeFragment");
        dismiss();
    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strMessageType = intent.getStringExtra("message");
        }
    };

    @Override

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        //Fehlerbehandlung falls Zurückbutton gedrückt wird!!!
        final Dialog dialog = new Dialog(getActivity(), getTheme()) {
            // The back key never closes this dialog directly. It opens the cancel confirmation,
            // and leaving through that popup goes through the same analytics and activity checks
            // as the continue later button.
            @Override
            public void onBackPressed() {
                showCancelDialog();
            }
        };
        // The enter and exit animations come from the DialogAnimation style, set on the window
        // before it is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        return dialog;
    }


    @Override
    public void onStart() {
        super.onStart();
        // These window settings are the dimming that stays in effect, since they are applied after
        // the ones in onCreateView.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0.9f;
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(lp);

        TextView textView_phase_1 = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_one_text);
        // The first indicator stage is drawn as completed: blue text, the stage_done image, and a
        // white check mark label.
        textView_phase_1.setTextColor(getActivity().getResources().getColor(R.color.blue_corp));

        ImageView imageView_phase_1 = (ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_one);
        imageView_phase_1.setImageResource(R.drawable.stage_done);

        TextView imageView_phase_1_label = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_one_label);
        imageView_phase_1_label.setText(getActivity().getResources().getString(R.string.create_account_stage_check_mark));
        imageView_phase_1_label.setTextColor(getActivity().getResources().getColor(R.color.white));

        ImageView imageView_separation_2 = (ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_separation_current);
        // The separator after the completed stage is made visible.
        imageView_separation_2.setVisibility(View.VISIBLE);

        LinearLayout layout_phase_3 = (LinearLayout) rootView.findViewById(R.id.create_account_linearLayout_page_indication_three);
        // The third stage is hidden, and the fourth stage's label takes its text from
        // page_indication_3_label.
        layout_phase_3.setVisibility(View.GONE);

        TextView imageView_phase_4_label = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_four_label);
        imageView_phase_4_label.setText(getResources().getString(R.string.page_indication_3_label));
    }
}
