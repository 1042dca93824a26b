/*
 * Runs the gateway-connection step and reacts to the server's answers, which arrive only as local
 * broadcasts. One TextWatcher is shared by the two code halves and uses focus to tell which half
 * changed. When both halves hold three characters, it joins them, formats them with
 * formatGatewayCode and calls verifyGatewayCode. gatewayReceiver is registered in onResume and
 * removed in onPause. It sets gatewayChecked, and updateGatewayState redraws the form from that
 * flag. After activation succeeds, activateGateway sends the entered details and
 * showFinishedScreen moves on. settingsMode must be set before onCreate, and it is saved across
 * recreation.
 */
package com.teldatec.ozom.app.createaccount;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.CreateAccountActivity;
import com.teldatec.ozom.app.MainActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.app.settings.MyGatewaysFragment;
import com.teldatec.ozom.helpers.PhoneCheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Gateway connection step. The user types a six-character code as two three-character halves, and
 * the code is checked first. Only after the check succeeds does the form switch to name, location,
 * time zone and unit, and the button then sends activation. It runs in two modes. In the
 * create-account flow, onCreateDialog(Bundle) builds a full-screen Dialog. In settings mode, screens are
 * swapped in R.id.settingsContainer.
 */
public class CreateAccountFourFragment extends DialogFragment {
    private static final String TAG = CreateAccountFourFragment.class.getSimpleName();
    /**
     * Written only by gatewayReceiver: true after onCheckGatewaySuccess and false after
     * onCheckGatewayError. The connect and cancel clicks read it to pick their branch, and
     * updateGatewayState reads it to pick which fields are shown.
     */
    private boolean gatewayChecked = false;
    private View rootView;
    /**
     * Read by onCreateDialog, onCreateView and onStart, so setSettingsMode has to run before the
     * fragment is created to take effect. onSaveInstanceState and onCreate carry it across
     * recreation under the key "settingsMode".
     */
    private boolean settingsMode = false;
    /**
     * Belongs to the one watcher that both code fields share. beforeTextChanged sets it and
     * afterTextChanged reads it for the same edit, so it describes only the most recent
     * single-character edit in either field.
     */
    private boolean deleting = false;
    /**
     * Starts empty, and onCreate replaces it from the "boxMode" argument. Only "boxMode_1",
     * "boxMode_2" and "boxMode_3" choose a box image, a tracker screen name or an analytics
     * action. Any other value leaves all three unset.
     */
    private String boxMode = "";
    // TRACKER
    private com.google.android.gms.analytics.Tracker tracker;
    // Temp Unit Spinner
    private String tempUnit = "C";
    // TimeZone Spinner
    private String timeZone = "(UTC -03) Chile Auto DST";
    // Car Variables
    private boolean carUnit = false;

    /**
     * Lists the keys of App.timeZones in that map's iteration order. It preselects timeZone only
     * when that exact key exists; otherwise the spinner keeps its first entry. activateGateway
     * turns the selected position back into values through App.getTimeZoneIdAt and
     * App.getTimeZoneNameAt, so the order built here must match the order those methods use. If
     * the map is null or empty the spinner gets no adapter, and only an error is logged.
     */
    private void setupTimeZoneSpinner(Spinner timeZoneSpinner, String timeZone) {
        if (App.timeZones != null && App.timeZones.size() > 0) {
            // The list is a copy of the key set, so the entries shown are the display keys
            // themselves, for example the default "(UTC -03) Chile Auto DST".
            List<String> timeZonesList = new ArrayList<>(App.timeZones.keySet());

            // The application context inflates the rows, so styling comes from the two custom
            // spinner layouts and not from this fragment's theme.
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity()
                    .getApplicationContext(), R.layout.custom_simple_spinner_item, timeZonesList) {
                @Override
                public boolean isEnabled(int position) {
                    return super.isEnabled(position);
                }

                @Override
                public boolean areAllItemsEnabled() {
                    // Returning false makes list views ask isEnabled for each row. Because
                    // isEnabled defers to ArrayAdapter, every row still reports enabled, and the
                    // whole list stays selectable.
                    return false;
                }

                @Override
                public View getDropDownView(int position, View convertView,
                                            ViewGroup parent) {
                    // The cast to TextView needs the root of custom_simple_spinner_dropdown_item
                    // to be a TextView, or a ClassCastException is thrown when the list opens.
                    View v = super.getDropDownView(position, convertView, parent);
                    TextView tv = (TextView) v;
                    tv.setGravity(Gravity.CENTER_HORIZONTAL
                            | Gravity.CENTER_VERTICAL);
                    // The white background applies only to open dropdown rows. getView below
                    // leaves the closed spinner's background as the layout sets it.
                    v.setBackgroundColor(Color.WHITE);
                    return v;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The closed spinner uses custom_simple_spinner_item, whose root must also be
                    // a TextView for this cast.
                    View v = super.getView(position, convertView, parent);
                    TextView tv = (TextView) v;
                    tv.setGravity(Gravity.CENTER_HORIZONTAL
                            | Gravity.CENTER_VERTICAL);
                    return v;
                }
            };
            dataAdapter.setDropDownViewResource(R.layout.custom_simple_spinner_dropdown_item);
            timeZoneSpinner.setAdapter(dataAdapter);
            // Child 0 of the spinner is the view showing the current choice. Recolouring it after
            // each selection keeps the chosen text in blue_corp, whatever colour the item layout
            // gives it.
            timeZoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                    // A spinner with no laid-out children yet would make getChildAt(0) return
                    // null, so the recolouring waits until one exists.
                    if (parent != null && parent.getChildCount() > 0) {

                        TextView tv = (TextView) parent.getChildAt(0);
                        tv.setTextColor(getResources().getColor(R.color.blue_corp));
                    }
                }

                @Override
                public void onNothingSelected(android.widget.AdapterView<?> parent) {

                }
            });
            // getPosition compares by equals against the same keys used to build the list, so a
            // key that passes containsKey is normally found. The -1 fallback selects the first row
            // instead of passing an invalid index.
            if (App.timeZones.containsKey(timeZone)) {
                int spinnerPosition = dataAdapter.getPosition(timeZone);
                if (spinnerPosition == -1) {
                    Log.w(TAG, "refreshTimeZoneSpinner - spinnerPosition not found - set to 0");
                    spinnerPosition = 0;
                }
                timeZoneSpinner.setSelection(spinnerPosition);
            }
        } else {
            Log.e(TAG, "fillTimeZoneSpinner - timeZonesHashMap is null or empty");
        }
    }

    /**
     * Unlike the time-zone spinner, this one lists the map's values, the display texts, while
     * tempUnit holds a key. Preselection maps the key to its value first. For example, the default
     * "C" becomes App.getTemperatureUnits().get("C"), and that text's position is selected.
     * activateGateway does the reverse with App.findKeyByValue when it sends "unit".
     */
    private void setupTempUnitSpinner(Spinner tempUnitSpinner, String tempUnit) {
        if (App.getTemperatureUnits() != null && App.getTemperatureUnits().size() > 0) {
            // Values are copied in the map's iteration order. Two keys with the same display text
            // would give duplicate rows, and getPosition would return the first one.
            List<String> tempUnitsList = new ArrayList<>(App.getTemperatureUnits().values());

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity()
                    .getApplicationContext(), R.layout.custom_simple_spinner_item, tempUnitsList) {
                @Override
                public boolean isEnabled(int position) {
                    return super.isEnabled(position);
                }

                @Override
                public boolean areAllItemsEnabled() {
                    return false;
                }

                @Override
                public View getDropDownView(int position, View convertView,
                                            ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    TextView tv = (TextView) v;
                    tv.setGravity(Gravity.CENTER_HORIZONTAL
                            | Gravity.CENTER_VERTICAL);
                    v.setBackgroundColor(Color.WHITE);
                    return v;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    TextView tv = (TextView) v;
                    tv.setGravity(Gravity.CENTER_HORIZONTAL
                            | Gravity.CENTER_VERTICAL);
                    return v;
                }
            };
            dataAdapter.setDropDownViewResource(R.layout.custom_simple_spinner_dropdown_item);
            tempUnitSpinner.setAdapter(dataAdapter);
            tempUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                    if (parent != null && parent.getChildCount() > 0) {
                        TextView tv = (TextView) parent.getChildAt(0);
                        tv.setTextColor(getResources().getColor(R.color.blue_corp));
                    }
                }

                @Override
                public void onNothingSelected(android.widget.AdapterView<?> parent) {
                }
            });
            // A key missing from the map leaves the spinner on its first entry, which
            // activateGateway will then send as the unit.
            if (App.getTemperatureUnits().containsKey(tempUnit)) {
                int spinnerPosition = dataAdapter.getPosition(App.getTemperatureUnits().get(tempUnit));
                if (spinnerPosition == -1) {
                    Log.w(TAG, "refreshTempUnitSpinner - spinnerPosition not found - set to 0");
                    spinnerPosition = 0;
                }
                tempUnitSpinner.setSelection(spinnerPosition);
            }
        } else {
            Log.e(TAG, "fillTempUnitSpinner - tempUnitHashMap is null or empty");
        }
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static CreateAccountFourFragment newInstance(int sectionNumber) {
        // The bundle carries only section_number. The boxMode and BOX_UNIT_TYPE arguments read in
        // onCreate(Bundle) are not put in this bundle.
        CreateAccountFourFragment fragment = new CreateAccountFourFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflates the form in its pre-check state: the code input is visible and the name, location,
     * time-zone and unit controls are hidden. Then it wires the watcher, the buttons and the help
     * icon. isSettingsMode, isCarUnit and boxMode must already hold their final values here,
     * because each affects what is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                  Bundle savedInstanceState) {
        // LAYOUT
        final View v = inflater.inflate(R.layout.fragment_create_account_four, container, false);
        // Stored before anything else, because the spinner lookups below and the later methods
        // updateGatewayState, activateGateway, onStart and the popups all look up views through
        // rootView.
        rootView = v;

        // All window setup is skipped when getDialog() returns null.
        Dialog dialog = getDialog();
        if (dialog != null) {
            // FEATURE_NO_TITLE is requested while the dialog still has no content view. Requesting
            // a window feature after content is added throws an AndroidRuntimeException.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            Window window = dialog.getWindow();
            // SOFT_INPUT_STATE_HIDDEN keeps the keyboard closed when the dialog opens. ADJUST_PAN
            // moves the window so the focused field stays visible, rather than resizing the
            // layout.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            WindowManager.LayoutParams windowParams = window.getAttributes();
            // onStart() also writes dimAmount 0.9 with FLAG_DIM_BEHIND to this window, so whichever runs
            // last decides the dim level.
            windowParams.dimAmount = 0.8f;
            // window.getAttributes() is pushed back with setAttributes, because changes to the
            // params object reach the window only through that call.
            dialog.getWindow().setAttributes(windowParams);
            window.setBackgroundDrawableResource(R.drawable.rounded_dialog);
        }

        // LOGO
        if (isSettingsMode()) {
            // In settings mode the step indicator and support bar placeholders are hidden. Each
            // lookup is null-checked, so a layout without those ids does not break this path.
            View placeholderPageIndicator = v.findViewById(R.id.layout_placeholder_caOne_pageIndicator);
            if (placeholderPageIndicator != null) {
                placeholderPageIndicator.setVisibility(View.GONE);
            }

            View placeholderSupportBar = v.findViewById(R.id.layout_placeholder_support_bar);
            if (placeholderSupportBar != null) {
                placeholderSupportBar.setVisibility(View.GONE);
            }
        }

        // The top logo shows only on non-phone screens outside settings mode. Phones and settings
        // mode both hide it.
        ImageView logoImageView = (ImageView) v.findViewById(R.id.create_account_four_imageView_logo);
        if (isSettingsMode() || PhoneCheck.isPhone()) {
            logoImageView.setVisibility(View.GONE);
        } else {
            if (!isSettingsMode() && !PhoneCheck.isPhone()) {
                logoImageView.setVisibility(View.VISIBLE);
            }
        }

        // GATEWAY TEXTS
        if (isCarUnit()) {
            // Car units replace the heading with the car-specific connect text. Other units keep
            // the layout's default text.
            TextView connectLabel = (TextView) v.findViewById(R.id.connect_gateway_lbl_connect);
            String boxStr = getResources().getString(R.string.lbl_connect_ozom_box_car);
            connectLabel.setText(boxStr);
        }

        // Chooses the box picture from boxMode, but only outside settings mode and only when a
        // dialog window exists to measure. Phones below 800 pixels high hide it. For example, a
        // phone reporting 1280 px shows it, while one reporting 780 px hides it. Tablets show it
        // at any height. An unknown boxMode sets nothing and leaves the layout default.
        if (!isSettingsMode()) {
            ImageView logoImage = (ImageView) v.findViewById(R.id.create_account_four_imageView_ozom_box_logo);

            DisplayMetrics metrics = new DisplayMetrics();
            // The -1 values are never used for sizing. They are replaced inside the branch and
            // otherwise serve only the log line.
            int width = -1;
            int height = -1;
            if (dialog != null && dialog.getWindow() != null) {
                // heightPixels is in physical pixels, not dp, so whether the image appears on a
                // phone depends on screen resolution and not only on size.
                dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

                width = metrics.widthPixels;
                height = metrics.heightPixels;

                Log.i(TAG, "onCreateView - display width: " + width + ", height: " + height);

                if (PhoneCheck.isPhone()) {
                    if (height < 800) {
                        logoImage.setVisibility(View.GONE);
                    } else {
                        if (boxMode.equals("boxMode_1")) {
                            logoImage.setBackgroundResource(R.drawable.box_white_basic);
                            logoImage.setVisibility(View.VISIBLE);
                        } else if (boxMode.equals("boxMode_2")) {
                            logoImage.setBackgroundResource(R.drawable.box2_green);
                            logoImage.setVisibility(View.VISIBLE);
                        } else if (boxMode.equals("boxMode_3")) {
                            logoImage.setBackgroundResource(R.drawable.gateway_30);
                            logoImage.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (boxMode.equals("boxMode_1")) {
                        logoImage.setBackgroundResource(R.drawable.box_white_basic);
                        logoImage.setVisibility(View.VISIBLE);
                    } else if (boxMode.equals("boxMode_2")) {
                        logoImage.setBackgroundResource(R.drawable.box2_green);
                        logoImage.setVisibility(View.VISIBLE);
                    } else if (boxMode.equals("boxMode_3")) {
                        logoImage.setBackgroundResource(R.drawable.gateway_30);
                        logoImage.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // INPUT CHECK + OTHER INPUT FIELDS
        final LinearLayout connectGatewayInputContainer = (LinearLayout)
                v.findViewById(R.id.create_account_four_layout_connect_gateway_input_container);

        // These views start hidden. updateGatewayState later shows or hides them again and also
        // sets their enabled flag and background, which this initial pass leaves as the layout
        // defines them.
        EditText ozomHomeNameInput = (EditText) v.findViewById(R.id.connect_account_input_ozom_home_name);
        TextView ozomHomeNameLabel = (TextView) v.findViewById(R.id.textView_connect_account_text_ozom_home_name);
        EditText ozomHomeLocationInput = (EditText) v.findViewById(R.id.connect_account_input_ozom_home_location);
        TextView ozomHomeLocationLabel = (TextView) v.findViewById(R.id.textView_connect_account_text_ozom_home_location);

        connectGatewayInputContainer.setVisibility(View.VISIBLE);
        ozomHomeNameInput.setVisibility(View.GONE);
        ozomHomeLocationInput.setVisibility(View.GONE);
        ozomHomeNameLabel.setVisibility(View.GONE);
        ozomHomeLocationLabel.setVisibility(View.GONE);

        // TIMEZONE SPINNER
        Spinner timeZoneSpinner = (Spinner) rootView.findViewById(R.id.spinner_connect_account_timezone);
        // Preselects the field default "(UTC -03) Chile Auto DST" only if that exact string is a
        // key of App.timeZones; otherwise the first key is shown.
        setupTimeZoneSpinner(timeZoneSpinner, timeZone);

        // The spinner is filled now but hidden until the code check succeeds, so its selection is
        // already in place when it appears.
        timeZoneSpinner.setVisibility(View.GONE);
        TextView timeZoneLabel = (TextView) v.findViewById(R.id.textView_connect_account_timezone_text);
        timeZoneLabel.setVisibility(View.GONE);

        // TEMP UNIT SPINNER
        Spinner tempUnitSpinner = (Spinner) rootView.findViewById(R.id.spinner_connect_account_temp_unit);
        // The default key "C" is turned into its display text inside setupTempUnitSpinner before
        // it is selected.
        setupTempUnitSpinner(tempUnitSpinner, tempUnit);

        tempUnitSpinner.setVisibility(View.GONE);
        TextView tempUnitLabel = (TextView) v.findViewById(R.id.textView_connect_account_temp_unit_text);
        tempUnitLabel.setVisibility(View.GONE);

        // EDIT TEXT
        final EditText part1 = (EditText) v.findViewById(R.id.connect_gateway_input_part1);
        final EditText part2 = (EditText) v.findViewById(R.id.connect_gateway_input_part2);
        // One watcher serves both halves, so it uses focus to decide which field changed. If part1
        // reaches three characters while typing, focus moves to part2. If part2 is emptied while
        // deleting, focus moves back to part1. If part2 reaches three characters while typing, the
        // code is checked. For example, "ab1" then "c23" becomes "ab1c23", which formats to
        // "AB1-C23" and is sent to verifyGatewayCode.
        TextWatcher codeTextWatcher = new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // The hasFocus checks stand in for knowing which Editable s belongs to. An edit
                // made to a field without focus matches none of the branches.
                if (s.length() == 3 && !deleting && part1.hasFocus()) {
                    part1.clearFocus();
                    part2.requestFocus();
                } else if (s.length() == 0 && deleting && part2.hasFocus()) {
                    part2.clearFocus();
                    part1.requestFocus();
                } else if (s.length() == 3 && !deleting && part2.hasFocus()) {
                    String input2String = part2.getText().toString();
                    String input1String = part1.getText().toString();

                    // Both lengths are checked again, because part1 may have been shortened after
                    // focus left it. In that case no check is sent.
                    if (input1String.length() == 3 && input2String.length() == 3) {
                        String newCodeString = input1String + input2String;
                        // Six characters without a dash always come out as "XXX-XXX". Input that
                        // already contains a dash can come out as an empty string, and
                        // verifyGatewayCode is then called with "".
                        newCodeString = formatGatewayCode(newCodeString);
                        verifyGatewayCode(newCodeString);
                    }
                }
            }

            // count is the number of characters being replaced and after is the length of their
            // replacement. Typing one character gives count 0 and after 1, so deleting is false.
            // One backspace gives count 1 and after 0, so deleting is true. Pasting or replacing a
            // selection matches neither case, so deleting keeps its previous value and the edit is
            // only logged.
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
                if (count + 1 == after) {
                    deleting = false;
                } else if (count - 1 == after) {
                    deleting = true;
                } else {
                    Log.d(TAG, "onCreateView - beforeTextChanged - deleting not true or false - start: " + start + ", count: " + count + ", after: " + after);
                }
            }

            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
            }
        };
        part1.addTextChangedListener(codeTextWatcher);
        part2.addTextChangedListener(codeTextWatcher);

        // Lets the keyboard's Done or Next key start the check, for example after a paste that the
        // length-based watcher did not treat as typing.
        part2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT) {
                    String input2String = v.getText().toString();
                    String input1String = part1.getText().toString();

                    if (input1String.length() == 3 && input2String.length() == 3) {
                        String newCodeString = input1String + input2String;
                        newCodeString = formatGatewayCode(newCodeString);
                        verifyGatewayCode(newCodeString);
                    }
                }
                // Returning true for every action, not only Done and Next, consumes it, so the
                // editor's default action handling never runs for part2.
                return true;
            }
        });

        // BUTTON
        View.OnClickListener onConnectClickListener = new View.OnClickListener() {
            // The button has two roles, chosen by gatewayChecked. Before a successful check it
            // sends the code for checking. After one, it requires code, name and location and
            // requests activation. The halves are read again from the inflated view and trimmed,
            // so spaces typed around a half do not count.
            @Override
            public void onClick(View clickedView) {

                EditText part1Text = (EditText) v.findViewById(R.id.connect_gateway_input_part1);
                String input1String = part1Text.getText().toString().trim();
                EditText part2Text = (EditText) v.findViewById(R.id.connect_gateway_input_part2);
                String input2String = part2Text.getText().toString().trim();

                String googleAnalyticsAction = "";
                String ozomCode = input1String + input2String;
                // Any input that formatGatewayCode rejects becomes "", so the isEmpty tests below
                // cover wrong length as well as an empty field. For example, "12345" becomes ""
                // and "abc123" becomes "ABC-123".
                ozomCode = formatGatewayCode(ozomCode);

                if (gatewayChecked) {
                    if (boxMode.equals("boxMode_1")) {
                        googleAnalyticsAction = getString(
                                R.string.google_analytics_action_create_account_page7_box1_continue);
                    } else if (boxMode.equals("boxMode_2")) {
                        googleAnalyticsAction = getString(
                                R.string.google_analytics_action_create_account_page7_box2_continue);
                    } else if (boxMode.equals("boxMode_3")) {
                        googleAnalyticsAction = getString(
                                R.string.google_analytics_action_create_account_page7_box3_continue);
                    }

                    EditText ozomHomeNameInput = (EditText) v.findViewById(R.id.connect_account_input_ozom_home_name);
                    EditText ozomHomeLocationInput = (EditText) v.findViewById(R.id.connect_account_input_ozom_home_location);

                    // Name and location count as empty when they hold only whitespace, because
                    // both are trimmed before comparison.
                    if (!ozomCode.isEmpty() && !ozomHomeNameInput.getText().toString().trim().equals("")
                            && !ozomHomeLocationInput.getText().toString().trim().equals("")) {
                        // Formatting again leaves a valid code unchanged: "ABC-123" has a dash,
                        // splits into two parts and is seven long, so it is kept as is.
                        String input2FormattedText = formatGatewayCode(ozomCode);

                        Log.d(TAG, "ConnectClick - CODE: " + input2FormattedText);

                        Map<String, String> params = new HashMap<>();
                        params.put("code", input2FormattedText);
                        // "tz" here is the device's default zone ID, not the spinner choice. The
                        // spinner's zone and unit are sent later by activateGateway, once
                        // activation succeeds.
                        params.put("tz", TimeZone.getDefault().getID());
                        // Nothing is returned. This fragment learns the outcome only through the
                        // onActivateGateway broadcasts that gatewayReceiver handles.
                        Account.getSession().activateGateway(params);

                    } else {
                        // Errors are reported one at a time in a fixed order: code, then name,
                        // then location. Only the first missing item is shown.
                        if (ozomCode.isEmpty()) {
                            showErrorDialog(getResources().getString(R.string.validation_message_gateway_code_empty));
                        } else if (ozomHomeNameInput.getText().toString().trim().equals("")) {
                            showErrorDialog(getResources().getString(R.string.validation_message_gateway_name_empty));
                        } else if (ozomHomeLocationInput.getText().toString().trim().equals("")) {
                            showErrorDialog(getResources().getString(R.string.validation_message_gateway_location_empty));
                        } else {
                            Log.d(TAG, "ConnectClick - CODE ok but info missing - sth wrong");
                        }
                    }
                } else {
                    // Before a check, a rejected code shows the error popup anchored on part1
                    // instead of calling the server. Both branches record the same "connect"
                    // analytics action.
                    if (ozomCode.isEmpty()) {
                        if (boxMode.equals("boxMode_1")) {
                            googleAnalyticsAction =
                                    getString(R.string.google_analytics_action_create_account_page7_box1_connect);
                        } else if (boxMode.equals("boxMode_2")) {
                            googleAnalyticsAction =
                                    getString(R.string.google_analytics_action_create_account_page7_box2_connect);
                        } else if (boxMode.equals("boxMode_3")) {
                            googleAnalyticsAction =
                                    getString(R.string.google_analytics_action_create_account_page7_box3_connect);
                        }
                        App.showErrorPopup(getResources().getString(R.string.error_message_gateway_code_title),
                                getResources().getString(R.string.error_message_gateway_code_message), part1Text);
                    } else {
                        if (boxMode.equals("boxMode_1")) {
                            googleAnalyticsAction =
                                    getString(R.string.google_analytics_action_create_account_page7_box1_connect);
                        } else if (boxMode.equals("boxMode_2")) {
                            googleAnalyticsAction =
                                    getString(R.string.google_analytics_action_create_account_page7_box2_connect);
                        } else if (boxMode.equals("boxMode_3")) {
                            googleAnalyticsAction =
                                    getString(R.string.google_analytics_action_create_account_page7_box3_connect);
                        }
                        // The button resends the check for a code that is already formatted. The
                        // form changes only when an onCheckGateway broadcast arrives.
                        verifyGatewayCode(ozomCode);
                    }
                }
                // tracker is assigned in onCreate(Bundle) only for the three valid boxMode values.
                // googleAnalyticsAction is non-empty only for those same values, so this call
                // never runs with an unassigned tracker.
                if (googleAnalyticsAction != null && !googleAnalyticsAction.isEmpty()) {
                    // The category depends on the mode, and the label is always the shared
                    // empty-label string. The cancel, back and help handlers build the same event
                    // shape.
                    String category = isSettingsMode() ? getString(R.string.google_analytics_category_settings) : getString(R.string.google_analytics_category_create_account);
                    String label = getString(R.string.google_analytics_label_empty);
                    tracker.send(
                            new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                                    .setCategory(category)
                                    .setAction(googleAnalyticsAction)
                                    .setLabel(label)
                                    .build());
                }
            }
        };
        Button connectButton = (Button) v.findViewById(R.id.button_connect_gateway_next);
        // The same button handles checking and activation. updateGatewayState changes only its
        // text, from connect_gateway_next to connect_gateway_continue.
        connectButton.setOnClickListener(onConnectClickListener);

        // A TextView acts as the help icon, and any click on it opens the enter-code help.
        final TextView questionImage = (TextView) v.findViewById(R.id.textView_connect_gateway_question_mark);
        // CREATE QUESTION MARK LISTENER
        View.OnClickListener questionListener = new View.OnClickListener() {
            // Records a help analytics event for a valid boxMode, then always opens the enter-code
            // info popup, anchored on rootView.
            @Override
            public void onClick(View v) {
                String googleAnalyticsAction = "";
                if (boxMode.equals("boxMode_1")) {
                    googleAnalyticsAction =
                            getString(R.string.google_analytics_action_create_account_page7_box1_questionmark);
                } else if (boxMode.equals("boxMode_2")) {
                    googleAnalyticsAction =
                            getString(R.string.google_analytics_action_create_account_page7_box2_questionmark);
                } else if (boxMode.equals("boxMode_3")) {
                    googleAnalyticsAction =
                            getString(R.string.google_analytics_action_create_account_page7_box3_questionmark);
                }
                if (googleAnalyticsAction != null && !googleAnalyticsAction.isEmpty()) {
                    String category = isSettingsMode() ? getString(R.string.google_analytics_category_settings) : getString(R.string.google_analytics_category_create_account);
                    String label = getString(R.string.google_analytics_label_empty);
                    tracker.send(
                            new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                                    .setCategory(category)
                                    .setAction(googleAnalyticsAction)
                                    .setLabel(label)
                                    .build());
                }
                App.showInfoPopup(App.appContext.getString(R.string.info_message_enter_code_title), App.appContext.getString(R.string.info_message_enter_code_message), rootView);
            }
        };

        questionImage.setOnClickListener(questionListener);

        // CANCEL
        Button cButton = (Button) v.findViewById(R.id.button_connect_gateway_cancel);
        // Records "cancel2" after a successful check and "cancel" before one, each for the current
        // boxMode. In create-account mode it then asks for confirmation through
        // cancelAccountCreation. In settings mode it goes straight back to the gateways list with
        // no prompt.
        cButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String googleAnalyticsAction = "";
                if (gatewayChecked) {
                    if (boxMode.equals("boxMode_1")) {
                        googleAnalyticsAction =
                                getString(R.string.google_analytics_action_create_account_page7_box1_cancel2);
                    } else if (boxMode.equals("boxMode_2")) {
                        googleAnalyticsAction =
                                getString(R.string.google_analytics_action_create_account_page7_box2_cancel2);
                    } else if (boxMode.equals("boxMode_3")) {
                        googleAnalyticsAction =
                                getString(R.string.google_analytics_action_create_account_page7_box3_cancel2);
                    }
                } else {
                    if (boxMode.equals("boxMode_1")) {
                        googleAnalyticsAction =
                                getString(R.string.google_analytics_action_create_account_page7_box1_cancel);
                    } else if (boxMode.equals("boxMode_2")) {
                        googleAnalyticsAction =
                                getString(R.string.google_analytics_action_create_account_page7_box2_cancel);
                    } else if (boxMode.equals("boxMode_3")) {
                        googleAnalyticsAction =
                                getString(R.string.google_analytics_action_create_account_page7_box3_cancel);
                    }
                }
                if (googleAnalyticsAction != null && !googleAnalyticsAction.isEmpty()) {
                    String category = isSettingsMode() ? getString(R.string.google_analytics_category_settings) : getString(R.string.google_analytics_category_create_account);
                    String label = getString(R.string.google_analytics_label_empty);
                    tracker.send(
                            new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                                    .setCategory(category)
                                    .setAction(googleAnalyticsAction)
                                    .setLabel(label)
                                    .build());
                }
                if (!isSettingsMode()) {
                    // Cancel in Create Account Mode
                    cancelAccountCreation();
                } else {
                    // Cancel in Settings Mode
                    returnToGatewaysSettings();
                }
            }
        });
        if (isSettingsMode()) {
            // Only settings mode relabels the button. In create-account mode it keeps the layout's
            // text.
            cButton.setText(getResources().getString(R.string.create_account_cancel));
        }

        // BACK BUTTON
        View.OnClickListener backClickListener = new View.OnClickListener() {
            // Records the back event for a valid boxMode, then goes to the previous screen chosen
            // by returnToChooseBox. Unlike cancel, there is no confirmation.
            @Override
            public void onClick(View v) {
                String googleAnalyticsAction = "";
                if (boxMode.equals("boxMode_1")) {
                    googleAnalyticsAction =
                            getString(R.string.google_analytics_action_create_account_page7_box1_back);
                } else if (boxMode.equals("boxMode_2")) {
                    googleAnalyticsAction =
                            getString(R.string.google_analytics_action_create_account_page7_box2_back);
                } else if (boxMode.equals("boxMode_3")) {
                    googleAnalyticsAction =
                            getString(R.string.google_analytics_action_create_account_page7_box3_back);
                }
                if (googleAnalyticsAction != null && !googleAnalyticsAction.isEmpty()) {
                    String category = isSettingsMode() ? getString(R.string.google_analytics_category_settings) : getString(R.string.google_analytics_category_create_account);
                    String label = getString(R.string.google_analytics_label_empty);
                    tracker.send(
                            new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                                    .setCategory(category)
                                    .setAction(googleAnalyticsAction)
                                    .setLabel(label)
                                    .build());
                }
                // Back Arrow
                returnToChooseBox();
            }
        };

        ImageView backArrow = (ImageView) v.findViewById(R.id.create_account_four_imageView_back);
        backArrow.setOnClickListener(backClickListener);

        // mutate() gives this arrow its own drawable state, so the blue tint does not carry over
        // to other views that use filter_arrow_left.
        Drawable upArrow = getContext().getResources().getDrawable(R.drawable.filter_arrow_left).mutate();
        // MULTIPLY multiplies each pixel of the arrow by blue_corp, so the tint acts on the
        // drawable's existing colours and keeps its transparency.
        upArrow.setColorFilter(getContext().getResources().getColor(R.color.blue_corp), PorterDuff.Mode.MULTIPLY);
        backArrow.setImageDrawable(upArrow);

        return v;
    }

    /**
     * setSettingsMode is not replayed when the system recreates the fragment. This method reads
     * settingsMode back from the key that onSaveInstanceState writes, using the current value as
     * the fallback. carUnit and boxMode are not saved and are rebuilt only from the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            settingsMode = savedInstanceState.getBoolean("settingsMode", settingsMode);
        }

        // setStyle runs before onCreateDialog, so getTheme() there returns
        // CustomDialogNotFloating.
        setStyle(STYLE_NO_TITLE, R.style.CustomDialogNotFloating);

        // TRACKER
        if (getArguments() != null) {
            if (getArguments().containsKey("boxMode")) {
                boxMode = getArguments().getString("boxMode");
                // getString returns null when the key holds null, so the field can end up null on
                // this path. The wtf log marks it.
                if (boxMode != null) {
                    Log.i(TAG, "onCreate - boxMode: " + boxMode);

                    if (!boxMode.equals("boxMode_1")
                            && !boxMode.equals("boxMode_2")
                            && !boxMode.equals("boxMode_3")) {
                        Log.w(TAG, "onCreate - boxMode is not correct: " + boxMode);
                    } else {
                        // TRACKER
                        tracker = App.getTracker(App.TrackerType.APP_TRACKER);

                        if (boxMode.equals("boxMode_1")) {
                            tracker.setScreenName(getString(R.string.google_analytics_screen_create_account_page7_box1));
                        } else if (boxMode.equals("boxMode_2")) {
                            tracker.setScreenName(getString(R.string.google_analytics_screen_create_account_page7_box2));
                        } else if (boxMode.equals("boxMode_3")) {
                            tracker.setScreenName(getString(R.string.google_analytics_screen_create_account_page7_box3));
                        }
                        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
                    }
                } else {
                    Log.wtf(TAG, "onCreate - boxMode is null");
                }
            }

            // Any non-null BOX_UNIT_TYPE other than "BOX_UNIT_TYPE_CAR" sets carUnit to false,
            // overriding an earlier setCarUnit(true). A missing key or a null value leaves carUnit
            // as it was.
            if (getArguments().containsKey("BOX_UNIT_TYPE")) {
                String boxUnitType = getArguments().getString("BOX_UNIT_TYPE");
                if (boxUnitType != null) {
                    Log.i(TAG, "onCreate - boxUnitType: " + boxUnitType);
                    setCarUnit(boxUnitType.equals("BOX_UNIT_TYPE_CAR"));
                }
            }
        }
    }

    public boolean isSettingsMode() {
        return settingsMode;
    }

    public boolean isCarUnit() {
        return carUnit;
    }

    /**
     * Opens a confirmation through App.showDialog. The listeners are passed "no" first and "yes"
     * second, and the texts blue first and green second. "No" only closes the popup. "Yes" records
     * the event, closes the popup and this dialog, tells CreateAccountActivity about the
     * cancellation and finishes it. A host that is not a CreateAccountActivity is only logged,
     * after the dialog is already gone.
     */
    public void cancelAccountCreation() {
        Log.i(TAG, "cancelAccountCreation");
        View.OnClickListener onCancelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TRACKER
                if (tracker != null) {
                    // tracker is null unless boxMode was one of the three valid values, so the
                    // event is skipped instead of throwing.
                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory(getString(R.string.google_analytics_category_create_account)).setAction(getString(R.string.google_analytics_action_create_account_cancel_confirm_yes)).setLabel(getString(R.string.google_analytics_label_empty)).build());
                }
                App.infoPopup.dismiss();
                // The fragment is dismissed before the activity is notified and finished, so it is
                // not left on screen while the activity closes.
                dismiss();
                Activity activity = getActivity();
                if (activity != null && activity instanceof CreateAccountActivity) {
                    ((CreateAccountActivity) activity).onAccountCreationCancelled();
                    activity.finish();
                } else {
                    Log.w(TAG, "onCreateView - onCancelClickListener - activity null or not instanceof CreateAccountActivity");
                }
            }
        };
        View.OnClickListener onNoContinueClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tracker != null) {
                    // TRACKER
                    if (tracker != null) {
                        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory(getString(R.string.google_analytics_category_create_account)).setAction(getString(R.string.google_analytics_action_create_account_cancel_confirm_no)).setLabel(getString(R.string.google_analytics_label_empty)).build());
                    } else {
                        Log.wtf(TAG, "cancelAccountCreation - onCancelClickListener - CreateAccountFourFragment.this.tracker == null");
                    }
                }
                // Closes the shared App.infoPopup whether or not the event was sent, leaving this
                // form as it was.
                App.infoPopup.dismiss();
            }
        };

        // Each choice becomes a two-line rich text: a big bold title over a small subtitle. The
        // resource strings are inserted without escaping, so any HTML-like characters in them are
        // read as markup.
        Spanned messageGreen = Html.fromHtml("<big><b>" + getResources().getString(R.string.dialog_cancel_create_account_agree_big) + "</b></big>" + "<br/><small>" + getResources().getString(R.string.dialog_cancel_create_account_agree_small) + "</small>");
        Spanned messageBlue = Html.fromHtml("<big><b>" + getResources().getString(R.string.dialog_cancel_create_account_cancel_big) + "</b></big>" + "<br/><small>" + getResources().getString(R.string.dialog_cancel_create_account_cancel_small) + "</small>");

        // Title and message are resolved through App.currentActivity, while the button texts above
        // use this fragment's resources.
        String message = App.currentActivity.getResources().getString(R.string.dialog_cancel_create_account_message);
        String title = App.currentActivity.getResources().getString(R.string.dialog_cancel_create_account_title);
        App.showDialog(title, message, rootView, onNoContinueClickListener, onCancelClickListener, messageBlue, messageGreen);
    }

    /**
     * Reuses the gateways fragment found under its tag, or creates one, then puts it in
     * R.id.settingsContainer and closes this one.
     */
    public void returnToGatewaysSettings() {
        MyGatewaysFragment myGatewaysFragment = (MyGatewaysFragment)
                getFragmentManager().findFragmentByTag("MyGatewaysFragment");
        if (myGatewaysFragment == null) {
            myGatewaysFragment = new MyGatewaysFragment();
            myGatewaysFragment = MyGatewaysFragment.newInstance(1);
            Log.w(TAG, "onCancelClickInSettingsMode - MyGatewaysFragment not found - newly created");
        }
        if (myGatewaysFragment != null) {
            // Because the replace is on the back stack, the system back key undoes it and brings
            // back whatever the container held before.
            getFragmentManager().beginTransaction().replace(R.id.settingsContainer,
                    myGatewaysFragment, "MyGatewaysFragment")
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack("MyGatewaysFragment").commit();
            // dismiss() also removes this fragment from its manager, so it does not stay behind
            // the gateways list.
            dismiss();
        } else {
            Log.w(TAG, "onCancelClickInSettingsMode - MyGatewaysFragment not found, recreation failed");
        }
    }

    /**
     * Goes to the previous screen, which depends on the unit. Car units return to the box-type
     * chooser, and other units to CreateAccountConnectFinishedFragment. The activity's support
     * manager is used, and tags differ by mode: class names for fragments in the settings
     * container, and dialog tags in the create-account flow.
     */
    public void returnToChooseBox() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        if (isCarUnit()) {
            CreateAccountChooseBoxTypeFragment createAccountChooseBoxTypeFragment = (CreateAccountChooseBoxTypeFragment)
                    fragmentManager.findFragmentByTag(isSettingsMode() ? "CreateAccountChooseBoxTypeFragment"
                            : "fragment_create_account_choose_box_type");
            if (createAccountChooseBoxTypeFragment == null) {
                createAccountChooseBoxTypeFragment = new CreateAccountChooseBoxTypeFragment();
                createAccountChooseBoxTypeFragment = CreateAccountChooseBoxTypeFragment.newInstance(1);
                // Only a newly built chooser is given the mode. One found by tag keeps whatever
                // mode it already had.
                createAccountChooseBoxTypeFragment.setSettingsMode(isSettingsMode());
                Log.w(TAG, "onCancelClickInSettingsMode - createAccountChooseBoxTypeFragment not found - newly created");
            }
            if (createAccountChooseBoxTypeFragment != null) {
                if (isSettingsMode()) {
                    fragmentManager.beginTransaction().replace(R.id.settingsContainer,
                            createAccountChooseBoxTypeFragment, "CreateAccountChooseBoxTypeFragment")
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .addToBackStack("CreateAccountChooseBoxTypeFragment").commit();
                    dismiss();
                } else {
                    // In create-account mode the chooser opens as its own dialog under the same
                    // tag used for the lookup above.
                    createAccountChooseBoxTypeFragment.show(fragmentManager, "fragment_create_account_choose_box_type");
                    dismiss();
                }
            } else {
                Log.w(TAG, "onCancelClickInSettingsMode - createAccountChooseBoxTypeFragment not found, recreation failed");
            }
        } else {
            CreateAccountConnectFinishedFragment fragment = (CreateAccountConnectFinishedFragment) fragmentManager.findFragmentByTag(isSettingsMode() ? "CreateAccountConnectFinishedFragment" : "fragment_create_account_connect_finished");
            if (fragment == null) {
                // A new instance gets the current boxMode only when it is one of the three valid
                // values; otherwise its bundle is empty. setArguments replaces any bundle
                // newInstance may have attached.
                Bundle args = new Bundle();
                if (boxMode.equals("boxMode_1")) {
                    args.putString("boxMode", "boxMode_1");
                } else if (boxMode.equals("boxMode_2")) {
                    args.putString("boxMode", "boxMode_2");
                } else if (boxMode.equals("boxMode_3")) {
                    args.putString("boxMode", "boxMode_3");
                }

                if (isSettingsMode()) {
                    fragment = new CreateAccountConnectFinishedFragment();
                    fragment = CreateAccountConnectFinishedFragment.newInstance(1);
                } else {
                    fragment = new CreateAccountConnectFinishedFragment();
                }
                fragment.setArguments(args);
            }

            // In settings mode the host must be a MainActivity, because of the cast. The container
            // is made visible before the replace, so the new fragment appears at once.
            if (isSettingsMode()) {
                ((MainActivity) getActivity()).showContainer(R.id.settingsContainer);
                fragment.setSettingsMode(true);

                fragmentManager.beginTransaction().replace(R.id.settingsContainer,
                        fragment, "CreateAccountConnectFinishedFragment")
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .addToBackStack("CreateAccountConnectFinishedFragment").commit();
            } else {
                fragment.show(fragmentManager, "fragment_create_account_choose_box");
            }
            // This fragment is closed in both modes once the previous screen has been shown.
            dismiss();
        }
    }

    /**
     * In settings mode the host must be MainActivity for the cast below. The car flag is passed
     * with the same key and value that onCreate(Bundle) reads. Non-car units get no arguments.
     */
    public void showFinishedScreen() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        CreateAccountFinishedFragment createAccountFinishedFragment = new CreateAccountFinishedFragment();

        if (isSettingsMode()) {
            createAccountFinishedFragment = new CreateAccountFinishedFragment();
            createAccountFinishedFragment = CreateAccountFinishedFragment.newInstance(1);

            // CARS
            if (isCarUnit()) {
                Bundle args = new Bundle();
                args.putString("BOX_UNIT_TYPE", "BOX_UNIT_TYPE_CAR");
                createAccountFinishedFragment.setArguments(args);
            }

            ((MainActivity) getActivity()).showContainer(R.id.settingsContainer);

            // The flag is set on the new instance before the replace commits, so the finished
            // screen runs its settings-mode path from its first lifecycle callback.
            createAccountFinishedFragment.setSettingsMode(true);

            fragmentManager.beginTransaction().replace(R.id.settingsContainer,
                    createAccountFinishedFragment, "CreateAccountFinishedFragment")
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack("CreateAccountFinishedFragment").commit();
        } else {
            createAccountFinishedFragment = new CreateAccountFinishedFragment();
            // CARS
            if (isCarUnit()) {
                Bundle args = new Bundle();
                args.putString("BOX_UNIT_TYPE", "BOX_UNIT_TYPE_CAR");
                createAccountFinishedFragment.setArguments(args);
            }

            // The finished screen opens as its own dialog, and this dialog is closed right after.
            createAccountFinishedFragment.show(fragmentManager, "fragment_create_account_finished_layout");
            dismiss();
        }
    }

    /**
     * Redraws the form from gatewayChecked. Once checked, the code input and box image are hidden
     * and the detail fields are shown and enabled. When not checked, it returns to code entry with
     * the detail fields hidden and disabled. Every view is looked up through rootView, so this
     * must not run before onCreateView.
     */
    public void updateGatewayState() {
        LinearLayout connectGatewayInputContainer =
                (LinearLayout) rootView.findViewById(R.id.create_account_four_layout_connect_gateway_input_container);

        TextView connectGatewayText =
                (TextView) rootView.findViewById(R.id.textView_connect_gateway_text);

        ImageView checkGatewayOk =
                (ImageView) rootView.findViewById(R.id.imageView_check_gateway_ok);

        EditText ozomHomeNameInput =
                (EditText) rootView.findViewById(R.id.connect_account_input_ozom_home_name);
        TextView ozomHomeNameLabel =
                (TextView) rootView.findViewById(R.id.textView_connect_account_text_ozom_home_name);

        EditText ozomHomeLocationInput =
                (EditText) rootView.findViewById(R.id.connect_account_input_ozom_home_location);
        TextView ozomHomeLocationLabel =
                (TextView) rootView.findViewById(R.id.textView_connect_account_text_ozom_home_location);

        Button onConnectNextButton =
                (Button) rootView.findViewById(R.id.button_connect_gateway_next);

        Spinner timeZoneSpinner =
                (Spinner) rootView.findViewById(R.id.spinner_connect_account_timezone);
        Spinner tempUnitSpinner =
                (Spinner) rootView.findViewById(R.id.spinner_connect_account_temp_unit);

        TextView timeZoneLabel = (TextView) rootView.findViewById(R.id.textView_connect_account_timezone_text);
        TextView tempUnitLabel = (TextView) rootView.findViewById(R.id.textView_connect_account_temp_unit_text);

        ImageView logoImage = (ImageView) rootView.findViewById(R.id.create_account_four_imageView_ozom_box_logo);

        if (gatewayChecked) {
            connectGatewayText.setText(getResources().getText(R.string.connect_gateway_text_ok));
            checkGatewayOk.setVisibility(View.VISIBLE);

            connectGatewayInputContainer.setVisibility(View.GONE);
            logoImage.setVisibility(View.GONE);

            ozomHomeNameInput.setVisibility(View.VISIBLE);
            ozomHomeLocationInput.setVisibility(View.VISIBLE);
            ozomHomeNameLabel.setVisibility(View.VISIBLE);
            ozomHomeLocationLabel.setVisibility(View.VISIBLE);

            // Car units never show the time-zone and unit spinners. Instead they get car-specific
            // hints on both inputs and a car label on the name field; the location label keeps its
            // home text.
            if (!isCarUnit()) {
                timeZoneSpinner.setVisibility(View.VISIBLE);
                tempUnitSpinner.setVisibility(View.VISIBLE);

                timeZoneLabel.setVisibility(View.VISIBLE);
                tempUnitLabel.setVisibility(View.VISIBLE);
            } else {
                String ozomCarName = getResources().getString(R.string.connect_account_input_ozom_car_name);
                ozomHomeNameInput.setHint(ozomCarName);
                String ozomCarNameText = getResources().getString(R.string.connect_account_ozom_car_name_text);
                ozomHomeNameLabel.setText(ozomCarNameText);

                String ozomCarLocation = getResources().getString(R.string.connect_account_input_ozom_car_location);
                ozomHomeLocationInput.setHint(ozomCarLocation);
            }

            // The enabled flag and the login_button background are applied together, so a field
            // looks editable exactly when it accepts input.
            ozomHomeNameInput.setBackgroundResource(R.drawable.login_button);
            ozomHomeNameInput.setEnabled(true);
            ozomHomeLocationInput.setBackgroundResource(R.drawable.login_button);
            ozomHomeLocationInput.setEnabled(true);
            ozomHomeNameLabel.setTextColor(getActivity().getResources().getColor(R.color.white));
            ozomHomeLocationLabel.setTextColor(getActivity().getResources().getColor(R.color.white));

            // Changes only the button text. The click handler reads gatewayChecked itself to
            // choose between checking and activating.
            onConnectNextButton.setText(R.string.connect_gateway_continue);
        } else {
            // RESET
            connectGatewayText.setText(getResources().getText(R.string.connect_gateway_text));
            checkGatewayOk.setVisibility(View.GONE);

            connectGatewayInputContainer.setVisibility(View.VISIBLE);
            // The reset makes the box image visible without repeating the phone-height and
            // settings-mode tests made in onCreateView.
            logoImage.setVisibility(View.VISIBLE);

            ozomHomeNameInput.setVisibility(View.GONE);
            ozomHomeLocationInput.setVisibility(View.GONE);
            ozomHomeNameLabel.setVisibility(View.GONE);
            ozomHomeLocationLabel.setVisibility(View.GONE);

            timeZoneSpinner.setVisibility(View.GONE);
            tempUnitSpinner.setVisibility(View.GONE);

            timeZoneLabel.setVisibility(View.GONE);
            tempUnitLabel.setVisibility(View.GONE);

            // The reset also disables the detail fields and greys their labels. Text already typed
            // stays, and it reappears if a later check succeeds.
            ozomHomeNameInput.setBackgroundResource(R.drawable.disabled_textfield);
            ozomHomeNameInput.setEnabled(false);
            ozomHomeLocationInput.setBackgroundResource(R.drawable.disabled_textfield);
            ozomHomeLocationInput.setEnabled(false);
            ozomHomeNameLabel.setTextColor(getActivity().getResources().getColor(R.color.gray));
            ozomHomeLocationLabel.setTextColor(getActivity().getResources().getColor(R.color.gray));

            onConnectNextButton.setText(R.string.connect_gateway_next);
        }
    }

    /**
     * In create-account mode, builds a plain Dialog with the fragment's theme whose back key opens
     * the cancel confirmation instead of closing. In settings mode it uses DialogFragment's
     * default dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;
        if (!isSettingsMode()) {
            dialog = new Dialog(getActivity(), getTheme()) {
                @Override
                public void onBackPressed() {
                    Log.d(TAG, "onCreateDialog - onBackPressed");
                    // super.onBackPressed() is not called, so the dialog stays open until the user
                    // confirms in cancelAccountCreation.
                    cancelAccountCreation();
                    return;
                }
            };
            // The animation style is written straight into the window attributes before the dialog
            // is shown.
            dialog.getWindow()
                    .getAttributes().windowAnimations = R.style.DialogAnimation;

        } else {
            dialog = super.onCreateDialog(savedInstanceState);
        }
        return dialog;
    }

    /**
     * Hands the message to the host's shared error dialog, which must be a CreateAccountActivity
     * or a MainActivity. With any other host the message is not shown.
     */
    public void showErrorDialog(String errorMessage) {
        // CREATE ACCOUNT ACTIVITY OR MAIN ACTIVITY
        if (getActivity() instanceof CreateAccountActivity) {
            ((CreateAccountActivity) getActivity()).setErrorMessage(errorMessage);
            ((CreateAccountActivity) getActivity()).getErrorDialog().show();
        } else if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setErrorMessage(errorMessage);
            ((MainActivity) getActivity()).getErrorDialog().show();
        }
    }

    /**
     * Accepts either a seven-character "XXX-XXX" form that splits into two parts, or six
     * characters with no dash, which gain a dash after the third. Everything else returns "".
     * Examples: "abc123" becomes "ABC-123", "ABC-123" is kept, and "ABCDEF-" becomes "", because
     * split drops the trailing empty part. toUpperCase uses the default locale, and a null
     * argument throws NullPointerException.
     */
    public String formatGatewayCode(String gatewayCode) {
        String formattedText = gatewayCode.toUpperCase();
        // Bring in the correct format (123-456)
        if (formattedText.indexOf("-") > -1) {
            String split[] = formattedText.split("-");
            if (split.length != 2 || formattedText.length() != 7) {
                formattedText = "";
            }
        } else if (formattedText.indexOf("-") == -1 && formattedText.length() == 6) {
            formattedText = formattedText.substring(0, 3) + "-" + formattedText.substring(3);
        } else {
            formattedText = "";
        }
        return formattedText;
    }

    /**
     * Sends the code as given, even "", and returns nothing. This fragment learns the result only
     * through the onCheckGatewaySuccess and onCheckGatewayError broadcasts handled by
     * gatewayReceiver.
     */
    public void verifyGatewayCode(String gatewayCode) {
        Map<String, String> params = new HashMap<>();
        params.put("code", gatewayCode);
        Account.getSession().checkGateway(params);
    }

    /**
     * Uses rootView, which is set in the view-building onCreateView(...) override and is null before that
     * runs. Outside settings mode it restyles the page indicator: steps one, two and four are
     * marked done and step three is hidden.
     */
    @Override
    public void onStart() {
        super.onStart();

        // onStart runs after onCreateView, so on every start this 0.9 dim with FLAG_DIM_BEHIND
        // overrides the 0.8 set during view creation.
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.dimAmount = 0.9f;
            windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(windowParams);
        }

        if (!isSettingsMode()) {
            TextView uncheckedPointLabelNumber = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_one_text);
            uncheckedPointLabelNumber.setTextColor(getActivity().getResources().getColor(R.color.white));
            ImageView checkedPointIndication = (ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_one);
            checkedPointIndication.setImageResource(R.drawable.stage_done);
            TextView checkedPointLabel = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_one_label);
            checkedPointLabel.setText(getActivity().getResources().getString(R.string.create_account_stage_check_mark));
            checkedPointLabel.setTextColor(getActivity().getResources().getColor(R.color.white));

            ImageView separation = (ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_separation_current);
            separation.setVisibility(View.VISIBLE);
            // New params replace the separator's existing ones, so any layout rules it had from
            // XML are dropped and only the left margin positions it.
            RelativeLayout.LayoutParams separationParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int dpLeft = 200;
            // Converts 200 dp to pixels with the screen's horizontal physical dpi divided by 160
            // (DENSITY_DEFAULT). For example, an xdpi of 320 gives 2.0 × 200 = 400 px. Because
            // xdpi is a measured value and not the density bucket, the margin can differ between
            // devices of the same density.
            int paddingSeparationLeftPx = Math.round(getActivity().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT * dpLeft);
            separationParams.setMargins(paddingSeparationLeftPx, 0, 0, 0);
            separation.setLayoutParams(separationParams);

            TextView uncheckedPointLabel = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_two_text);
            uncheckedPointLabel.setTextColor(getActivity().getResources().getColor(R.color.white));
            checkedPointIndication = (ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_two);
            checkedPointIndication.setImageResource(R.drawable.stage_done);
            checkedPointLabel = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_two_label);
            checkedPointLabel.setText(getActivity().getResources().getString(R.string.create_account_stage_check_mark));
            checkedPointLabel.setTextColor(getActivity().getResources().getColor(R.color.white));

            // Step four is styled as the current step: done image, white label, and number in
            // blue_corp.
            ImageView unuchekedPointDone = (ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_four);
            unuchekedPointDone.setImageResource(R.drawable.stage_done);
            uncheckedPointLabel = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_four_label);
            uncheckedPointLabel.setTextColor(getActivity().getResources().getColor(R.color.white));
            uncheckedPointLabelNumber = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_four_text);
            uncheckedPointLabelNumber.setTextColor(getActivity().getResources().getColor(R.color.blue_corp));

            LinearLayout pageIndicationThree = (LinearLayout) rootView.findViewById(R.id.create_account_linearLayout_page_indication_three);
            // With step three hidden, the visible indicator shows three points.
            pageIndicationThree.setVisibility(View.GONE);

            // The step-four label takes the third label's text, so the last visible point reads as
            // the third step.
            uncheckedPointLabel.setText(getResources().getString(R.string.page_indication_3_label));
        }
    }

    /**
     * Builds the details update for the gateway just activated. Name and location are trimmed, and
     * the unit is the map key found for the selected display text. The time-zone ID and name come
     * from the selected position. Any piece that cannot be read is left out of the map, not sent
     * empty. Hidden spinners still hold a selection, so car units send a unit and time zone too.
     */
    public void activateGateway(String gatewayId) {
        EditText ozomHomeNameInput = (EditText) rootView.findViewById(R.id.connect_account_input_ozom_home_name);
        EditText ozomHomeLocationInput = (EditText) rootView.findViewById(R.id.connect_account_input_ozom_home_location);
        Spinner timeZoneSpinner = (Spinner) rootView.findViewById(R.id.spinner_connect_account_timezone);
        Spinner tempUnitSpinner = (Spinner) rootView.findViewById(R.id.spinner_connect_account_temp_unit);

        Map<String, Object> params = new HashMap<>();
        params.put("gatewayId", gatewayId);
        if (ozomHomeNameInput != null && ozomHomeNameInput.getText() != null) {
            params.put("name", ozomHomeNameInput.getText().toString().trim());
        }
        if (ozomHomeLocationInput != null && ozomHomeLocationInput.getText() != null) {
            params.put("location", ozomHomeLocationInput.getText().toString().trim());
        }

        // An empty adapter gives position -1. Checking for that first keeps getSelectedItem, which
        // would return null, from being dereferenced.
        if (tempUnitSpinner != null && tempUnitSpinner.getSelectedItemPosition() != -1) {
            String spinnerTempUnit = tempUnitSpinner.getSelectedItem().toString();
            if (App.getTemperatureUnits() != null && App.getTemperatureUnits().containsValue(spinnerTempUnit)) {
                // The reverse lookup turns display text back into its key. For example, the text
                // shown for "C" becomes "unit" = "C".
                String tempUnit = (String) App.findKeyByValue(App.getTemperatureUnits(),
                        spinnerTempUnit);
                if (tempUnit != null) {
                    params.put("unit", tempUnit);
                }
            }
        }
        if (timeZoneSpinner != null) {
            // The spinner's position is used directly as an index into App's time-zone data, which
            // the list in setupTimeZoneSpinner must share.
            String timeZoneValue = App.getTimeZoneIdAt(timeZoneSpinner.getSelectedItemPosition());
            String timeZoneKey = App.getTimeZoneNameAt(timeZoneSpinner.getSelectedItemPosition());
            if (timeZoneValue != null) {
                params.put("timezone", timeZoneValue);
            }
            if (timeZoneKey != null) {
                params.put("tz", timeZoneKey);
            }
        }
        // The call returns nothing to this fragment. Its outcome is not handled by any broadcast
        // this fragment registers.
        Account.getSession().updateGateway(params);
    }

    /**
     * Takes effect only if called before onCreateDialog and onCreateView, which read the flag to
     * build the dialog and the layout.
     */
    public void setSettingsMode(boolean settingsMode) {
        this.settingsMode = settingsMode;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that onCreate reads back, so a recreated fragment stays in the same
        // mode.
        outState.putBoolean("settingsMode", settingsMode);
    }

    /**
     * The back key: the same as the cancel button, a confirmation in create-account mode and the
     * gateways list in settings mode.
     */
    public void handleBackPressed() {
        // Matches the dialog's own onBackPressed override in create-account mode, so back behaves
        // the same whichever path delivers it.
        if (!isSettingsMode()) {
            cancelAccountCreation();
        } else {
            returnToGatewaysSettings();
        }
    }

    /**
     * onCreate can overwrite this from BOX_UNIT_TYPE, so a value set before onCreate survives only
     * if the arguments hold no non-null BOX_UNIT_TYPE.
     */
    public void setCarUnit(boolean carUnit) {
        this.carUnit = carUnit;
    }

    /**
     * Registers one receiver for the five result actions, with one filter per action. Registration
     * lasts only while the fragment is resumed, so results broadcast while it is paused are not
     * delivered here.
     */
    @Override
    public void onResume() {
        super.onResume();
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(gatewayReceiver, new IntentFilter("onActivateGatewaySuccess"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(gatewayReceiver, new IntentFilter("onActivateGatewayFailed"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(gatewayReceiver, new IntentFilter("onActivateGatewayError"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(gatewayReceiver, new IntentFilter("onCheckGatewaySuccess"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(gatewayReceiver, new IntentFilter("onCheckGatewayError"));
    }

    @Override
    public void onPause() {
        // One unregister call removes all five filters, because LocalBroadcastManager drops every
        // registration of the same receiver.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(gatewayReceiver);
        super.onPause();
    }

    /**
     * Routes each result by action name. Check results flip gatewayChecked and redraw the form.
     * Activation success sends the details and opens the finished screen. Activation failure or
     * error shows a popup and leaves the form as it is.
     */
    private BroadcastReceiver gatewayReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The "message" extra is read for every action but used only to tell an
                    // offline gateway from other activation errors.
                    String messageString = "";
                    if (intent.hasExtra("message")) {
                        messageString = intent.getStringExtra("message");
                    }
                    if (intent.getAction().equals("onActivateGatewaySuccess")) {
                        String gatewayId = intent.getStringExtra("gatewayId");

                        if (gatewayId != null && !gatewayId.isEmpty()) {
                            // activateGateway runs before showFinishedScreen, so it reads the
                            // name, location and spinner views before this fragment is dismissed.
                            activateGateway(gatewayId);
                        } else {
                            Log.d(TAG, "onActivateGatewaySuccess - gatewayId missing");
                        }

                        // The finished screen opens in both modes, even when gatewayId is missing
                        // and no details were sent.
                        if (!isSettingsMode()) {
                            showFinishedScreen();

                            if (getDialog() != null) {
                                dismiss();
                            }
                        } else {
                            showFinishedScreen();
                        }
                    } else if (intent.getAction().equals("onActivateGatewayFailed")) {
                        App.showErrorPopup(getResources().getString(R.string.error_message_connect_ozom_box_title), getResources().getString(R.string.error_message_connect_ozom_box_message), rootView);
                    } else if (intent.getAction().equals("onActivateGatewayError")) {
                        // Matching is case-insensitive, so "Offline" and "OFFLINE" both show the
                        // offline popup. Any other or missing message shows the general connection
                        // error.
                        if (messageString != null && !messageString.isEmpty() && messageString.equalsIgnoreCase("Offline")) {
                            App.showErrorPopup(getResources().getString(R.string.error_message_connect_ozom_box_offline_title), getResources().getString(R.string.error_message_connect_ozom_box_offline_message), rootView);
                        } else {
                            App.showErrorPopup(getResources().getString(R.string.error_message_connect_ozom_box_title), getResources().getString(R.string.error_message_connect_ozom_box_message), rootView);
                        }
                    } else if (intent.getAction().equals("onCheckGatewaySuccess")) {
                        // The flag is set before updateGatewayState, which reads it to reveal the
                        // detail fields.
                        gatewayChecked = true;
                        updateGatewayState();
                    } else if (intent.getAction().equals("onCheckGatewayError")) {
                        // A failed check hides the detail fields again, even after an earlier
                        // success, so the user has to enter a code that passes before activating.
                        gatewayChecked = false;
                        updateGatewayState();
                        App.showErrorPopup(getResources().getString(R.string.error_message_gateway_code_title), getResources().getString(R.string.error_message_gateway_code_message), rootView);
                    }
                }
            };
}
