/*
 * Shows an editable form of five alert contacts for the current gateway, each with a name field, a
 * country-code spinner and a phone-number field, and sends all five back as one gateway update
 * when the save button is pressed. onCreate reads the section argument and reports a screen view,
 * and onCreateView inflates the layout into rootView. onActivityCreated then finds the views,
 * fills them from the gateway's stored contacts or leaves them blank, and wires the save button.
 * Between onResume and onPause a local broadcast receiver turns update results for this gateway
 * into an info or error popup. All later steps share rootView and need onCreateView to have run
 * first.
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
import com.teldatec.ozom.model.Contact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment for the alert-contacts settings screen. The fragment keeps no copy of the contacts: it
 * reads them from Account's current gateway when the view is built, and it rebuilds them from the
 * form's widgets on save.
 */
public class AlertContactsFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the section number and onCreate reads it back.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Section number from the arguments; it stays 0 when no argument was given.
     */
    private int sectionNumber;
    /**
     * Inflated layout set in onCreateView; onActivityCreated and the broadcast receiver look up
     * their views through it, so neither may run before onCreateView.
     */
    private View rootView;

    /**
     * Passes the section number through setArguments rather than a constructor, so the value is
     * restored by the framework when the fragment is recreated.
     */
    public static AlertContactsFragment newInstance(int sectionNumber) {
        AlertContactsFragment fragment = new AlertContactsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflates without attaching to the container, because the fragment manager adds the returned
     * view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //
        //  Layout
        //

        // Inflate layout
        rootView = inflater.inflate(R.layout.fragment_settings_alert_contacts, container, false);

        // Lock the navigation drawer when not running on a phone
        DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        // On phones the drawer's lock mode is left as it was.
        if (!PhoneCheck.isPhone()) {
            drawerLayout.setDrawerLockMode(2, 3);
        }

        return rootView;
    }

    /**
     * Reads the optional section argument and sends one analytics screen view each time the
     * fragment is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Guards against a missing Bundle or key, in which case sectionNumber keeps its default of
        // 0.
        if (getArguments() != null && getArguments().containsKey(ARG_SECTION_NUMBER)) {
            sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
        }

        // Analytics
        com.google.android.gms.analytics.Tracker tracker = App.getTracker(App.TrackerType.APP_TRACKER);

        // Set screen name.
        tracker.setScreenName("settings_alert_contacts");

        // Send a screen view.
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * Populate the country select dropdown for a phone number spinner.
     */
    public void populateCountrySpinner(Spinner spinner) {

        // Get array
        String[] countries = getResources().getStringArray(R.array.countries);
        // Copies into an ArrayList because the list from Arrays.asList has a fixed size, and
        // ArrayAdapter's add or remove would throw on it.
        List<String> countriesList = new ArrayList<>(Arrays.asList(countries));

        // Anonymous adapter that disables one entry, centres the text, and draws entries whose
        // text is "divider" as blank grey rows.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.custom_simple_spinner_item, countriesList) {

            // Returning false makes the list ask isEnabled for each row instead of treating every
            // row as selectable.
            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                // The entry at index 4 can't be picked, and every other index falls back to the
                // default check.
                if (position == 4) {
                    return false;
                } else {
                    return super.isEnabled(position);
                }
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View view = super.getDropDownView(position, convertView, parent);
                TextView textView=(TextView) view;

                textView.setGravity(Gravity.CENTER);

                // Matching is on trimmed text, so " divider " also becomes an empty grey row, and
                // every other row is reset to white because recycled views may still carry the
                // grey.
                if (textView.getText().toString().trim().equals("divider")) {
                    textView.setText("");
                    view.setBackgroundColor(Color.GRAY);
                } else {
                    view.setBackgroundColor(Color.WHITE);
                }

                return(view);

            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Collapsed spinner view, which is only centred; divider styling applies to the
                // drop-down rows alone.
                View view = super.getView(position, convertView, parent);
                TextView textView=(TextView) view;

                textView.setGravity(Gravity.CENTER);

                return(view);
            }

        };

        // On each selection the collapsed view is shortened to the text before the first space,
        // and the first child is coloured in the brand blue.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                // Relies on every selectable entry having a space: for an entry "AB rest" the
                // shown text becomes "AB", while the adapter's item itself stays whole.
                String selectedItem = ((TextView)view).getText().toString();
                ((TextView)view).setText(selectedItem.substring(0, selectedItem.indexOf(" ")));
                ((TextView)parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.blue_corp));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The open list uses its own row layout, separate from the one given to the constructor
        // for the collapsed view.
        spinnerArrayAdapter.setDropDownViewResource(R.layout.custom_simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);

    }

    /**
     * Populate the country select dropdown for a phone number spinner.
     * And selec the correct choice.
     */
    public void populateCountrySpinnerAndSelect(Spinner spinner, Contact contact) {

        // Get array
        String[] countries = getResources().getStringArray(R.array.countries);
        List<String> countriesList = new ArrayList<>(Arrays.asList(countries));

        // Same adapter as in populateCountrySpinner; this method differs only in the null check of
        // the listener and in preselecting the contact's country.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.custom_simple_spinner_item, countriesList) {

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                if (position == 4) {
                    return false;
                } else {
                    return super.isEnabled(position);
                }
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View view = super.getDropDownView(position, convertView, parent);
                TextView textView=(TextView) view;

                textView.setGravity(Gravity.CENTER);

                if (textView.getText().toString().trim().equals("divider")) {
                    textView.setText("");
                    view.setBackgroundColor(Color.GRAY);
                } else {
                    view.setBackgroundColor(Color.WHITE);
                }

                return(view);

            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView=(TextView) view;

                textView.setGravity(Gravity.CENTER);

                return(view);
            }

        };

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                // Skips the shortening when no item view is passed in, so no cast or substring
                // runs on null.
                if (view != null) {
                    String selectedItem = ((TextView)view).getText().toString();
                    ((TextView)view).setText(selectedItem.substring(0, selectedItem.indexOf(" ")));
                    ((TextView)parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.blue_corp));
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Takes the first entry whose text contains the contact's country code, so where the code
        // appears in several entries the earliest wins; with no match country stays empty and the
        // spinner keeps its default first item.
        String country = "";
        for (String value : countries) {
            if (value.contains(contact.getCountryCode())) {
                country = value;
                break;
            }
        }

        spinnerArrayAdapter.setDropDownViewResource(R.layout.custom_simple_spinner_dropdown_item);
        // The adapter must be attached before setSelection, because a position can't be selected
        // on a spinner with no adapter.
        spinner.setAdapter(spinnerArrayAdapter);

        if (!country.isEmpty()) {
            // getPosition looks up the exact entry text found above, so the index always belongs
            // to an existing entry.
            spinner.setSelection(spinnerArrayAdapter.getPosition(country));
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so rootView already holds the inflated layout that the lookups
        // below use.
        super.onActivityCreated(savedInstanceState);

        //
        //  Contacts
        //

        final EditText contact1NameInput = (EditText) rootView.findViewById(R.id.alert_contacts_1_name_input);
        final EditText contact2NameInput = (EditText) rootView.findViewById(R.id.alert_contacts_2_name_input);
        final EditText contact3NameInput = (EditText) rootView.findViewById(R.id.alert_contacts_3_name_input);
        final EditText contact4NameInput = (EditText) rootView.findViewById(R.id.alert_contacts_4_name_input);
        final EditText contact5NameInput = (EditText) rootView.findViewById(R.id.alert_contacts_5_name_input);

        // Five country spinners, one per contact slot, each paired by number with a name field and
        // a phone field.
        final Spinner contact1PhoneFixed = (Spinner) rootView.findViewById(R.id.alert_contacts_1_phone_number_fixed);
        final Spinner contact2PhoneFixed = (Spinner) rootView.findViewById(R.id.alert_contacts_2_phone_number_fixed);
        final Spinner contact3PhoneFixed = (Spinner) rootView.findViewById(R.id.alert_contacts_3_phone_number_fixed);
        final Spinner contact4PhoneFixed = (Spinner) rootView.findViewById(R.id.alert_contacts_4_phone_number_fixed);
        final Spinner contact5PhoneFixed = (Spinner) rootView.findViewById(R.id.alert_contacts_5_phone_number_fixed);

        final EditText contact1PhoneNumber = (EditText) rootView.findViewById(R.id.alert_contacts_1_phone_number);
        final EditText contact2PhoneNumber = (EditText) rootView.findViewById(R.id.alert_contacts_2_phone_number);
        final EditText contact3PhoneNumber = (EditText) rootView.findViewById(R.id.alert_contacts_3_phone_number);
        final EditText contact4PhoneNumber = (EditText) rootView.findViewById(R.id.alert_contacts_4_phone_number);
        final EditText contact5PhoneNumber = (EditText) rootView.findViewById(R.id.alert_contacts_5_phone_number);

        // A non-empty list is read at indices 0 to 4, so it is expected to hold all five contacts;
        // an empty list leaves every field blank.
        if (Account.getApiClient().getCurrentGateway().getAlertContacts().size() > 0) {

            Contact contact1 = Account.getApiClient().getCurrentGateway().getAlertContacts().get(0);
            if (contact1.getName() != null) {
                contact1NameInput.setText(contact1.getName());
            }
            if (contact1.getPhoneNumber() != null) {
                contact1PhoneNumber.setText(contact1.getPhoneNumber());
            }
            // Null name or phone leaves that field empty, but the spinner is still filled and
            // preselected for every stored contact.
            populateCountrySpinnerAndSelect(contact1PhoneFixed, contact1);

            Contact contact2 = Account.getApiClient().getCurrentGateway().getAlertContacts().get(1);
            if (contact2.getName() != null) {
                contact2NameInput.setText(contact2.getName());
            }
            if (contact2.getPhoneNumber() != null) {
                contact2PhoneNumber.setText(contact2.getPhoneNumber());
            }
            populateCountrySpinnerAndSelect(contact2PhoneFixed, contact2);

            Contact contact3 = Account.getApiClient().getCurrentGateway().getAlertContacts().get(2);
            if (contact3.getName() != null) {
                contact3NameInput.setText(contact3.getName());
            }
            if (contact3.getPhoneNumber() != null) {
                contact3PhoneNumber.setText(contact3.getPhoneNumber());
            }
            populateCountrySpinnerAndSelect(contact3PhoneFixed, contact3);

            Contact contact4 = Account.getApiClient().getCurrentGateway().getAlertContacts().get(3);
            if (contact4.getName() != null) {
                contact4NameInput.setText(contact4.getName());
            }
            if (contact4.getPhoneNumber() != null) {
                contact4PhoneNumber.setText(contact4.getPhoneNumber());
            }
            populateCountrySpinnerAndSelect(contact4PhoneFixed, contact4);

            Contact contact5 = Account.getApiClient().getCurrentGateway().getAlertContacts().get(4);
            if (contact5.getName() != null) {
                contact5NameInput.setText(contact5.getName());
            }
            if (contact5.getPhoneNumber() != null) {
                contact5PhoneNumber.setText(contact5.getPhoneNumber());
            }
            populateCountrySpinnerAndSelect(contact5PhoneFixed, contact5);

        } else {

            // Without stored contacts the spinners get the same entries and no preselection.
            populateCountrySpinner(contact1PhoneFixed);
            populateCountrySpinner(contact2PhoneFixed);
            populateCountrySpinner(contact3PhoneFixed);
            populateCountrySpinner(contact4PhoneFixed);
            populateCountrySpinner(contact5PhoneFixed);

        }

        Button saveJob = (Button) rootView.findViewById(R.id.button_alert_contacts_save);
        saveJob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each contact gets its slot number as a string from "1" to "5" and the country
                // code cut from the spinner's item up to its first space and trimmed, so an item
                // "AB rest" yields "AB"; blank fields are still sent as empty strings.
                Contact contact1 = new Contact(contact1NameInput.getText().toString(), "1", contact1PhoneFixed.getSelectedItem().toString().substring(0, contact1PhoneFixed.getSelectedItem().toString().indexOf(" ")).trim(), contact1PhoneNumber.getText().toString());
                Contact contact2 = new Contact(contact2NameInput.getText().toString(), "2", contact2PhoneFixed.getSelectedItem().toString().substring(0, contact2PhoneFixed.getSelectedItem().toString().indexOf(" ")).trim(), contact2PhoneNumber.getText().toString());
                Contact contact3 = new Contact(contact3NameInput.getText().toString(), "3", contact3PhoneFixed.getSelectedItem().toString().substring(0, contact3PhoneFixed.getSelectedItem().toString().indexOf(" ")).trim(), contact3PhoneNumber.getText().toString());
                Contact contact4 = new Contact(contact4NameInput.getText().toString(), "4", contact4PhoneFixed.getSelectedItem().toString().substring(0, contact4PhoneFixed.getSelectedItem().toString().indexOf(" ")).trim(), contact4PhoneNumber.getText().toString());
                Contact contact5 = new Contact(contact5NameInput.getText().toString(), "5", contact5PhoneFixed.getSelectedItem().toString().substring(0, contact5PhoneFixed.getSelectedItem().toString().indexOf(" ")).trim(), contact5PhoneNumber.getText().toString());

                // Only the gateway id and the contacts are put in the update map; all five slots
                // are always sent together as one JSON array.
                Map<String, Object> updatedGtw = new HashMap<>();
                updatedGtw.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());

                org.json.simple.JSONArray array = new org.json.simple.JSONArray();
                array.add(contact1.toJson());
                array.add(contact2.toJson());
                array.add(contact3.toJson());
                array.add(contact4.toJson());
                array.add(contact5.toJson());

                updatedGtw.put("alert_contacts", array);

                // Results reported under the actions onUpdateGatewayReceived or
                // onUpdateGatewayError are shown to the user by gatewayUpdateReceiver, while it is
                // registered.
                Account.getSession().updateGateway(updatedGtw);

            }
        });

    }

    /**
     * Handles both update-result actions, and only for the gateway currently selected, so results
     * for other gateways are ignored without a popup.
     */
    private BroadcastReceiver gatewayUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("message");
            // The save button is passed to the popup helpers along with the title and message
            // strings.
            Button saveJob = (Button) rootView.findViewById(R.id.button_alert_contacts_save);

            // Only react to updates of the current gateway
            if (intent.getAction().equals("onUpdateGatewayReceived")) {

                // Compares the current gateway's id with the broadcast's id, calling equals on the
                // current gateway's id.
                if (Account.getApiClient().getCurrentGateway().getGatewayId().equals(intent.getStringExtra("gatewayId"))) {

                    // Display popup
                    App.showInfoPopup(getResources().getString(R.string.info_message_gateway_updated_title), getResources().getString(R.string.info_message_gateway_updated_message), saveJob);

                }

            } else if (intent.getAction().equals("onUpdateGatewayError")) {

                if (Account.getApiClient().getCurrentGateway().getGatewayId().equals(intent.getStringExtra("gatewayId"))) {

                    // Display popup
                    App.showErrorPopup(getResources().getString(R.string.info_message_gateway_update_failed_title), getResources().getString(R.string.error_message_gateway_update_failed_message), saveJob);

                }

            }

        }
    };

    @Override
    public void onResume() {
        // Registers while the fragment is in the foreground, so results that arrive while it is
        // paused show no popup.
        super.onResume();

        // Listen for gateway update results
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gatewayUpdateReceiver, new IntentFilter("onUpdateGatewayReceived"));
        // The same receiver instance is registered for both actions. onPause() passes that one instance
        // when it stops listening.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gatewayUpdateReceiver, new IntentFilter("onUpdateGatewayError"));

    }

    /**
     * Unregistering after the fragment's own work and before super.onPause keeps the order the
     * reverse of onResume; LocalBroadcastManager drops every filter registered for that receiver
     * in one call.
     */
    @Override
    public void onPause() {

        // Stop listening for gateway update results
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gatewayUpdateReceiver);


        // Calls the superclass last, after the receiver has been removed.
        super.onPause();
    }

}
