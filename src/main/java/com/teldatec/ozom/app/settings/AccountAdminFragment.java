/*
 * Shows the signed-in user's account details and password change form, and sends edits to the
 * session held by Account. onActivityCreated fills the form from Account's static getters and
 * wires two save buttons; each builds a map of only the changed values and calls
 * Account.getSession().updateUser. The outcome arrives later as a local broadcast, which
 * accountReceiver turns into an info or error popup. The receiver is registered in onResume and
 * unregistered in onPause, so an outcome broadcast while the fragment is paused is not shown.
 * rootView is set in onCreateView, before onActivityCreated and the receiver read views from it.
 */
package com.teldatec.ozom.app.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.helpers.PhoneCheck;
import com.teldatec.ozom.model.Account;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment with account settings
 */
public class AccountAdminFragment extends Fragment {
    /**
     * Log tag used by every Log call in this class.
     */
    private static final String TAG = AccountAdminFragment.class.getSimpleName();

    /**
     * The fragment argument representing the section number
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * The fragment's page number
     */
    private int sectionNumber;

    /**
     * The fragment's layout
     */
    private View rootView;

    /**
     * BroadcastReceiver for gateway and user update events
     */
    private BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        // Branches on the broadcast action; the three actions handled here are exactly the three
        // IntentFilters registered in onResume.
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            // The save button serves as the anchor view for the popups; rootView is already
            // inflated here because the receiver is only registered from onResume.
            Button buttonSave = (Button) rootView.findViewById(R.id.button_settings_account_save);

            // A gateway update matters only when its gatewayId equals the current gateway's id;
            // the null checks skip the comparison when no current gateway or id is set, and a
            // match currently only logs a warning.
            if (intent.getAction().equals("onUpdateGatewayReceived")) {
                String gatewayId = intent.getStringExtra("gatewayId");
                if (Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getGatewayId() != null && Account.getApiClient().getCurrentGateway().getGatewayId().equals(gatewayId)) {
                    Log.w(TAG, "BroadcastReceiver - onUpdateGatewayReceived - currentGateway concerned - TODO refresh");
                    //TODO: refresh
                }
            } else if (intent.getAction().equals("onUpdateUserSuccess")) {
                // On success, userInfo is called on the session before the confirmation popup is
                // shown.
                Account.getSession().userInfo();

                String messageTitle = getResources().getString(R.string.info_message_user_updated_title);
                String messageContent = getResources().getString(R.string.info_message_user_updated_message);

                App.showInfoPopup(messageTitle, messageContent, buttonSave);
            } else if (intent.getAction().equals("onUpdateUserError")) {
                String messageTitle = getResources().getString(R.string.info_message_user_update_failed_title);
                String messageContent = getResources().getString(R.string.error_message_user_update_failed_message);

                // The error popup is anchored on the same save button as the success popup.
                App.showErrorPopup(messageTitle, messageContent, buttonSave);
            }
        }
    };

    /**
     * Android recreates fragments through a public no-argument constructor, so arguments go
     * through newInstance rather than constructor parameters.
     */
    public AccountAdminFragment() {

    }

    /**
     * Sets up the country spinner
     *
     * @param spinnerCountry The country spinner's view
     * @param countryName    Text contained in the country entry to select
     */
    private void setupCountrySpinner(final Spinner spinnerCountry, String countryName) {
        String[] countries = getResources().getStringArray(R.array.countries);
        // Arrays.asList returns a fixed-size list, so the entries are copied into an ArrayList for
        // the adapter.
        List<String> countryArrayList = new ArrayList<String>(
                Arrays.asList(countries));
        ArrayAdapter spinnerCountryAdapter = new ArrayAdapter<String>(getActivity().
                getApplicationContext(), R.layout.custom_simple_spinner_item, countryArrayList) {
            // Returning false makes the list ask isEnabled for each position, which is what lets
            // the entry at index 4 be shown but not picked.
            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Every drop-down row is centred; a row whose trimmed text is "divider" is blanked
                // and painted grey as a separator, and every other row is reset to white because
                // recycled views may still carry the grey background.
                View mView = super.getDropDownView(position, convertView, parent);
                ((TextView) mView).setGravity(Gravity.CENTER);
                if (((TextView) mView).getText().toString().trim().equals("divider")) {
                    ((TextView) mView).setText("");
                    mView.setBackgroundColor(Color.GRAY);
                } else mView.setBackgroundColor(Color.WHITE);

                return mView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The collapsed spinner view is centred too, but gets no divider handling.
                View mView = super.getView(position, convertView, parent);
                ((TextView) mView).setGravity(Gravity.CENTER);
                return mView;
            }

            @Override
            public boolean isEnabled(int position) {
                // Position 4 is the only entry that cannot be chosen; other positions defer to the
                // default.
                if (position == 4) {
                    return false;
                } else {
                    return super.isEnabled(position);
                }
            }

        };

        spinnerCountryAdapter.setDropDownViewResource(R.layout.custom_simple_spinner_dropdown_item);
        spinnerCountry.setAdapter(spinnerCountryAdapter);
        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the displayed text is shortened to what follows the first space, e.g. "AB
                // Name" shows as "Name"; the adapter data is untouched, so getSelectedItem still
                // returns the full entry and the save handler strips it again itself.
                String textSelectedItem = ((TextView) view).getText().toString();
                ((TextView) view).setText(textSelectedItem.substring(textSelectedItem.indexOf(" ")).trim());
                ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.blue_corp));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // With an empty search text nothing is preselected and the spinner keeps its default first
        // entry; otherwise the first entry containing the text anywhere is chosen.
        if (!countryName.isEmpty()) {
            String countryString = "";
            for (String country : countries) {
                if (country.contains(countryName)) {
                    countryString = country;
                    break;
                }
            }

            // If no entry contains countryName, countryString stays empty and getPosition returns
            // -1.
            int spinnerPosition = spinnerCountryAdapter.getPosition(countryString);
            spinnerCountry.setSelection(spinnerPosition);
        }
    }

    /**
     * @param sectionNumber The fragment's page number
     * @return The AccountAdminFragment instance
     */
    public static AccountAdminFragment newInstance(int sectionNumber) {
        // The section number travels in the arguments Bundle so it survives the fragment being
        // recreated; onCreate reads it back.
        AccountAdminFragment fragment = new AccountAdminFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_settings_account, container, false);

        // The drawer is looked up in the host activity, so that layout must contain drawer_layout;
        // on devices where PhoneCheck.isPhone is false the left drawer is set to lock mode 2, and
        // on phones it is left as is.
        DrawerLayout mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        if (!PhoneCheck.isPhone()) mDrawerLayout.setDrawerLockMode(2, Gravity.LEFT);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the argument is missing, sectionNumber keeps its default of 0.
        if (getArguments() != null && getArguments().containsKey(ARG_SECTION_NUMBER)) {
            sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
        }

        // A screen view named "settings_edit_account" is sent to the app tracker on every
        // onCreate, including recreations.
        com.google.android.gms.analytics.Tracker t = App.getTracker(App.TrackerType.APP_TRACKER);
        t.setScreenName("settings_edit_account");
        t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The form is filled here rather than in onCreateView; by now rootView has been inflated.
        final EditText editTextMail = (EditText) rootView.findViewById(R.id.editText_settings_account_email);
        editTextMail.setText(Account.getUsername());

        final EditText editTextName = (EditText) rootView.findViewById(R.id.editText_settings_account_name);
        editTextName.setText(Account.getName());

        final Spinner spinnerCountry = (Spinner) rootView.findViewById(R.id.spinner_settings_account_country);
        // The stored country code, not the country name, is passed as the text to search the
        // country entries for.
        setupCountrySpinner(spinnerCountry, Account.getCountryCode());

        final EditText editTextRegion = (EditText) rootView.findViewById(R.id.editText_settings_account_region);
        editTextRegion.setText(Account.getRegion());

        final EditText editTextCity = (EditText) rootView.findViewById(R.id.editText_settings_account_city);
        editTextCity.setText(Account.getCity());

        final EditText editTextPhone = (EditText) rootView.findViewById(R.id.editText_settings_account_phone);
        editTextPhone.setText(Account.getPhoneNumber());

        Button buttonSave = (Button) rootView.findViewById(R.id.button_settings_account_save);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Each field is added to userMap only when the input is non-empty, the stored
                // value is non-null and the two differ; getNewPersonalData records whether
                // anything was added.
                boolean getNewPersonalData = false;
                Map<String, Object> userMap = new HashMap<>();

                if (editTextMail != null && editTextMail.getText() != null && !editTextMail.getText().toString().isEmpty() && Account.getUsername() != null && !editTextMail.getText().toString().equals(Account.getUsername())) {
                    // An invalid email shows a popup but does not stop the handler, so other
                    // changed fields are still collected and sent without the email.
                    if (Account.isValidEmail(editTextMail.getText().toString())) {
                        userMap.put("username", editTextMail.getText().toString());
                        getNewPersonalData = true;
                    } else {
                        App.showErrorPopup(getResources().getString(R.string.error_message_change_personal_data_title),
                                getResources().getString(R.string.error_message_change_personal_data_email_not_valid_message), editTextMail);
                    }
                } else {
                    Log.w(TAG, "buttonSave - onClick - editTextMail null or not equal account username");
                }

                // Name follows the same rule: an empty field or a null stored name means no change
                // is sent.
                if (editTextName != null && editTextName.getText() != null && !editTextName.getText().toString().isEmpty() && Account.getName() != null && !editTextName.getText().toString().equals(Account.getName())) {
                    userMap.put("name", editTextName.getText().toString());
                    getNewPersonalData = true;
                } else {
                    Log.w(TAG, "buttonSave - onClick - editTextName null or not equal account name");
                }

                if (spinnerCountry != null && spinnerCountry.getSelectedItem() != null && !spinnerCountry.getSelectedItem().toString().equals("")) {
                    // The country name is derived from the full selected entry by dropping
                    // everything up to the first space, then compared with Account.getCountry, a
                    // name rather than a code.
                    String countryName = spinnerCountry.getSelectedItem().toString().substring(spinnerCountry.getSelectedItem().toString().indexOf(" ")).trim();

                    if (countryName != null && !countryName.isEmpty() && Account.getCountry() != null && !countryName.equals(Account.getCountry())) {
                        userMap.put("country", countryName);
                        getNewPersonalData = true;
                    }
                } else {
                    Log.w(TAG, "buttonSave - onClick - spinnerCountryCode null or not equal account getCountry");
                }

                // Region and city use equals("") for the empty check, which is the same test as
                // isEmpty.
                if (editTextRegion != null && editTextRegion.getText() != null && !editTextRegion.getText().toString().equals("") && Account.getRegion() != null && !editTextRegion.getText().toString().equals(Account.getRegion())) {
                    userMap.put("region", editTextRegion.getText().toString());
                    getNewPersonalData = true;
                } else {
                    Log.w(TAG, "buttonSave - onClick - editTextRegion null or not equal account getRegion");
                }

                if (editTextCity != null && editTextCity.getText() != null && !editTextCity.getText().toString().equals("") && Account.getCity() != null && !editTextCity.getText().toString().equals(Account.getCity())) {
                    userMap.put("city", editTextCity.getText().toString());
                    getNewPersonalData = true;
                } else {
                    Log.w(TAG, "buttonSave - onClick - editTextCity null or not equal account getCity");
                }

                // The phone change is checked independently of the country block above, using the
                // country code that Account.getCountryCodeFor maps from the full selected entry.
                if (spinnerCountry != null) {
                    String countryCode = Account.getCountryCodeFor(spinnerCountry.getSelectedItem().toString());
                    Log.d(TAG, "save click - spinnerCountryCode.getSelectedItem().toString(): " + spinnerCountry.getSelectedItem().toString());
                    Log.d(TAG, "save click - countryCode: " + countryCode);
                    // A phone object is sent when either the number or the derived country code
                    // differs from the stored one; e.g. changing only the country still sends
                    // {country_code: new code, number: current field text}.
                    if ((editTextPhone != null && editTextPhone.getText() != null && !editTextPhone.getText().toString().equals("") && Account.getPhoneNumber() != null && !editTextPhone.getText().toString().equals(Account.getPhoneNumber())) || (countryCode != null && !countryCode.equals("") && Account.getCountryCode() != null && !countryCode.equals(Account.getCountryCode()))) {
                        org.json.simple.JSONObject phoneMap = new org.json.simple.JSONObject();
                        phoneMap.put("country_code", countryCode);
                        phoneMap.put("number", editTextPhone.getText().toString());
                        userMap.put("phone", phoneMap);
                        getNewPersonalData = true;
                    }
                } else {
                    Log.w(TAG, "buttonSave - onClick - spinnerCountryCode null");
                }

                // At most one updateUser call is made per click, carrying every collected change;
                // with nothing collected, the popup is anchored on the clicked button.
                if (getNewPersonalData) {
                    Account.getSession().updateUser(userMap);
                } else {
                    Log.w(TAG, "buttonSave - onClick - nothing changed");
                    App.showErrorPopup(getResources().getString(R.string.error_message_change_personal_data_title), getResources().getString(R.string.error_message_change_personal_data_invalid_or_nothing_changed), v);
                }
            }
        });

        /**
         * New password data
         */
        final EditText editTextCurrentPassword = (EditText) rootView.findViewById(R.id.editText_account_settings_current_password);
        // The three password fields are captured as finals so the click listener below can read
        // them.
        final EditText editTextNewPassword = (EditText) rootView.findViewById(R.id.editText_account_settings_new_password);
        final EditText editTextConfirmPassword = (EditText) rootView.findViewById(R.id.editText_account_settings_confirm_password);
        Button buttonSavePassword = (Button) rootView.findViewById(R.id.button_account_settings_save_new_password);
        buttonSavePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If any field or its text is null, the click is ignored with only a log entry and
                // no popup.
                if (editTextCurrentPassword == null || editTextNewPassword == null || editTextConfirmPassword == null || editTextCurrentPassword.getText() == null || editTextNewPassword.getText() == null || editTextConfirmPassword.getText() == null) {
                    Log.w(TAG, "buttonSavePassword - onClick - editTextCurrentPassword == null || editTextNewPassword == null || editTextConfirmPassword == null");
                    return;
                }

                String currentPassword = editTextCurrentPassword.getText().toString();
                String newPassword = editTextNewPassword.getText().toString();
                String confirmPassword = editTextConfirmPassword.getText().toString();

                // Checks run in a fixed order (empty, format of all three, current password,
                // match), and the first failure shows its own message anchored on the
                // current-password field.
                if (currentPassword.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty()) {
                    App.showErrorPopup(getResources().getString(R.string.error_message_change_password_title), getResources().getString(R.string.error_message_change_password_empty_message), editTextCurrentPassword);
                } else if (Account.isValidPassword(currentPassword) && Account.isValidPassword(newPassword) && Account.isValidPassword(confirmPassword)) {
                    // The entered current password is checked by comparing Account.md5 of it with
                    // the stored value from Account.getPassword; a null stored value counts as
                    // wrong.
                    if (Account.getPassword() != null && Account.getPassword().equals(Account.md5(currentPassword))) {
                        if (newPassword.equals(confirmPassword)) {
                            Map<String, Object> userMap = new HashMap<>();
                            // Only the hashed new password is sent, in a map holding the single
                            // key "password"; the outcome comes back through accountReceiver.
                            userMap.put("password", Account.md5(newPassword));
                            Account.getSession().updateUser(userMap);
                        } else {
                            App.showErrorPopup(getResources().getString(R.string.error_message_change_password_title), getResources().getString(R.string.error_message_change_password_not_equal_message), editTextCurrentPassword);
                        }
                    } else {
                        App.showErrorPopup(getResources().getString(R.string.error_message_change_password_title), getResources().getString(R.string.error_message_change_password_current_password_wrong_message), editTextCurrentPassword);
                    }
                } else {
                    App.showErrorPopup(getResources().getString(R.string.error_message_change_password_title), getResources().getString(R.string.error_message_change_password_not_valid_message), editTextCurrentPassword);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same receiver is registered once per action, each with its own single-action filter.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(accountReceiver, new IntentFilter("onUpdateGatewayReceived"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(accountReceiver, new IntentFilter("onUpdateUserSuccess"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(accountReceiver, new IntentFilter("onUpdateUserError"));
    }

    @Override
    public void onPause() {
        // One unregisterReceiver call removes the receiver from all three registrations made in
        // onResume.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(accountReceiver);
        super.onPause();
    }
}
