package com.teldatec.ozom.app.createaccount;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.CreateAccountActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.helpers.PhoneCheck;
import com.teldatec.ozom.model.Account;

/**
 * First page of account creation, shown in its own Dialog. It collects an email used as the
 * username, a password typed twice and acceptance of the user terms. Next only moves on once the
 * email has been checked and reported available.
 */
public class CreateAccountOneFragment extends DialogFragment {

    /*
     * ************************************************************************************************************************
     * * * * * * * * * * * * * * * * * * * * * * *  V A R I A B L E S  * * * * * * * * * * * * * * * * * * *
     * **********************************************************************************************************************
    */

    // Tag for logging
    private static final String TAG = CreateAccountOneFragment.class.getSimpleName();

    // The analytics tracker
    private com.google.android.gms.analytics.Tracker analyticsTracker;

    private View rootView;

    // Whether the user terms have been accepted
    private boolean termsAccepted = false;

    private PopupWindow userTermsPopup;
    private View userTermsLayout;
    private WebView userTermsWebView;

    // Result of the username availability check, null if not received yet
    private Boolean userNameAvailable = null;
    /**
     * Starts empty. The Next handler rejects an empty email before comparing against this, so no
     * entered name matches it until checkUserName stores one.
     */
    private String lastCheckedUserName = "";

    /**
     * Keeps userNameAvailable as a tri-state. Null means no answer yet, true means available,
     * false means taken. The "taken" branch also shows the validation dialog, so the Next handler
     * does not repeat it.
     */
    private BroadcastReceiver userNameReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("message");

            // getAction() is only compared against the two actions registered in onResume(). Any other
            // action leaves userNameAvailable unchanged.
            if (intent.getAction().equals("onCheckUserNameStillAvailable")) {
                userNameAvailable = true;
            } else if (intent.getAction().equals("onCheckUserNameNotAvailable")) {
                ((CreateAccountActivity) getActivity()).setValidationMessage(getResources().getString(R.string.validation_create_account_username_already_taken));
                ((CreateAccountActivity) getActivity()).getValidationDialog().show();
                userNameAvailable = false;
            }
        }
    };

    /*
     * ************************************************************************************************************************
     * * * * * * * * * * * * * * * * * * * * * * *  M E T H O D S  * * * * * * * * * * * * * * * * * * *
     * **********************************************************************************************************************
    */

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_create_account_one, container, false);
        rootView = view;

        // Get the dialog
        Dialog dialog = getDialog();

        // requestWindowFeature must run before the dialog's content is set, or the platform
        // throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Set the layout to fit the screen
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Set background dim
        WindowManager.LayoutParams lp = window.getAttributes();
        // 0.0 leaves the background undimmed and 1.0 makes it fully dark, so 0.8 keeps a faint
        // view of what lies behind.
        lp.dimAmount = 0.8f;
        dialog.getWindow().setAttributes(lp);

        // Set backgroundResource of the window
        window.setBackgroundDrawableResource(R.drawable.rounded_dialog);

        // The logo is hidden on phones
        ImageView logoImage = (ImageView) view.findViewById(R.id.create_account_one_imageView_logo);
        if (PhoneCheck.isPhone())
            logoImage.setVisibility(View.GONE);
        else
            logoImage.setVisibility(View.VISIBLE);

        // Get the input email
        final EditText emailField = (EditText) view.findViewById(R.id.create_account_input_email);

        // Get the password input field
        final EditText passwordField = (EditText) view.findViewById(R.id.create_account_login_password);

        // Get the password confirm input field
        final EditText confirmPasswordField = (EditText) view.findViewById(R.id.create_account_confirm_login_password);

        // Add text watcher for the input email to modify alignment and hints
        emailField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Clearing the field restores the hint background and black text. Any later input
                // switches back to the "ok" style.
                if (s.length() == 0) {
                    // Reset the hint background and text color
                    emailField.setBackgroundResource(R.drawable.tf_email);
                    // Padding is set after the background because a background drawable can
                    // replace the view's padding. For a field 480 px wide this gives 80 px left
                    // and 20 px right. Before layout, getWidth() is 0, so both paddings are 0.
                    int leftPadding = emailField.getWidth() / 6;
                    int rightPadding = emailField.getWidth() / 24;
                    emailField.setPadding(leftPadding, 0, rightPadding, 0);
                    emailField.setTextColor(getResources().getColor(R.color.black));

                } else if (emailField.getTextColors().getDefaultColor() != getResources().getColor(R.color.blue_corp)) {
                    // Set that the user typed something in the field
                    emailField.setBackgroundResource(R.drawable.tf_email_ok);
                    int leftPadding = emailField.getWidth() / 6;
                    int rightPadding = emailField.getWidth() / 24;
                    emailField.setPadding(leftPadding, 0, rightPadding, 0);
                    emailField.setTextColor(getResources().getColor(R.color.blue_corp));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }
        });

        // Add text watcher for the input password to modify alignment and hints
        passwordField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    // Reset the hint background and text color
                    passwordField.setBackgroundResource(R.drawable.tf_password);
                    int leftPadding = passwordField.getWidth() / 6;
                    int rightPadding = passwordField.getWidth() / 24;
                    passwordField.setPadding(leftPadding, 0, rightPadding, 0);
                    passwordField.setTextColor(getResources().getColor(R.color.black));

                } else if (passwordField.getTextColors().getDefaultColor() != getResources().getColor(R.color.blue_corp)) {
                    // Set that the user typed something in the field
                    passwordField.setBackgroundResource(R.drawable.tf_password_ok);
                    int leftPadding = passwordField.getWidth() / 6;
                    int rightPadding = passwordField.getWidth() / 24;
                    passwordField.setPadding(leftPadding, 0, rightPadding, 0);
                    passwordField.setTextColor(getResources().getColor(R.color.blue_corp));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }
        });

        // Add text watcher for the confirm password to modify alignment and hints
        confirmPasswordField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    // Reset the hint background and text color
                    confirmPasswordField.setBackgroundResource(R.drawable.tf_password);
                    int leftPadding = confirmPasswordField.getWidth() / 6;
                    int rightPadding = confirmPasswordField.getWidth() / 24;
                    confirmPasswordField.setPadding(leftPadding, 0, rightPadding, 0);
                    confirmPasswordField.setTextColor(getResources().getColor(R.color.black));

                } else if (confirmPasswordField.getTextColors().getDefaultColor() != getResources().getColor(R.color.blue_corp)) {
                    // Set that the user typed something in the field
                    confirmPasswordField.setBackgroundResource(R.drawable.tf_password_ok);
                    int leftPadding = confirmPasswordField.getWidth() / 6;
                    int rightPadding = confirmPasswordField.getWidth() / 24;
                    confirmPasswordField.setPadding(leftPadding, 0, rightPadding, 0);
                    confirmPasswordField.setTextColor(getResources().getColor(R.color.blue_corp));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }
        });

        // Get the user terms sub parts
        final TextView userTermsText = (TextView) view.findViewById(R.id.textView_user_terms);
        final CheckBox userTermsCheckBox = (CheckBox) view.findViewById(R.id.checkBox_user_terms);

        // Add listener for the checkBox
        userTermsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // termsAccepted always mirrors the checkbox; the Next handler reads the flag, not the
            // checkbox.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                termsAccepted = isChecked;
                if (isChecked)
                    userTermsText.setTextColor(getResources().getColor(R.color.blue_corp));
                else
                    userTermsText.setTextColor(getResources().getColor(R.color.white));
            }
        });

        // Add listener for the userTerms
        userTermsText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showUserTerms(v);
            }
        });

        // Get the cancel button and set the click listener
        Button btnCancelAccountCreation = (Button) view.findViewById(R.id.button_create_account_cancel);

        // Set the cancel button click listener and sent analytics info
        View.OnClickListener cancelListener = new View.OnClickListener() {
            public void onClick(View view) {
                // Tracking the user by adding in the analytics
                analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.google_analytics_category_create_account))
                        .setAction(getString(R.string.google_analytics_action_create_account_page1_cancel))
                        .setLabel(getString(R.string.google_analytics_label_empty))
                        .build());

                cancelAccountCreation();
            }
        };

        btnCancelAccountCreation.setOnClickListener(cancelListener);

        TextView.OnEditorActionListener userNameInputListener = new TextView.OnEditorActionListener() {

            // Always returns true, so the keyboard action is consumed here and focus moves only as
            // done below.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (v != null) {
                    Log.d(TAG, "onEditorAction - currentUserName: " + v.getText());

                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        String currentUserName = String.valueOf(v.getText());

                        // Nothing to check
                        if (currentUserName.equals(""))
                            return true;

                        // Focus goes to the password field only for a well-formed email. Otherwise
                        // checkUserName has already shown the validation dialog.
                        if (checkUserName(currentUserName, v))
                            passwordField.requestFocus();
                    }
                }

                return true;
            }
        };

        emailField.setOnEditorActionListener(userNameInputListener);

        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            // Checks on leaving the field, but skips empty text and a name already checked, so the
            // same dialog is not raised repeatedly.
            public void onFocusChange(View v, boolean hasFocus) {
                // Verify if out of focus
                if (!hasFocus) {
                    // The cast holds because this listener is attached to emailField only.
                    String currentUserName = String.valueOf(((EditText) v).getText());

                    // If not empty and not the same as the last checked one -> check the username
                    if (!currentUserName.isEmpty() && !currentUserName.equals(lastCheckedUserName))
                        checkUserName(currentUserName, v);
                }
            }
        });


        // Validate the inputs and, on success, go to the next stage
        final View.OnClickListener nextListener = new View.OnClickListener() {
            // Order of checks: email format, availability result for this exact email, password
            // rules, password match, then terms. The first failure shows one dialog and stops.
            public void onClick(View view2) {

                // Get the current values of the editTexts
                String currentEmail = String.valueOf(emailField.getText());
                String enteredPassword = String.valueOf(passwordField.getText());
                String confirmedPassword = String.valueOf(confirmPasswordField.getText());

                /*
                 * Validate that there is an input for user name and that it is a valid email
                 */
                if (currentEmail.equals("") || !Account.isValidEmail(currentEmail)) {
                    ((CreateAccountActivity) getActivity()).setValidationMessage(getResources().getString(R.string.validation_create_account_username_not_valid));
                    ((CreateAccountActivity) getActivity()).getValidationDialog().show();
                    return;
                }

                /*
                 * Only proceed if the username has been checked and is still the same as the checked one
                 */
                if (userNameAvailable != null && currentEmail.equals(lastCheckedUserName)) {

                    // If the username was reported as available and has not changed
                    if (userNameAvailable && currentEmail.equals(lastCheckedUserName)) {
                        /*
                         *  Ensure that the input password corresponds to the valid password rules
                         */
                        if (enteredPassword.equals("") || !Account.isValidPassword(enteredPassword)) {
                            ((CreateAccountActivity) getActivity()).setValidationMessage(getResources().getString(R.string.validation_create_account_password_not_valid));
                            ((CreateAccountActivity) getActivity()).getValidationDialog().show();
                            // From here on the password has passed Account.isValidPassword; only
                            // equality with the confirmation remains.
                            return;
                        }

                        /*
                         * Ensure that the input password corresponds to the confirmed password
                         * Then store the user name and password in the account
                         */
                        if (enteredPassword.equals(confirmedPassword)) {

                            // Store the username if not set yet or changed
                            if (Account.getUsername() == null || !Account.getUsername().equals(currentEmail)) {
                                // checkUserName has normally stored this already, so this write
                                // happens only when the stored username differs.
                                Account.setUsername(currentEmail);
                            }

                            // Set the password
                            Account.setPlainPassword(enteredPassword);

                        } else {
                            ((CreateAccountActivity) getActivity()).setValidationMessage(getResources().getString(R.string.validation_create_account_password_not_equal));
                            ((CreateAccountActivity) getActivity()).getValidationDialog().show();
                            return;
                        }

                    } else {
                        Log.w(TAG, "btnNext onClickListener - hasValid username not null nor true - should not be reached ");

                        // Just try to check again the chosen username
                        if (!currentEmail.equals(lastCheckedUserName))
                            checkUserName(currentEmail, emailField);

                        return;
                    }

                } else {
                    /*
                     * Check the username again; the availability result arrives through the broadcast receiver
                     */
                    checkUserName(currentEmail, emailField);
                    // Next must be pressed again once the availability result has arrived; this
                    // press never advances the page.
                    return;
                }

                /*
                 * Ensure that the user has agreed the user terms, otherwise, prompt again to the user
                 */
                if (termsAccepted) {

                    // User name set successfully for the account, transit to next stage of account creation
                    analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.google_analytics_category_create_account))
                            .setAction(getString(R.string.google_analytics_action_create_account_details))
                            .setLabel(getString(R.string.google_analytics_label_empty))
                            .build());

                    // Get the fragment manager of the activity to transit to next stage
                    FragmentManager managerNext = getActivity().getSupportFragmentManager();

                    // Username and password are written to Account above before terms are checked,
                    // so they stay set even when the terms prompt below stops the flow.
                    CreateAccountPageTwoFragment pageTwo = new CreateAccountPageTwoFragment();

                    // Show this fragment by adding a tag for it on the fragment manager
                    pageTwo.show(managerNext, "fragment_create_account_two");

                    // Dismiss this stage
                    dismiss();

                } else {
                    ((CreateAccountActivity) getActivity()).setValidationMessage(getResources().getString(R.string.validation_create_account_user_terms));
                    ((CreateAccountActivity) getActivity()).getValidationDialog().show();
                }
            }
        };

        // Get the next button
        Button btnNext = (Button) view.findViewById(R.id.button_create_account_next);

        // Set the click listener
        btnNext.setOnClickListener(nextListener);

        // Prepare the user terms pop up window
        userTermsLayout = inflater.inflate(R.layout.create_account_one_user_terms_popup, container, false);
        userTermsWebView = (WebView) userTermsLayout.findViewById(R.id.webView_user_terms);
        // Hidden until onPageFinished so a half-loaded page is not shown. The loading wheel covers
        // the gap.
        userTermsWebView.setVisibility(View.GONE);

        // setLayerType exists only from Honeycomb (API 11), hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            userTermsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Disable long click on the web view
        userTermsWebView.setOnLongClickListener(new View.OnLongClickListener() {
            // Returning true consumes the long press, so the WebView does not start its own
            // long-press handling.
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // Add a WebViewClient. This sets how certain event will be dealed
        userTermsWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "webView - onPageFinished");

                hideLoadingWheel(userTermsLayout);
                userTermsWebView.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
            }
        });

        // The cast requires the popup layout's root to be a LinearLayout. Otherwise this throws
        // ClassCastException.
        showLoadingWheel((LinearLayout) userTermsLayout);

        Button btnCancel = (Button) userTermsLayout.findViewById(R.id.button_user_terms_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                userTermsPopup.dismiss();
            }
        });

        Button btn = (Button) userTermsLayout.findViewById(R.id.button_user_terms_agree);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // setChecked fires the checkbox listener only when the state changes. The flag and
                // colour are set directly as well, so they hold even if the box was already
                // checked.
                userTermsCheckBox.setChecked(true);
                termsAccepted = true;
                userTermsText.setTextColor(getResources().getColor(R.color.blue_corp));
                userTermsPopup.dismiss();
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the style of the dialog to be full screen
        setStyle(STYLE_NO_TITLE, R.style.CustomDialogNotFloating);

        // Get the tracker and set the screen for it
        analyticsTracker = App.getTracker(App.TrackerType.APP_TRACKER);
        analyticsTracker.setScreenName(getString(R.string.google_analytics_screen_create_account_page1));

        // Get builder for an analytics screen view
        com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder builder = new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder();

        // Build and send the screen view
        analyticsTracker.send(builder.build());
    }

    /**
     * Reuses a wheel already in the container, found by id, so repeated calls never add a second
     * one.
     */
    public void showLoadingWheel(LinearLayout layoutContainer) {

        ProgressBar progressBar;

        if (layoutContainer.findViewById(R.id.progressBar_loading_wheel) != null) {
            progressBar = (ProgressBar) layoutContainer.findViewById(R.id.progressBar_loading_wheel);
        } else {
            progressBar = new ProgressBar(getActivity());
            progressBar.setId(R.id.progressBar_loading_wheel);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            // Centre gravity with weight 1 lets the wheel take the free space in the container
            // while the WebView is gone.
            params.weight = 1.0f;
            progressBar.setLayoutParams(params);
            layoutContainer.addView(progressBar);
        }

        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Validates a username and, if valid, stores it in the account and hides the keyboard
     * @param usernameToCheck the username to be checked
     * @param view the view where the username is and we want to hide the keyboard if any
     * @return true if correctly formatted username, false if not
     */
    public boolean checkUserName(String usernameToCheck, View view) {

        // Only the email format is checked here. Availability arrives later through
        // userNameReceiver.
        if (Account.isValidEmail(usernameToCheck)) {
            Account.setUsername(usernameToCheck);

            // Recreate the account if missing
            if (App.defaultAccount == null && App.getAccount() != null) {
                Log.w(TAG, "checkUserName - App.tempAccount == null - attempt to recreate");
                App.defaultAccount = new Account(App.getAccount());
            }

            // Set the session password of the account for this username
            if (App.defaultAccount != null)
                App.defaultAccount.setSessionPassword(usernameToCheck);
            else
                Log.w(TAG, "checkUserName - App.tempAccount == null");

            // A different username needs its own availability result
            if (!usernameToCheck.equals(lastCheckedUserName))
                userNameAvailable = null;

            // Remember the checked username - used for comparison inside the on click listener of this fragment
            lastCheckedUserName = usernameToCheck;

            // Hide the keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            // lastCheckedUserName is assigned before clearFocus. The focus-loss listener this can
            // trigger then sees the same name and does not check it again.
            view.clearFocus();

            return true;

        } else {
            ((CreateAccountActivity) getActivity()).setValidationMessage(getResources().getString(R.string.validation_create_account_username_not_valid));
            ((CreateAccountActivity) getActivity()).getValidationDialog().show();
            return false;
        }
    }

    /**
     * Dismiss this stage and stop the account creation
     */
    public void cancelAccountCreation() {
        Log.i(TAG, "cancelAccountCreation");

        // Dismiss this stage
        dismiss();

        FragmentActivity activity = getActivity();
        // instanceof is also false for null, so the stop call is made only on a
        // CreateAccountActivity. Anything else is just logged.
        if (activity != null && activity instanceof CreateAccountActivity) {
            // Stop account creation
            ((CreateAccountActivity) activity).stopAccountCreation();
        } else
            Log.w(TAG, "cancelAccountCreation - activity null or not instanceof CreateAccountActivity");
    }

    public void showUserTerms(View v) {
        // The popup is created once and reuses userTermsLayout, which the view-building method
        // must already have inflated.
        if (userTermsPopup == null) {
            userTermsPopup = new PopupWindow(userTermsLayout, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

            // Closes the popup window when touch outside of it
            userTermsPopup.setOutsideTouchable(true);
        }

        // Only popup if not already showing
        if (!userTermsPopup.isShowing()) {
            // The URL is rebuilt and reloaded every time the popup is opened, not only the first
            // time.
            String docsUrl = App.getDocsUrl();
            String url = docsUrl + getResources().getString(R.string.userTermsResource);

            // Load the user terms
            if (!url.isEmpty())
                userTermsWebView.loadUrl(url);

            // v only supplies the window to attach to. The popup is centred with zero offset.
            userTermsPopup.showAtLocation(v, Gravity.CENTER, 0, 0);
        }
    }

    /* *********************************************A N D R O I D   C O M P O N E N T S**************************************************** */

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create the dialog, cancelling the account creation on back press
        Dialog dialog = new Dialog(getActivity(), getTheme()) {

            // Does not call super, so back never just closes the dialog; it always goes through
            // cancelAccountCreation.
            @Override
            public void onBackPressed() {
                cancelAccountCreation();
            }
        };

        // Set animation for the dialog
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        return dialog;
    }

    /**
     * Safe to call when no wheel was ever added; the lookup then returns null and nothing happens.
     */
    public void hideLoadingWheel(View v) {
        // Hide the loading wheel if present
        if (v.findViewById(R.id.progressBar_loading_wheel) != null)
            ((ProgressBar) v.findViewById(R.id.progressBar_loading_wheel)).setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set background dim on the dialog
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // 0.9 replaces the 0.8 written when the view was built. FLAG_DIM_BEHIND is added because
        // dimAmount has no effect without it.
        lp.dimAmount = 0.9f;
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(lp);

        ((TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_one_text)).setTextColor(getActivity().getResources().getColor(R.color.blue_corp));
        ((ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_one)).setImageResource(R.drawable.stage_done);
        ((TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_one_label)).setTextColor(getActivity().getResources().getColor(R.color.white));
        ((ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_separation_current)).setVisibility(View.VISIBLE);

        ((LinearLayout) rootView.findViewById(R.id.create_account_linearLayout_page_indication_three)).setVisibility(View.GONE);
        ((TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_four_label)).setText(getResources().getString(R.string.page_indication_3_label));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register the broadcast receiver for the username availability check
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userNameReceiver, new IntentFilter("onCheckUserNameStillAvailable"));
        // These action strings must match those tested in userNameReceiver. If one is changed on
        // only one side, that branch is never taken.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userNameReceiver, new IntentFilter("onCheckUserNameNotAvailable"));
    }

    @Override
    public void onPause() {
        // Unregister the username availability receiver
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userNameReceiver);
        super.onPause();
    }
}
