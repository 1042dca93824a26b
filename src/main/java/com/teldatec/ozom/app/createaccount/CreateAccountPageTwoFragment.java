/*
 * Shows the second account-creation page as a full-screen dialog that collects name, gender,
 * country, region, city and phone number, then submits them as a sign-up request. onCreate fetches
 * the analytics tracker and sets the dialog style, onCreateView inflates and wires the views, and
 * onStart adjusts dimming and the step indicator. The submit listener validates the fields, writes
 * them into both a request map and App.defaultAccount, and calls the session's signUp. Results
 * come back as local broadcasts handled by signUpReceiver, which is registered only between
 * onResume and onPause: sign-up success starts a login, and first-login success closes this page
 * and opens the finished page.
 */
package com.teldatec.ozom.app.createaccount;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.CreateAccountActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.helpers.PhoneCheck;
import com.teldatec.ozom.model.Account;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dialog fragment whose views are built in onCreateView; the fields pageView and countrySpinner
 * are filled there and read later by onStart and the submit listener.
 */
public class CreateAccountPageTwoFragment extends android.support.v4.app.DialogFragment {
    private static final String TAG = CreateAccountPageTwoFragment.class.getSimpleName();

    /**
     * Kept so the submit listener can read the selected, already formatted entry, such as "Country
     * Name (AB)".
     */
    private Spinner countrySpinner;
    /**
     * Root of the inflated layout; onStart looks up the step indicator views from it, so
     * onCreateView must have run first.
     */
    private View pageView;
    /**
     * Assigned in onCreate, before any view exists, so it is set by the time either button
     * listener sends an event.
     */
    private com.google.android.gms.analytics.Tracker analyticsTracker;

    /**
     * cancels out of the account creation process
     */
    private void cancelAccountCreation() {
        // dismiss the calling dialog
        dismiss();

        // let the activity abort the account creation
        android.support.v4.app.FragmentActivity activity = getActivity();
        // dismiss has already run, so the dialog closes even when no CreateAccountActivity is
        // attached; in that case nothing aborts the flow and only a warning is logged.
        if (activity != null && (activity instanceof CreateAccountActivity)) {
            ((CreateAccountActivity) activity).cancelAccountCreation();
        } else {
            Log.w(TAG,"cancelAccountCreation - activity null or not instanceof CreateAccountActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored in pageView because onStart later needs views from this layout.
        final View view = inflater.inflate(R.layout.fragment_create_account_two, container, false);
        pageView = view;

        // configure the dialog window
        Dialog dialog = getDialog();
        // Removes the title area; onCreate also sets STYLE_NO_TITLE on the fragment.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        // Keeps the keyboard hidden when the page opens, and pans the window instead of resizing
        // it when the keyboard does appear.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawableResource(R.drawable.rounded_dialog);

        ImageView imageView_logo = (ImageView) view.findViewById(R.id.create_account_two_imageView_logo);
        // The logo is only shown on devices that PhoneCheck does not report as phones.
        if (PhoneCheck.isPhone()) {
            imageView_logo.setVisibility(View.GONE);
        } else {
            imageView_logo.setVisibility(View.VISIBLE);
        }

        /** set onClickListener on the back button */
        View.OnClickListener backOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the cancel event before cancelAccountCreation dismisses the dialog and
                // hands the abort to the activity.
                analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.google_analytics_category_create_account))
                        .setAction(getString(R.string.google_analytics_action_create_account_page2_cancel))
                        .setLabel(getString(R.string.google_analytics_label_empty))
                        .build());
                cancelAccountCreation();
            }
        };
        Button previous = (Button) view.findViewById(R.id.button_create_account_two_back);
        previous.setOnClickListener(backOnClickListener);

        /** set adapter for countries spinner */
        Spinner spinnerCountry = (Spinner) view.findViewById(R.id.spinner_country_selector);
        countrySpinner = spinnerCountry;
        // reformat every entry except the divider as "country (code)"
        String area_codes[] = getResources().getStringArray(R.array.countries);

        // Each entry is read as a code, a space, then the country name, and is rewritten as "name
        // (code)"; for example "AB Country Name" becomes "Country Name (AB)". Index 4 is left
        // untouched because the adapter treats that position as the divider. An entry without a
        // space gives indexOf -1, so it becomes the whole entry followed by " ()".
        for (int i = 0; i < area_codes.length; i++) {
            if (i != 4) {
                area_codes[i] = area_codes[i].substring(area_codes[i].indexOf(" ") + 1) + " (" + (area_codes[i].substring(0, area_codes[i].indexOf(" ") + 1)).trim() + ")";
            }
        }
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list; area_codes
        // itself keeps the formatted strings for the default code below.
        List<String> countries = new ArrayList<>(Arrays.asList(area_codes));

        /** customize the spinner's adapter to gray out the divider part of the countries list */
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.custom_simple_spinner_item, countries) {
            @Override
            public boolean isEnabled(int position) {
                // Position 4 cannot be picked, matching the entry left unformatted in the loop
                // above.
                if (position == 4) {
                    return false;
                } else {
                    return super.isEnabled(position);
                }
            }

            @Override
            public boolean areAllItemsEnabled() {
                // Returning false makes the list ask isEnabled for each position, which is what
                // lets position 4 be skipped.
                return false;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                // The cast relies on the row layout's root being a TextView; the same holds for
                // getView below.
                TextView tv = (TextView) view;
                tv.setGravity(Gravity.CENTER);
                // The divider is found by its text, not by its position: any row whose trimmed
                // text is "divider" is blanked and grayed. Every other row is set white, which
                // also resets a recycled convertView that last showed the divider.
                String checkIfDivider = tv.getText().toString().trim();
                if (checkIfDivider.equals("divider")) {
                    tv.setText("");
                    view.setBackgroundColor(Color.GRAY);
                } else {
                    view.setBackgroundColor(Color.WHITE);
                }
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setGravity(Gravity.CENTER);
                return view;
            }
        };

        // The drop-down list uses its own row layout, separate from the closed spinner's layout
        // passed to the constructor.
        adapter.setDropDownViewResource(R.layout.custom_simple_spinner_dropdown_item);
        spinnerCountry.setAdapter(adapter);

        final TextView phoneNumberFixed = (TextView) view.findViewById(R.id.create_account_two_phone_number_fixed);
        // set the default value of the spinner to the first item in the list
        String tempSelected = area_codes[0].substring(area_codes[0].lastIndexOf(" ") + 2, area_codes[0].length() - 1).trim();
        phoneNumberFixed.setText(tempSelected);

        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Applies the same extraction as the default above to the selected row's text, so
                // the fixed prefix beside the phone field follows the chosen country.
                if (view != null && ((TextView)view).getText() != null) {
                    final String tempSelected;
                    if (phoneNumberFixed != null) {
                        tempSelected = ((TextView)view).getText().toString().substring(((TextView)view).getText().toString().lastIndexOf(" ") + 2, ((TextView)view).getText().toString().length() - 1).trim();
                        phoneNumberFixed.setText(tempSelected);
                        // Child 0 of the spinner is the view showing the current selection; it is
                        // recolored blue_corp after each pick.
                        if (adapterView != null && adapterView.getChildAt(0) != null) {
                            ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.blue_corp));
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Declared final so the anonymous watchers and the submit listener can use them.
        final EditText editText_user_name = (EditText) view.findViewById(R.id.create_account_input_name);
        final EditText editText_city = (EditText) view.findViewById(R.id.create_account_input_city);
        final EditText editText_region = (EditText) view.findViewById(R.id.create_account_input_region);
        final EditText editText_phone_number = (EditText) view.findViewById(R.id.create_account_two_phone_number);
        final LinearLayout linearLayout_number_container = (LinearLayout) view.findViewById(R.id.create_account_two_phone_number_layout);
        final RadioButton rdb_female = (RadioButton) view.findViewById(R.id.checkBox_gender_female);
        final RadioButton rdb_male = (RadioButton) view.findViewById(R.id.checkBox_gender_male);

        editText_user_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field gets the plain background and black text. A non-empty field gets
                // the _ok background and blue_corp text, applied only while the text is not yet
                // blue_corp, so later keystrokes do not redo it. Clearing the field restores
                // black, so typing again reapplies the _ok style.
                if (s.length() == 0) {
                    editText_user_name.setBackgroundResource(R.drawable.tf_user_name);
                    // Padding is reapplied after each background change and is derived from the
                    // current width; for example a 600 px field gets 100 px left and 25 px right
                    // padding.
                    editText_user_name.setPadding(editText_user_name.getWidth() / 6, 0, editText_user_name.getWidth() / 24, 0);
                    editText_user_name.setTextColor(getResources().getColor(R.color.black));
                } else if (editText_user_name.getTextColors().getDefaultColor() != getResources().getColor(R.color.blue_corp)) {
                    editText_user_name.setBackgroundResource(R.drawable.tf_user_name_ok);
                    editText_user_name.setPadding(editText_user_name.getWidth() / 6, 0, editText_user_name.getWidth() / 24, 0);
                    editText_user_name.setTextColor(getResources().getColor(R.color.blue_corp));
                }
            }
        });

        editText_city.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same empty and filled styling as the name field, using the city drawables.
                if (s.length() == 0) {
                    editText_city.setBackgroundResource(R.drawable.tf_city);
                    editText_city.setPadding(editText_city.getWidth() / 6, 0, editText_city.getWidth() / 24, 0);
                    editText_city.setTextColor(getResources().getColor(R.color.black));
                } else if (editText_city.getTextColors().getDefaultColor() != getResources().getColor(R.color.blue_corp)) {
                    editText_city.setBackgroundResource(R.drawable.tf_city_ok);
                    editText_city.setPadding(editText_city.getWidth() / 6, 0, editText_city.getWidth() / 24, 0);
                    editText_city.setTextColor(getResources().getColor(R.color.blue_corp));
                }
            }
        });

        editText_region.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same empty and filled styling as the name field, using the region drawables.
                if (s.length() == 0) {
                    editText_region.setBackgroundResource(R.drawable.tf_region);
                    editText_region.setPadding(editText_region.getWidth() / 6, 0, editText_region.getWidth() / 24, 0);
                    editText_region.setTextColor(getResources().getColor(R.color.black));
                } else if (editText_region.getTextColors().getDefaultColor() != getResources().getColor(R.color.blue_corp)) {
                    editText_region.setBackgroundResource(R.drawable.tf_region_ok);
                    editText_region.setPadding(editText_region.getWidth() / 6, 0, editText_region.getWidth() / 24, 0);
                    editText_region.setTextColor(getResources().getColor(R.color.blue_corp));
                }
            }
        });

        editText_phone_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Background and padding go on the container holding both the code prefix and the
                // number, with only a right padding of width/24. Both the number and the prefix
                // change color together.
                if (s.length() == 0) {
                    linearLayout_number_container.setBackgroundResource(R.drawable.tf_phone_number);
                    linearLayout_number_container.setPadding(0, 0, linearLayout_number_container.getWidth() / 24, 0);
                    editText_phone_number.setTextColor(getResources().getColor(R.color.black));
                    phoneNumberFixed.setTextColor(getResources().getColor(R.color.darker_gray));
                } else if (editText_phone_number.getTextColors().getDefaultColor() != getResources().getColor(R.color.blue_corp)) {
                    linearLayout_number_container.setBackgroundResource(R.drawable.tf_phone_number_ok);
                    linearLayout_number_container.setPadding(0, 0, linearLayout_number_container.getWidth() / 24, 0);
                    editText_phone_number.setTextColor(getResources().getColor(R.color.blue_corp));
                    phoneNumberFixed.setTextColor(getResources().getColor(R.color.blue_corp));
                }
            }
        });

        /** set onClickListener on the button to complete account creation */
        View.OnClickListener createAccountListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // let the tracker send some data
                analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.google_analytics_category_create_account))
                        .setAction(getString(R.string.google_analytics_action_create_account_page2_create_account))
                        .setLabel(getString(R.string.google_analytics_label_empty))
                        .build());

                // retrieve user_name, city, region
                String user_name = String.valueOf(editText_user_name.getText());
                // gender stays empty if no radio button is checked
                String user_gender = "";
                // Female is tested first, so if both buttons were checked the gender would be
                // "female".
                if (rdb_female.isChecked()) {
                    user_gender = "female";
                } else if (rdb_male.isChecked()) {
                    user_gender = "male";
                }
                // getSelectedItem returns the formatted "name (code)" string from the adapter's
                // list, not the raw resource entry.
                String user_country = (String) countrySpinner.getSelectedItem();
                String user_region = editText_region.getText().toString();
                String user_city = editText_city.getText().toString();
                String user_phone_number = String.valueOf(editText_phone_number.getText());

                /** verify all relevant fields are complete */
                if (user_name.equals("") || user_gender.equals("") || user_country.equals("") || user_region.equals("") || user_city.equals("") || user_phone_number.equals("")) {
                    // Only the first empty field is reported, in this order: name, gender,
                    // country, region, city, phone. Each branch assumes the host is a
                    // CreateAccountActivity, stores the message on it and then shows its error
                    // dialog.
                    if (user_name.equals("")) {
                        CreateAccountActivity activity = (CreateAccountActivity) getActivity();
                        activity.setErrorMessage(getResources().getString(R.string.create_account_two_error_name));
                        activity.getErrorDialog().show();
                    } else if (user_gender.equals("")) {
                        CreateAccountActivity activity = (CreateAccountActivity) getActivity();
                        activity.setErrorMessage(getResources().getString(R.string.create_account_two_error_gender));
                        activity.getErrorDialog().show();
                    } else if (user_country.equals("")) {
                        CreateAccountActivity activity = (CreateAccountActivity) getActivity();
                        activity.setErrorMessage(getResources().getString(R.string.create_account_two_error_country));
                        activity.getErrorDialog().show();
                    } else if (user_region.equals("")) {
                        CreateAccountActivity activity = (CreateAccountActivity) getActivity();
                        activity.setErrorMessage(getResources().getString(R.string.create_account_two_error_region));
                        activity.getErrorDialog().show();
                    } else if (user_city.equals("")) {
                        CreateAccountActivity activity = (CreateAccountActivity) getActivity();
                        activity.setErrorMessage(getResources().getString(R.string.create_account_two_error_city));
                        activity.getErrorDialog().show();
                    } else if (user_phone_number.equals("")) {
                        CreateAccountActivity activity = (CreateAccountActivity) getActivity();
                        activity.setErrorMessage(getResources().getString(R.string.create_account_two_error_phonenumber));
                        activity.getErrorDialog().show();
                    }
                } else { // all required fields are filled in
                    // create_account call
                    Map<String, Object> request = new HashMap<>();
                    // Credentials come from Account's static state; the receiver reads the same
                    // values again to log in after sign-up succeeds.
                    request.put("username", Account.getUsername());
                    request.put("password", Account.getPassword());

                    // key-value that are not always populated
                    if (!user_name.equals("")) {
                        request.put("name", user_name);
                        // Each value goes into the request and into App.defaultAccount, which the
                        // receiver later copies into App.logoutAccount.
                        App.defaultAccount.setName(user_name);
                    }

                    // get the position of the last space char in the country string
                    int lastIndexOfSpace = user_country.lastIndexOf(32);
                    String pureCountry = user_country.substring(0, lastIndexOfSpace).trim();
                    String countryCode = user_country.substring(lastIndexOfSpace + 2, user_country.length() - 1).trim();

                    request.put("country", pureCountry);
                    Log.d(TAG, "onCreateView - countryCode: " + countryCode);
                    App.defaultAccount.setCountry(pureCountry);
                    App.defaultAccount.setCountryCode(countryCode);

                    if (!user_phone_number.equals("")) {
                        // The phone is sent as a nested JSON object pairing the parsed country
                        // code with the number the user typed; the prefix shown beside the field
                        // is not part of the number.
                        org.json.simple.JSONObject phone = new org.json.simple.JSONObject();
                        phone.put("country_code", countryCode);
                        phone.put("number", user_phone_number);
                        request.put("phone", phone);
                        App.defaultAccount.setPhoneNumber(user_phone_number);
                    }

                    if (!user_gender.equals("")) {
                        request.put("gender", user_gender);
                        App.defaultAccount.setGender(user_gender);
                    }

                    if (!user_region.equals("")) {
                        request.put("region", user_region);
                        App.defaultAccount.setRegion(user_region);
                    }

                    if (!user_city.equals("")) {
                        request.put("city", user_city);
                        App.defaultAccount.setCity(user_city);
                    }

                    String email2 = "";
                    if (email2 != null) {
                        request.put("email2", email2);
                    }

                    // The receiver below handles the onSignUpSuccess and onSignUpError broadcasts,
                    // and it only receives them while the fragment is resumed.
                    Account.getSession().signUp(request);
                }
            }
        };

        Button next = (Button) view.findViewById(R.id.button_create_account_two_next);
        next.setOnClickListener(createAccountListener);

        return view;
    }

    /**
     * On create, configure dialog fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setStyle has to run here, before onCreateDialog builds the dialog, for the style and
        // theme to apply to it.
        super.onCreate(savedInstanceState);
        // dialog style without title
        setStyle(STYLE_NO_TITLE, R.style.CustomDialogNotFloating);

        analyticsTracker = App.getTracker(App.TrackerType.APP_TRACKER);
        // set screen name for Google Analytics
        analyticsTracker.setScreenName(getString(R.string.google_analytics_screen_create_account_page2));
        // A screen view is sent each time the fragment is created, including when it is created
        // again after a configuration change.
        analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Creates the dialog; the back key cancels the account creation.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getTheme returns the style set in onCreate. Overriding onBackPressed routes the back key
        // through cancelAccountCreation, so the whole flow is aborted instead of only this dialog
        // closing.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                cancelAccountCreation();
            }
        };

        // handle animation for dialog appearance / disappearance
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Sets the enter and exit animation style on the window's attributes object.
        wlp.windowAnimations = R.style.DialogAnimation;

        return dialog;
    }

    /**
     * Manage some appearance aspects right where the fragment has become visible
     */
    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();
        /** dim the activity behind the dialog */
        WindowManager.LayoutParams params = window.getAttributes();
        // With FLAG_DIM_BEHIND set, 0.9 darkens the activity behind almost to black; the dim
        // amount only applies together with that flag.
        params.dimAmount = 0.9f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(params);

        /** set the flow indicator image */
        TextView stage1Label = (TextView) pageView.findViewById(R.id.create_account_imageView_page_indication_one_text);
        // Marks step one as done in the page indicator, using views found through pageView.
        stage1Label.setTextColor(getActivity().getResources().getColor(R.color.blue_corp));

        ImageView stage1Position = (ImageView) pageView.findViewById(R.id.create_account_imageView_page_indication_one);
        stage1Position.setImageResource(R.drawable.stage_done);
        TextView stage1Description = (TextView) pageView.findViewById(R.id.create_account_imageView_page_indication_one_label);
        stage1Description.setTextColor(getActivity().getResources().getColor(R.color.white));

        ImageView line = (ImageView) pageView.findViewById(R.id.create_account_imageView_page_indication_separation_current);
        line.setVisibility(View.VISIBLE);

        LinearLayout stage2 = (LinearLayout) pageView.findViewById(R.id.create_account_linearLayout_page_indication_three);
        // Hides the layout with the "three" id and gives the "four" label the
        // page_indication_3_label text.
        stage2.setVisibility(View.GONE);

        TextView stage3Label = (TextView) pageView.findViewById(R.id.create_account_imageView_page_indication_four_label);
        stage3Label.setText(getResources().getString(R.string.page_indication_3_label));
    }

    /**
     * Handles the three local broadcasts registered in onResume, branching on the action name; the
     * optional "message" extra is only shown in the error branch.
     */
    private BroadcastReceiver signUpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String toastMsg = "";
            Map<String, String> params;
            String username = "";
            String password = "";

            if (intent.hasExtra("message") && intent.getStringExtra("message") != null)
                toastMsg = intent.getStringExtra("message");

            // Logs in with the same Account credentials that went into the sign-up request, added
            // to the parameters from App.assembleLoginParams; the onFirstLoginSuccess broadcast is
            // handled in the branch below.
            if (intent.getAction().equals("onSignUpSuccess")) {
                // hand over to the login process
                params = App.assembleLoginParams();

                // to log the user with the validated username and password
                username = Account.getUsername();
                password = Account.getPassword();
                params.put("username", username);
                params.put("password", password);

                Account.getSession().login(params);
            } else if (intent.getAction().equals("onSignUpError")) {
                // Shows the broadcast's message, or an empty string when the extra is missing or
                // null.
                CreateAccountActivity activity = (CreateAccountActivity) getActivity();
                activity.setErrorMessage(toastMsg);
                activity.getErrorDialog().show();
            } else if (intent.getAction().equals("onFirstLoginSuccess")) {
                // dismiss the dialog fragment
                if (getDialog() != null && getDialog().isShowing()) {
                    // The dialog is cancelled only if it exists and is still showing.
                    getDialog().cancel();
                }
                // The copy must come before App.defaultAccount is set to null below; in the
                // reverse order copyFrom would be passed null.
                App.logoutAccount.copyFrom(App.defaultAccount);

                // instantiate and display a the new dialog (finished) fragment
                if (getActivity() != null) {
                    // Skipped when the fragment is no longer attached; then no finished page is
                    // shown, but the account is still reset.
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    CreateAccountFinishedFragment2 newFragment = new CreateAccountFinishedFragment2();
                    newFragment.show(fm, "fragment_create_account_one_finished");
                }

                // reset default account for the next use
                App.defaultAccount = null;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // All three registrations use the same receiver with separate filters, so the single
        // unregister call in onPause removes all of them.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(signUpReceiver, new IntentFilter("onSignUpSuccess"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(signUpReceiver, new IntentFilter("onSignUpError"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(signUpReceiver, new IntentFilter("onFirstLoginSuccess"));
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, so broadcasts sent while the fragment is paused do
        // not reach it.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(signUpReceiver);
        super.onPause();
    }
}
