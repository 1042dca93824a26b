/*
 * Shows a help page from the docs site in a full-screen dialog, with a back button and, in the
 * create-account flow, a next button that opens CreateAccountFourFragment. onCreate sets the
 * dialog style and logs a screen view. onCreateView styles the window, adjusts the layout for
 * isLoggedIn and sets up the web view and buttons. onStart dims the background, adds the loading
 * wheel, loads the URL and, when not logged in, marks step two as current in the page indicator;
 * onPageFinished then hides the wheel and reveals the page. Back, from the button or from
 * handleBackPressed, either steps back in CreateAccountActivity or, when logged in, replaces the
 * settings container with CreateAccountFourFragment in settings mode.
 */
package com.teldatec.ozom.app.createaccount;

import android.support.v4.app.FragmentTransaction;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.CreateAccountActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.helpers.PhoneCheck;

public class CreateAccountBoxHelpFragment
        extends android.support.v4.app.DialogFragment
{
    /**
     * The fragment argument representing the section number for this
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * The fragment's current section number.
     */
    private int sectionNumber;

    /**
     * onStart reads the page indicator views from this view, so onCreateView must have run first.
     */
    private View rootView;

    private String logTag = CreateAccountBoxHelpFragment.class.getSimpleName();

    /**
     * Container that the loading wheel and its label are added to and later hidden in.
     */
    private RelativeLayout progressLayout;

    /**
     * Built in onStart from the docs base URL plus a string resource.
     */
    private String helpUrl;

    /**
     * Assigned in onCreate; the next button's click sends its event through it.
     */
    private com.google.android.gms.analytics.Tracker analyticsTracker;

    /**
     * Starts false. It chooses between the create-account flow (false) and the settings flow
     * (true) in onCreateView, the back handling and onStart.
     */
    private boolean loggedIn = false;

    private WebView webView;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
        }
    };

    // Fragment mechanism
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // the content view
        rootView = inflater.inflate(R.layout.fragment_create_account_connect_box_help, container, false);
        // The help layout doubles as the host for the views added by showLoadingWheel.
        progressLayout = (RelativeLayout) rootView.findViewById(R.id.create_account_connect_box_help_layout);

        // some settings
        Dialog dialog = getDialog();
        // With a dialog, the title is dropped and the window fills the screen with the rounded
        // background. Without one, the fragment is embedded, and on non-phones only the activity
        // drawer's lock mode is changed.
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.drawable.rounded_dialog);
        } else {
            // no dialog
            if (!PhoneCheck.isPhone()) {
                DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
                drawerLayout.setDrawerLockMode(2, 3);
            }
        }

        // In the settings flow the create-account decorations are hidden; each view is
        // null-checked first, so a layout without one of them is skipped.
        if (isLoggedIn()) {
            // hide the logo, the page indicator and the support bar
            ImageView connectBoxLogo = (ImageView) rootView.findViewById(R.id.connect_box_imageView_logo);
            if (connectBoxLogo != null) {
                connectBoxLogo.setVisibility(View.GONE);
            }
            View pageIndicator = rootView.findViewById(R.id.layout_placeholder_caOne_pageIndicator);
            if (pageIndicator != null) {
                pageIndicator.setVisibility(View.GONE);
            }
            View supportBar = rootView.findViewById(R.id.layout_placeholder_support_bar);
            if (supportBar != null) {
                supportBar.setVisibility(View.GONE);
            }
        }

        // Used by the back button; handleBackPressed makes the same choice for the host's back
        // key.
        View.OnClickListener backClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When not logged in, the dialog closes and CreateAccountActivity steps back, so
                // the host activity must be that class; when logged in, step four opens in
                // settings mode.
                if (!isLoggedIn()) {
                    dismiss();
                    ((CreateAccountActivity) getActivity()).goBack();
                } else {
                    // go back to edit the section
                    showCreateAccountFour();
                }
            }
        };

        // react to webview events
        webView = (WebView) rootView.findViewById(R.id.webView_connect_box);
        // Once the page has loaded, the wheel is hidden and the web view made visible.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                hideLoadingWheel();
                webView.setVisibility(View.VISIBLE);

                // and then
                super.onPageFinished(view, url);
            }
        });

        // disable webView linkto action
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // true marks the long press as handled, so the WebView's own long-press handling
                // does not run.
                return true;
            }
        });

        // set the back action
        Button backButton = (Button) rootView.findViewById(R.id.button_connect_box_back);
        if (!isLoggedIn()) {
            // In the create-account flow the back button shows the logout title.
            backButton.setText(getResources().getText(R.string.title_section_logout));
        }
        backButton.setOnClickListener(backClick);

        // set the next action
        Button nextButton = (Button) rootView.findViewById(R.id.button_connect_box_next);
        if (!isLoggedIn()) {
            // analyticsTracker is set in onCreate(Bundle), so this click relies on that having run.
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // record the next click into google analytics
                    analyticsTracker.send(
                            new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                                    .setCategory(getString(R.string.google_analytics_category_create_account))
                                    .setAction(getString(R.string.google_analytics_action_create_account_box))
                                    .setLabel(getString(R.string.google_analytics_label_empty))
                                    .build()
                    );

                    // show the activation fragment
                    android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
                    // Shown as a separate dialog through the activity's fragment manager, after
                    // which this dialog is dismissed.
                    CreateAccountFourFragment details = new CreateAccountFourFragment();
                    details.show(fm, "fragment_create_account_four");
                    // close this dialog
                    dismiss();
                }
            });
        } else {
            // hide the button
            nextButton.setVisibility(View.GONE);
            // With the next button gone, the back button is centred: passing 0 clears the
            // align-left rule and CENTER_HORIZONTAL is added. This is done only when its params
            // are RelativeLayout params.
            if (backButton.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams hideButtonLayoutParams = ((RelativeLayout.LayoutParams) backButton.getLayoutParams());
                hideButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                hideButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                backButton.setLayoutParams(hideButtonLayoutParams);
            }
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if ((args != null) && (args.containsKey(ARG_SECTION_NUMBER))) {
            sectionNumber = args.getInt(ARG_SECTION_NUMBER);
        }
        // Called in onCreate so that the style is set before the dialog is built.
        setStyle(STYLE_NO_TITLE, R.style.CustomDialogNotFloating);

        analyticsTracker = App.getTracker(App.TrackerType.APP_TRACKER);
        // set screen name
        analyticsTracker.setScreenName("create_account_box_help");
        // send a screen view
        analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * The host's back key does what the back button does.
     */
    public void handleBackPressed() {
        if (!isLoggedIn()) {
            dismiss();
            ((CreateAccountActivity) getActivity()).goBack();
        } else {
            // Same choice as the back button's click listener.
            showCreateAccountFour();
        }
    }

    /**
     * Replaces the content of R.id.settingsContainer, which the host activity's layout must
     * contain, with a step-four fragment in settings mode, then closes this dialog.
     */
    public void showCreateAccountFour() {
        // show the create account four fragment
        android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
        CreateAccountFourFragment createAccountFourFragment = new CreateAccountFourFragment();
        // The instance from newInstance(1) is the one configured and added.
        createAccountFourFragment = CreateAccountFourFragment.newInstance(1);
        createAccountFourFragment.setSettingsMode(true);
        fm.beginTransaction()
                .replace(
                        R.id.settingsContainer,
                        createAccountFourFragment,
                        "CreateAccountFourFragment"
                ).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
        dismiss();
    }

    /**
     * Adds a loading wheel with a text label to the layout.
     */
    public void showLoadingWheel() {
        // show the progress wheel
        ProgressBar progressBar = new ProgressBar(getActivity());
        // Fixed ids let hideLoadingWheel find these views and let the label be placed below the
        // wheel.
        progressBar.setId(R.id.progressBar_loading_wheel);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        progressBar.setLayoutParams(layoutParams);
        // Each call adds a new wheel and a new label to progressLayout.
        progressLayout.addView(progressBar);
        progressBar.setVisibility(View.VISIBLE);
        // add a text label
        TextView textProgress = new TextView(getActivity());
        textProgress.setId(R.id.progressBar_loading_wheel_text);
        textProgress.setText(getResources().getString(R.string.progressBar_loading_wheel_text_label));
        textProgress.setTextColor(getResources().getColor(R.color.white));
        textProgress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        progressLayout.addView(textProgress);
        RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // BELOW refers to the wheel by its id, so the wheel must be a sibling in the same
        // RelativeLayout.
        textLayoutParams.addRule(RelativeLayout.BELOW, R.id.progressBar_loading_wheel);
        textLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textProgress.setGravity(Gravity.CENTER);
        textProgress.setLayoutParams(
                textLayoutParams
        );
        // Top padding in pixels, rounded to nearest by adding 0.5 before truncation. For example,
        // a dimension of 22.5 px gives 22.5 + 0.5 = 23.
        textProgress.setPadding(
                0,
                (int) (getResources().getDimension(R.dimen.login_input_margin_top) + 0.5f),
                0,
                0);
    }
    /**
     * Hides the views rather than removing them. findViewById returns only the first match, so the
     * loop then hides every direct child carrying either id, which also covers the pairs added by
     * earlier onStart calls.
     */
    public void hideLoadingWheel() {
        ProgressBar progressBar = (ProgressBar) progressLayout.findViewById(R.id.progressBar_loading_wheel);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        TextView textProgress = (TextView) progressLayout.findViewById(R.id.progressBar_loading_wheel_text);
        if (textProgress != null) {
            textProgress.setVisibility(View.GONE);
        }
        for (int i = 0; i < progressLayout.getChildCount(); i++) {
            View child = progressLayout.getChildAt(i);
            if (child.getId() == R.id.progressBar_loading_wheel
                    || child.getId() == R.id.progressBar_loading_wheel_text) {
                child.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart() {
        // Runs on every start, so the dimming, the wheel and the page load all repeat each time
        // the fragment becomes visible again.
        super.onStart();

        // set the dim level of the dialog background to increase the focus en the dialog
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
            // 0.9 dims the content behind the dialog almost fully; FLAG_DIM_BEHIND must be set for
            // dimAmount to take effect.
            windowLayoutParams.dimAmount = 0.9f;
            windowLayoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(windowLayoutParams);
        }

        // Added before loading starts; onPageFinished hides it again.
        showLoadingWheel();

        // The page URL is the base from App.getDocsUrl() with the help resource string appended.
        helpUrl = App.getDocsUrl()
                + getResources().getString(R.string.ozomBoxHelpResource);
        // Each start reloads the page, so onPageFinished runs again and hides the wheel added just
        // above.
        webView.loadUrl(helpUrl);
        // transparent background
        webView.setBackgroundColor(0);

        // change the label color
        if (!isLoggedIn()) {
            // change the circle color and the dot color
            // first
            if (rootView.findViewById(R.id.layout_placeholder_caOne_pageIndicator) != null) {
                ((TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_one_text)).setTextColor(
                        getActivity().getResources().getColor(R.color.blue_corp));
                ((ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_one)).setImageResource(
                        R.drawable.stage_done);
                ((TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_one_label)).setTextColor(
                        getActivity().getResources().getColor(R.color.white));
                // second
                ImageView currentPageSeparation = (ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_separation_current);
                // Step one is marked done and step two current: the current separator is shown,
                // step three is hidden and the fourth label takes the third label's text.
                currentPageSeparation.setVisibility(View.VISIBLE);
                // adjust the size of the separation
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                // The left margin scales 150 by xdpi over the default density of 160, so a 320 dpi
                // screen gives 320 / 160 * 150 = 300 px.
                layoutParams.setMargins(
                        Math.round(
                                getActivity().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT * 150
                        ), 0, 0, 0);
                // New layout params carry none of the rules from the layout file, so only this
                // left margin places the separator.
                currentPageSeparation.setLayoutParams(layoutParams);
                ((TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_two_text)).setTextColor(
                        getActivity().getResources().getColor(R.color.blue_corp));
                ((ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_two)).setImageResource(
                        R.drawable.stage_current);

                // third
                ((LinearLayout) rootView.findViewById(R.id.create_account_linearLayout_page_indication_three)).setVisibility(View.GONE);

                // fourth
                ((TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_four_label)).setText(
                        getResources().getString(R.string.page_indication_3_label)
                );
            }
        }
    }
}
