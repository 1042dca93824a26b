package com.teldatec.ozom.app.createaccount;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.CreateAccountActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.app.settings.MyGatewaysFragment;
import com.teldatec.ozom.helpers.PhoneCheck;

public class CreateAccountChooseBoxTypeFragment extends DialogFragment {

    /* logger */
    private final String				logTag                          = CreateAccountChooseBoxTypeFragment.class.getSimpleName();

    /* google anaytics stuff */
    private Tracker							tracker;

    /* rootView */
    private View						rootView;

    /* settingsMode */
    private boolean						settingsMode					= false;

    /* receiver for broadcast messages */
    private BroadcastReceiver			messageReceiver					= new BroadcastReceiver() {
                                                                            @Override
                                                                            public void onReceive(Context context, Intent intent) {
                                                                                String cancelCreateAccount = intent.getStringExtra("message");
                                                                            }
                                                                        };

    /**
     * The section number is stored only in the arguments bundle under "section_number"; nothing
     * here switches settings mode.
     */
    public static CreateAccountChooseBoxTypeFragment newInstance(int sectionNumber) {
        /* intret creating a new instance of itself */
        CreateAccountChooseBoxTypeFragment fragment = new CreateAccountChooseBoxTypeFragment();
        Bundle args = new Bundle();
        /* add argument to be packed for the new fragment instance */
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        /* return argument packed new fragment instance */
        return fragment;
    }

    /* create the view of the dialog */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* inflate the root view */
        rootView = inflater.inflate(R.layout.fragment_create_account_choose_box_type, container, false);

        /* set dialog title and others */
        Dialog thisDialog = getDialog();
        // Without a dialog only the view is built. The title, soft input, size, dim and rounded
        // background below apply to the dialog window alone.
        if (thisDialog != null) {
            /* remove title */
            thisDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            /* set layout height and width */
            Window window = thisDialog.getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            /* set dim amount/ background */
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.8f;
            thisDialog.getWindow().setAttributes(params);
            window.setBackgroundDrawableResource(R.drawable.rounded_dialog);
        }

        /* if in settings mode page indication should be hidden */
        if (getSettingsMode()) {
            /* do not show page indication */
            View pageIndicationRoot = rootView.findViewById(R.id.layout_placeholder_caOne_pageIndicator);
            if (pageIndicationRoot != null) {
                pageIndicationRoot.setVisibility(View.GONE);
            }

            View supportBarRoot = rootView.findViewById(R.id.layout_placeholder_support_bar);
            if (supportBarRoot != null) {
                supportBarRoot.setVisibility(View.GONE);
            }
        }

        /* set logo or remove it depending on device type */
        ImageView logoImageView = (ImageView) rootView.findViewById(R.id.create_account_choose_box_type_imageView_logo);
        // The else-if condition is the exact negation of the first one, so every pass sets the
        // logo one way or the other. It is hidden in settings mode or on a phone and shown
        // otherwise.
        if (getSettingsMode() || PhoneCheck.isPhone()) {
            logoImageView.setVisibility(View.GONE);
        } else if (!getSettingsMode() && !PhoneCheck.isPhone()) {
            logoImageView.setVisibility(View.VISIBLE);
        }

        /* add listener on the cancel button */
        final OnClickListener onCancelClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                /* send analytics stuff */
                tracker.send(new HitBuilders.EventBuilder().setCategory(getSettingsMode() ? getString(R.string.google_analytics_category_settings) : getString(R.string.google_analytics_category_create_account))
                        .setAction(getString(R.string.google_analytics_action_create_account_page_choose_box_type_cancel)).setLabel(getString(R.string.google_analytics_label_empty)).build());
                /* if not in settings mode */
                if (!getSettingsMode()) {
                    /* cancel the account creation process */
                    cancelAccountCreation();
                    /* if in settings mode */
                } else {
                    /* show the MyGatewaysFragment */
                    showMyGatewaysFragment();
                }
            }
        };
        Button cancel = (Button) rootView.findViewById(R.id.button_create_account_choose_box_type_continue_later);
        cancel.setOnClickListener(onCancelClickListener);
        if (getSettingsMode()) {
            // In settings mode the "continue later" button reads as a plain cancel. Its listener
            // then returns to the gateway list instead of asking to cancel account creation.
            cancel.setText(getResources().getString(R.string.create_account_cancel));
        }

        /* add listener on the "home" create button */
        final OnClickListener onCAHomeClickedListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                /* send analytics stuff */
                tracker.send(new HitBuilders.EventBuilder().setCategory(getSettingsMode() ? getString(R.string.google_analytics_category_settings) : getString(R.string.google_analytics_category_create_account))
                        .setAction(getString(R.string.google_analytics_action_create_account_page_choose_box_type_select_home)).setLabel(getString(R.string.google_analytics_label_empty)).build());
                /* show the "choose box" fragment */
                showChooseBoxFragment();
            }
        };
        LinearLayout homeCreateButton = (LinearLayout) rootView.findViewById(R.id.create_account_choose_box_type_home_layout);
        homeCreateButton.setOnClickListener(onCAHomeClickedListener);

        /* add listener on the "car" create button */
        final OnClickListener onCACarClickedListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                tracker.send(new HitBuilders.EventBuilder().setCategory(getSettingsMode() ? getString(R.string.google_analytics_category_settings) : getString(R.string.google_analytics_category_create_account))
                        .setAction(getString(R.string.google_analytics_action_create_account_page_choose_box_type_select_car)).setLabel(getString(R.string.google_analytics_label_empty)).build());
                /* request the fragment manager */
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                /* create a new CreateAccountFour fragment to add to the backstack */
                CreateAccountFourFragment caFourFragment = new CreateAccountFourFragment();
                /* if in settings mode */
                if (getSettingsMode()) {
                    /*
                     * create a new CreateAccountFourFragment to add to the
                     * backstack - the CAFourFragment has different parameter
                     * depending on if it is in settings mode
                     */
                    caFourFragment = new CreateAccountFourFragment();
                    // In settings mode the instance from newInstance(1) is the one used, and the
                    // instances built just before are discarded. Outside settings mode a plain
                    // instance is used.
                    caFourFragment = CreateAccountFourFragment.newInstance(1);
                } else {
                    /* create a new CreateAccountFour fragment to add to the backstack */
                    caFourFragment = new CreateAccountFourFragment();
                }
                /* take the parameter and pack it into a bundle */
                Bundle msgBundle = new Bundle();
                // The car button always passes BOX_UNIT_TYPE_CAR. The home button does not reach
                // CreateAccountFourFragment directly but goes through the choose-box fragment
                // first.
                msgBundle.putString("BOX_UNIT_TYPE", "BOX_UNIT_TYPE_CAR");
                /* set the fragments arguments */
                caFourFragment.setArguments(msgBundle);
                /* if in settings mode */
                if (getSettingsMode()) {
                    /*
                     * show the CreateAccountFourFragment - do not use the .show
                     * method as this will mess with the back stack
                     */
                    caFourFragment.setSettingsMode(true);
                    // The fragment goes into settingsContainer under the same tag and back-stack
                    // name. Back therefore returns here, and the fragment can be found or popped
                    // by that one string.
                    fragmentManager.beginTransaction().replace(R.id.settingsContainer, caFourFragment, "CreateAccountFourFragment").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .addToBackStack("CreateAccountFourFragment").commit();
                    /* if not in settings mode */
                } else {
                    /* show the dialog fragment the regular way */
                    caFourFragment.show(fragmentManager, "fragment_create_account_four");
                    /* close the current fragment */
                    dismiss();
                }
            }
        };
        LinearLayout carCreateButton = (LinearLayout) rootView.findViewById(R.id.create_account_choose_box_type_car_layout);
        carCreateButton.setOnClickListener(onCACarClickedListener);

        /* return the root view */
        return rootView;
    }

    /**
     * Every click listener reports through tracker, which is assigned here along with the
     * screen-name hit.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            settingsMode = savedInstanceState.getBoolean("settingsMode", settingsMode);
        }
        /* adjust the dialog style - no title */
        setStyle(STYLE_NO_TITLE, R.style.CustomDialogNotFloating);

        /* get the tracker instance */
        tracker = App.getTracker(App.TrackerType.APP_TRACKER);
        /* set the screen name */
        tracker.setScreenName(getResources().getString(R.string.google_analytics_screen_create_account_page_choose_box_type));
        /* send the screen update to google analytics */
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public boolean getSettingsMode() {
        return settingsMode;
    }

    /**
     * Does not cancel anything by itself. It only asks for confirmation, and the actual cancel
     * happens in the yes listener.
     */
    public void cancelAccountCreation() {
        Log.i(logTag, "cancelAccountCreation");

        final OnClickListener onCancelCreateAccountConfirmationYesClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // send google analytics info
                tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.google_analytics_category_create_account)).setAction(getString(R.string.google_analytics_action_create_account_cancel_confirm_yes))
                        .setLabel(getString(R.string.google_analytics_label_empty)).build());
                // dismiss the popup
                if (App.infoPopup != null) {
                    App.infoPopup.dismiss();
                }
                /* close the current fragment */
                dismiss();
                // close the CreateAccountActivity
                Activity activity = getActivity();
                // Only a CreateAccountActivity is notified and finished, with
                // onAccountCreationCancelled called before finish(). Any other host stays open and
                // only a warning is logged.
                if (activity != null && activity instanceof CreateAccountActivity) {
                    ((CreateAccountActivity) activity).onAccountCreationCancelled();
                    activity.finish();
                } else {
                    Log.w(logTag, "onCreateView - onCancelClickListener - activity null or not instanceof CreateAccountActivity");
                }
            }
        };
        final OnClickListener onCancelCreateAccountConfirmationNoClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // send google analytics info
                tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.google_analytics_category_create_account)).setAction(getString(R.string.google_analytics_action_create_account_cancel_confirm_no))
                        .setLabel(getString(R.string.google_analytics_label_empty)).build());
                // Only the popup is closed; this fragment and the activity stay as they are.
                if (App.infoPopup != null) {
                    App.infoPopup.dismiss();
                }
            }
        };

        // Each button label is two lines: a big bold heading over small text. The string resources
        // are inserted unescaped, so any markup they hold is rendered as well.
        Spanned agreeCancelText = Html.fromHtml(
                "<big><b>" + getResources().getString(R.string.dialog_cancel_create_account_agree_big) + "</b></big><br/>" + "<small>" + getResources().getString(R.string.dialog_cancel_create_account_agree_small) + "</small>");
        Spanned cancelCancelText = Html.fromHtml(
                "<big><b>" + getResources().getString(R.string.dialog_cancel_create_account_cancel_big) + "</b></big><br/>" + "<small>" + getResources().getString(R.string.dialog_cancel_create_account_cancel_small) + "</small>");

        // show the dialog
        if (App.currentActivity != null) {
            // The "no" listener comes before the "yes" listener, and the cancel label comes before
            // the agree label. Keep these two orders matched or the buttons get swapped. When
            // App.currentActivity is null, no dialog appears and the cancel request is dropped.
            App.showDialog(App.currentActivity.getResources().getString(R.string.dialog_cancel_create_account_title),
                    App.currentActivity.getResources().getString(R.string.dialog_cancel_create_account_message), rootView, onCancelCreateAccountConfirmationNoClickListener,
                    onCancelCreateAccountConfirmationYesClickListener, cancelCancelText, agreeCancelText);
        }
    }

    public void showChooseBoxFragment() {
        // request the fragment manager
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        /* create a new CreateAccountChooseBoxFragment fragment to add to the backstack */
        CreateAccountChooseBoxFragment caChooseBoxFragment = new CreateAccountChooseBoxFragment();
        /* if in settings mode */
        if (getSettingsMode()) {
            /*
             * create a new CreateAccountChooseBoxFragment to add to the
             * backstack - the CreateAccountChooseBoxFragment has different
             * parameter depending on if it is in settings mode
             */
            caChooseBoxFragment = new CreateAccountChooseBoxFragment();
            // Same pattern as the car path: the newInstance(1) fragment replaces the earlier
            // instances only in settings mode.
            caChooseBoxFragment = CreateAccountChooseBoxFragment.newInstance(1);
        } else {
            /* create a new CreateAccountChooseBoxFragment fragment to add to the backstack */
            caChooseBoxFragment = new CreateAccountChooseBoxFragment();
        }
        /* if in settings mode */
        if (getSettingsMode()) {
            /*
             * show the CreateAccountChooseBoxFragment - do not use the .show
             * method as this will mess with the back stack
             */
            caChooseBoxFragment.setSettingsMode(true);
            // Same tag and back-stack name, so back from the choose-box fragment lands on this
            // page.
            fragmentManager.beginTransaction().replace(R.id.settingsContainer, caChooseBoxFragment, "CreateAccountChooseBoxFragment").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack("CreateAccountChooseBoxFragment").commit();
            /* if not in settings mode */
        } else {
            /* show the dialog fragment the regular way */
            caChooseBoxFragment.show(fragmentManager, "fragment_create_account_choose_box");
            /* close the current fragment */
            dismiss();
        }
    }

    /**
     * Reuses the MyGatewaysFragment found by its tag, or creates one with newInstance(1) and logs
     * a warning. It is then put into settingsContainer with a back-stack entry, and this fragment
     * is closed.
     */
    public void showMyGatewaysFragment() {
        /* show the MyGatewaysFragment */
        MyGatewaysFragment gatewaysFragment = (MyGatewaysFragment) getFragmentManager().findFragmentByTag("MyGatewaysFragment");
        /* if fragment is not found create one */
        if (gatewaysFragment == null) {
            gatewaysFragment = new MyGatewaysFragment();
            /*
             * create a new MyGatewaysFragment to add to the backstack - the
             * MyGatewaysFragment has different parameter depending on if it is
             * in settings mode
             */
            gatewaysFragment = MyGatewaysFragment.newInstance(1);
            Log.w(logTag, "onCancelClickInSettingsMode - MyGatewaysFragment not found - newly created");
        }
        /* if MyGatewaysFragment found or could be created */
        if (gatewaysFragment != null) {
            /*
             * show the MyGatewaysFragment - do not use the .show method as
             * this will mess with the back stack
             */
            getFragmentManager().beginTransaction().replace(R.id.settingsContainer, gatewaysFragment, "MyGatewaysFragment").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack("MyGatewaysFragment").commit();
            /* close the current fragment */
            dismiss();
            /* provide feedback */
        } else {
            Log.w(logTag, "onCancelClickInSettingsMode - MyGatewaysFragment not found, recreation failed");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        /* prepare the custom dialog */
        Dialog coolDialog;
        /* if not in settings mode */
        if (!getSettingsMode()) {
            // Outside settings mode the back key does not close the dialog. It opens the cancel
            // confirmation instead, so leaving still needs an explicit yes. In settings mode the
            // dialog from the inherited onCreateDialog(Bundle) keeps its own back handling.
            coolDialog = new Dialog(getActivity(), getTheme()) {
                @Override
                public void onBackPressed() {
                    cancelAccountCreation();
                }
            };
            coolDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            /* if in settings mode */
        } else {
            coolDialog = super.onCreateDialog(savedInstanceState);
        }
        return coolDialog;
    }

    /* adjust the dialog window and the page indicator */
    @Override
    public void onStart() {
        super.onStart();

        // When there is no dialog only the window step is skipped; the page indicator below is
        // still updated.
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            /* set dim amount */
            WindowManager.LayoutParams params = window.getAttributes();
            // This replaces the 0.8 set in onCreateView() whenever onStart() runs after it. FLAG_DIM_BEHIND is
            // added because dimAmount has no effect without it.
            params.dimAmount = 0.9f;
            /* dim the background behind the dialog */
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(params);
        }

        /* change the page indicator only if not in settings mode */
        if (!getSettingsMode()) {
            /* change text of page indicator no 1 */
            TextView pageIndicationOneTextTextView = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_one_text);
            pageIndicationOneTextTextView.setTextColor(getActivity().getResources().getColor(R.color.white));
            /* change image of page indicator no 1 */
            ImageView pageIndicationOneImageView = (ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_one);
            pageIndicationOneImageView.setImageResource(R.drawable.stage_done);
            /* change image of page indicator no 2 */
            ImageView pageIndicationTwoImageView = (ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_two);
            pageIndicationTwoImageView.setImageResource(R.drawable.stage_done);
            /* change text of page indicator no 1 to a checkmark */
            TextView pageIndicationOneLabelTextView = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_one_label);
            pageIndicationOneLabelTextView.setText(getActivity().getResources().getString(R.string.create_account_stage_check_mark));
            pageIndicationOneLabelTextView.setTextColor(getActivity().getResources().getColor(R.color.white));
            /* change text of page indicator no 2 */
            TextView pageIndicationtwoLabelTextView = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_two_label);
            pageIndicationtwoLabelTextView.setTextColor(getActivity().getResources().getColor(R.color.white));
            TextView pageIndicationTwoTextTextView = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_two_text);
            pageIndicationTwoTextTextView.setTextColor(getActivity().getResources().getColor(R.color.blue_corp));
            /* move the separation arrow to match the current stage */
            ImageView pageIndicationSeparationCurrentImageView = (ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_separation_current);
            pageIndicationSeparationCurrentImageView.setVisibility(View.VISIBLE);
            // A fresh LayoutParams replaces whatever rules and margins the arrow had in the layout
            // file, leaving only this left margin.
            RelativeLayout.LayoutParams paramsLogo = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The left margin is 100 scaled by xdpi/160 and rounded to whole pixels. At an xdpi of
            // 320 that is 2 × 100 = 200 px, and at 240 it is 150 px. xdpi is the measured
            // horizontal density, so two screens in the same density bucket can still get
            // different margins.
            paramsLogo.setMargins(Math.round((getActivity().getResources().getDisplayMetrics().xdpi / 160f) * 100), 0, 0, 0);
            pageIndicationSeparationCurrentImageView.setLayoutParams(paramsLogo);

            // Stage three is hidden and stage four gets the third label, so the indicator reads as
            // three stages with the first two done.
            LinearLayout pageIndicationThreeLinearLayout = (LinearLayout) rootView.findViewById(R.id.create_account_linearLayout_page_indication_three);
            pageIndicationThreeLinearLayout.setVisibility(View.GONE);
            TextView pageIndicationFourLabelTextView = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_four_label);
            pageIndicationFourLabelTextView.setText(getResources().getString(R.string.page_indication_3_label));
        }
    }

    /**
     * settingsMode starts as false and newInstance does not set it. Call this before the view and
     * dialog are created, since onCreateView(), onCreateDialog(Bundle) and onStart() all branch on it.
     */
    public void setSettingsMode(boolean settingsMode) {
        this.settingsMode = settingsMode;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("settingsMode", settingsMode);
    }

    /**
     * messageReceiver is unregistered here, before super.onPause().
     */
    @Override
    public void onPause() {
        /* stop receiving messages */
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);

        super.onPause();
    }

}
