/*
 * Lets the user view and change the current gateway's name, location, time zone and temperature
 * unit, and shows the gateway's local time. onActivityCreated fills the inputs from
 * Account.getApiClient().getCurrentGateway(). For kind "gateway" it fills the two spinners, and
 * for kind "gps" it hides them along with their labels. The save button then sends up to three
 * separate requests: one for name and location, one for the time zone and one for the temperature
 * unit. onStart registers gatewayReceiver for the result broadcasts and sends a getLocalTime
 * request, and onStop unregisters it. The receiver's update and info branches act only on
 * broadcasts whose gatewayId matches the current gateway, while a local-time reply is passed
 * through formatDateTime into the time label.
 */
package com.teldatec.ozom.app.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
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

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.helpers.PhoneCheck;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Constants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gateway Admin Functions for OZOM
 */
public class GatewayAdminFragment extends Fragment {

	/**
	 * Inflated layout kept by onCreateView; the receiver, both refresh helpers and
	 * onActivityCreated find their views through it, so it has to be set before onStart registers
	 * the receiver.
	 */
	private View rootView;

	/**
	 * Read from the "section_number" argument in onCreate and stays 0 when that argument is
	 * absent.
	 */
	private int sectionNumber;

	/**
	 * One receiver serves every action registered in onStart and branches on the intent action, so
	 * the single unregister call in onStop removes it from all filters.
	 */
	private BroadcastReceiver gatewayReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String message = intent.getStringExtra("message");

			// Anchor view for the info and error popups shown below.
			Button saveButton = (Button)rootView.findViewById(R.id.button_gateway_admin_save);

			String gatewayId = intent.getStringExtra("gatewayId");

			// Success of any of the three save requests (details, time zone, temperature unit)
			// leads to the same popup, and the error actions below share one popup in the same
			// way.
			if (intent.getAction().equals("onUpdateGatewayReceived") || intent.getAction().equals("onSetTimeZoneReceived") || intent.getAction().equals("onSetTempUnitReceived")) {

				// A result carrying another gateway's id shows no popup, so only the gateway being
				// edited is reported on.
				if (Account.getApiClient().getCurrentGateway().getGatewayId().equals(gatewayId)) {
					App.showInfoPopup(getResources().getString(R.string.info_message_gateway_updated_title), getResources().getString(R.string.info_message_gateway_updated_message), saveButton);
					// After a successful change the gateway info is requested again; the
					// onGatewayInfoReceived branch is where this fragment applies gateway info to
					// its fields.
					Account.getApiClient().getCurrentGateway().requestGatewayInfo();
				}
			} else if (intent.getAction().equals("onUpdateGatewayError") || intent.getAction().equals("onSetTimeZoneError") || intent.getAction().equals("onSetTempUnitError")) {

				if (Account.getApiClient().getCurrentGateway().getGatewayId().equals(gatewayId)) {
					App.showErrorPopup(getResources().getString(R.string.info_message_gateway_update_failed_title), getResources().getString(R.string.error_message_gateway_update_failed_message), saveButton);
				}
			} else if (intent.getAction().equals("onGatewayInfoReceived")) {

				if (Account.getApiClient().getCurrentGateway().getGatewayId().equals(gatewayId)) {

					EditText editTextName = (EditText)rootView.findViewById(R.id.gateway_admin_name_input);
					// Each field is overwritten only when the stored value is non-null and differs
					// from the current text, so a field that already matches is left untouched.
					if (editTextName != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getName() != null && !editTextName.getText().toString().equals(Account.getApiClient().getCurrentGateway().getName())) {
						editTextName.setText(Account.getApiClient().getCurrentGateway().getName());
					}

					EditText editTextLocation = (EditText)rootView.findViewById(R.id.gateway_admin_location_input);
					if (editTextLocation != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getLocation() != null && !editTextLocation.getText().toString().equals(Account.getApiClient().getCurrentGateway().getLocation())) {
						editTextLocation.setText(Account.getApiClient().getCurrentGateway().getLocation());
					}

					// update the time zone and temperature unit spinners with the gateway's current values
					if (Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getKind() != null && Account.getApiClient().getCurrentGateway().getKind().equals("gateway")) {
						// Passing null as the spinner makes both refresh helpers look their
						// spinner up in rootView.
						refreshTimeZoneSpinner(null, Account.getApiClient().getCurrentGateway().getTimezone());
						refreshTempUnitSpinner(null, Account.getApiClient().getCurrentGateway().getTempUnit());
					}
				}
			} else if (intent.getAction().equals(Constants.gatewayActionName)) {

				// This local-time branch has no gatewayId check; the label is updated only when
				// the "data" extra is present and non-null.
				if (intent.getExtras().containsKey("data")) {

					if (intent.getExtras().get("data") != null) {

						String dateTime = formatDateTime(intent.getExtras().get("data").toString());

						// formatDateTime returns an empty string when parsing fails, so a
						// malformed reply leaves the label as it was, and it is made visible only
						// once a time has been formatted.
						if (!dateTime.isEmpty()) {

							TextView textViewCurrentTime = (TextView)rootView.findViewById(R.id.textView_gateway_admin_time_text);
							textViewCurrentTime.setVisibility(View.VISIBLE);
							textViewCurrentTime.setText(dateTime);
						}
					}
				}
			}
		}
	};

	/**
	 * Builds the request for the gateway's local time
	 *
	 * @return JSONObject The getLocalTime request
	 */
	private JSONObject createLocalTimeRequest() {

		// If a put fails, the partly filled object is still returned and sent by onStart.
		JSONObject gatewayTimeRequest = new JSONObject();

		try {

			// getLocalTime takes no parameters, so an empty array is sent in their place.
			gatewayTimeRequest.put("params", new JSONArray());
			// A new random requestId is generated on every call, so each onStart sends a distinct
			// request.
			gatewayTimeRequest.put("requestId", UUID.randomUUID().toString());
			gatewayTimeRequest.put("module", "gateway");
			// The reply arrives as a Constants.gatewayActionName broadcast with a "data" extra.
			gatewayTimeRequest.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());
			gatewayTimeRequest.put("function", "getLocalTime");
			gatewayTimeRequest.put("action", "gatewayAction");

		} catch (Exception e) {

			Log.e("GatewayAdminFragment", "An error occurred while fetching gateway time. " + e.toString());
		}

		return gatewayTimeRequest;
	}

	/**
	 * Selects the given temperature unit in the temperature unit Spinner
	 *
	 * @param spinner The spinner to update, or null to look it up in the root view
	 * @param tempUnit The temperature unit code to show in the spinner
	 */
	private void refreshTempUnitSpinner(Spinner spinner, String tempUnit) {

		// A null spinner comes from the receiver path, while the fill path passes the spinner it
		// has just set up.
		if (spinner == null) {

			spinner = (Spinner)rootView.findViewById(R.id.spinner_gateway_admin_temp_unit);
		}

		if (spinner != null) {

			// A null or empty unit, or a spinner with no adapter yet, leaves the current selection
			// unchanged.
			if (tempUnit != null && !tempUnit.isEmpty() && spinner.getAdapter() != null) {

				try {

					// An adapter that is not an ArrayAdapter makes this cast throw, which the
					// catch below logs.
					ArrayAdapter<String> spinnerTempUnitAdapter = (ArrayAdapter<String>)spinner.getAdapter();
					if (spinnerTempUnitAdapter != null && App.getTemperatureUnits().containsKey(tempUnit)) {

						// App.getTemperatureUnits maps unit codes to the display names the spinner
						// lists, so the code is turned into its name before the adapter is
						// searched.
						String unitName = (String)App.getTemperatureUnits().get(tempUnit);

						int spinnerPosition = spinnerTempUnitAdapter.getPosition(unitName);

						// A name the adapter does not hold falls back to the first entry instead
						// of keeping the old selection.
						if (spinnerPosition == -1) {

							Log.w("GatewayAdminFragment", "refreshTempUnitSpinner - spinnerPosition not found - set to 0");
							spinnerPosition = 0; //Default position
						}

						spinner.setSelection(spinnerPosition);
					}

				} catch (Exception e) {

					Log.e("GatewayAdminFragment", "refreshTempUnitSpinner - exception: " + e.getMessage());
				}
			}

		} else {

			Log.w("GatewayAdminFragment", "refreshTempUnitSpinner - spinner is null");
		}
	}

	/**
	 * Selects the given time zone in the time zone Spinner
	 *
	 * @param spinner The spinner to update, or null to look it up in the root view
	 * @param timeZoneCode The timezone code to show in the spinner
	 */
	private void refreshTimeZoneSpinner(Spinner spinner, String timeZoneCode) {

		// when called from the receiver no spinner is passed, so look it up in the root view
		if (spinner == null) {

			spinner = (Spinner)rootView.findViewById(R.id.spinner_gateway_admin_timezone);
		}

		if (spinner != null) {

			// An empty code, as onActivityCreated passes when the gateway has no time zone, leaves
			// the selection unchanged.
			if (timeZoneCode != null && !timeZoneCode.isEmpty()) {

				// The index comes from App, not from the adapter, so it selects the right entry
				// only while fillTimeZoneSpinner lists App.timeZones keys in the same order App
				// indexes them.
				int spinnerPosition = App.determineIndexFromTimezone(timeZoneCode);

				if (spinnerPosition == -1) {

					Log.w("GatewayAdminFragment", "fillTimeZoneSpinner - spinnerPosition not found - set to 0");
					spinnerPosition = 0; //Default position
				}

				spinner.setSelection(spinnerPosition);
			}

		} else {

			Log.w("GatewayAdminFragment", "refreshTimeZoneSpinner - spinner is null");
		}
	}

	/**
	 * Parses and formats a time string
	 *
	 * @param dateTime The current gateway time in "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ" format
	 * @return String The current gateway time, or an empty string if it could not be parsed
	 */
	private String formatDateTime(String dateTime) {

		// Stays empty when parsing fails, which the receiver treats as no time to show.
		String formattedDateTimeString = "";

		// The parse pattern has three fractional-second digits and a numeric offset such as "+0100".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());

		try {

			// only the millisecond digits of the six-digit fraction are parsed
			Date dateTimeDate = sdf.parse(dateTime.substring(0, 23) + dateTime.substring(26));

			// The result is rendered in the device's default date and time style.
			DateFormat simpleDateFormatDateTime = SimpleDateFormat.getDateTimeInstance();

			// the zone offset starts after the six fractional-second digits
			String gmtTime = "GMT" + dateTime.substring("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ".length() - 3);

			// An offset such as +0100 becomes the zone GMT+0100, so the time is shown in the
			// gateway's own offset rather than the device's zone.
			simpleDateFormatDateTime.setTimeZone(TimeZone.getTimeZone(gmtTime));

			formattedDateTimeString = simpleDateFormatDateTime.format(dateTimeDate);

		} catch (Exception e) {

			Log.e("GatewayAdminFragment", "An error occurred while parsing the dateTime: " + dateTime);
		}

		return formattedDateTimeString;
	}

	/**
	 * Populates the TimeZone Spinner
	 *
	 * @param spinner The spinner to populate
	 * @param timeZoneCode The timezone code to show in the spinner
	 */
	private void fillTimeZoneSpinner(Spinner spinner, String timeZoneCode) {

		// Without loaded time zones the spinner gets no adapter and no selection.
		if (App.timeZones != null && App.timeZones.size() > 0) {

			// Entries follow the key-set order of App.timeZones. On save, the selected position is
			// read back through App.getTimeZoneIdAt and App.getTimeZoneNameAt, so the listed order
			// and App's indexing have to agree.
			List<String> entries = new ArrayList<>(App.timeZones.keySet());

			ArrayAdapter<String> spinnerCountryCodeAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.custom_simple_spinner_item, entries) {

				@Override
				public boolean isEnabled(int position) {
					// Defers to the default, so each entry stays selectable even though
					// areAllItemsEnabled reports false.
					return super.isEnabled(position);
				}

				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {

					View mView = super.getDropDownView(position, convertView, parent);

					TextView mTextView = (TextView)mView;

					// Dropdown rows are centred on a white background, while the closed spinner
					// view below is only centred.
					mTextView.setGravity(Gravity.CENTER);
					mView.setBackgroundColor(Color.WHITE);

					return mView;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {

					View view = super.getView(position, convertView, parent);

					((TextView)view).setGravity(Gravity.CENTER);

					return view;
				}

				@Override
				public boolean areAllItemsEnabled() {
					return false;
				}
			};

			spinnerCountryCodeAdapter.setDropDownViewResource(R.layout.custom_simple_spinner_dropdown_item);

			spinner.setAdapter(spinnerCountryCodeAdapter);
			// getChildAt(0) is the view showing the current selection, and it is recoloured on
			// every selection.
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long Id) {

					((TextView)parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.blue_corp));
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			// The selection is applied only after the adapter is set, since the refresh helper
			// positions within the adapter's entries.
			refreshTimeZoneSpinner(spinner, timeZoneCode);

		} else {

			Log.e("GatewayAdminFragment", "fillTimeZoneSpinner - timeZonesHashMap is null or empty");
		}
	}

	/**
	 * Populates the Temperature Unit Spinner
	 *
	 * @param spinner The spinner to populate
	 * @param tempUnitCode The temperature unit code to show in the spinner
	 */
	private void fillTempUnitSpinner(Spinner spinner, String tempUnitCode) {

		if (App.getTemperatureUnits() != null && App.getTemperatureUnits().size() > 0) {

			// Entries are the display names (the map values); refreshTempUnitSpinner and the save
			// handler translate between these names and the unit codes.
			List<String> entries = new ArrayList<>(App.getTemperatureUnits().values());

			ArrayAdapter<String> spinnerTempUnitAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.custom_simple_spinner_item, entries) {

				@Override
				public boolean isEnabled(int position) {
					return super.isEnabled(position);
				}

				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {

					View mView = super.getDropDownView(position, convertView, parent);

					TextView mTextView = (TextView)mView;

					mTextView.setGravity(Gravity.CENTER);
					mView.setBackgroundColor(Color.WHITE);

					return mView;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {

					View view = super.getView(position, convertView, parent);

					((TextView)view).setGravity(Gravity.CENTER);

					return view;
				}

				@Override
				public boolean areAllItemsEnabled() {
					return false;
				}
			};

			spinnerTempUnitAdapter.setDropDownViewResource(R.layout.custom_simple_spinner_dropdown_item);

			// Each selection recolours the shown item, as for the time zone spinner.
			spinner.setAdapter(spinnerTempUnitAdapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long Id) {

					((TextView)parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.blue_corp));
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			refreshTempUnitSpinner(spinner, tempUnitCode);

		} else {

			Log.e("GatewayAdminFragment", "fillTempUnitSpinner - tempUnitHashMap is null or empty");
		}
	}

	/**
	 * Creates the fragment with its section number in the arguments bundle, where onCreate reads
	 * it back.
	 */
	public static GatewayAdminFragment newInstance(int sectionNumber) {

		GatewayAdminFragment gatewayAdminFragment = new GatewayAdminFragment();

		Bundle args = new Bundle();
		args.putInt("section_number", sectionNumber);

		gatewayAdminFragment.setArguments(args);
		return gatewayAdminFragment;
	}

	public GatewayAdminFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated without attaching to the container, since the fragment manager attaches the
		// returned view.
		rootView = inflater.inflate(R.layout.fragment_settings_gateway_admin, container, false);

		// The drawer belongs to the hosting activity's layout, not to this fragment's.
		DrawerLayout drawer = (DrawerLayout)getActivity().findViewById(R.id.drawer_layout);

        if (!PhoneCheck.isPhone()) {

            // lock the left drawer on devices that are not phones
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, Gravity.LEFT);
        }

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// sectionNumber keeps its default 0 when the argument is missing.
		if (getArguments() != null && getArguments().containsKey("section_number")) {
			sectionNumber = getArguments().getInt("section_number");
		}

		// get the app tracker to send analytics data
		Tracker tracker = App.getTracker(App.TrackerType.APP_TRACKER);

		// set the screen name
		tracker.setScreenName("settings_edit_box");

		// send screen data
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// The fields are final so the save listener below can read them when clicked.
		final EditText editTextName = (EditText)rootView.findViewById(R.id.gateway_admin_name_input);
		if (editTextName != null && Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && (Account.getApiClient().getCurrentGateway().getName() != null)) {
			editTextName.setText(Account.getApiClient().getCurrentGateway().getName());
		}

		final EditText editTextLocation = (EditText)rootView.findViewById(R.id.gateway_admin_location_input);
		if (editTextLocation != null && Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && (Account.getApiClient().getCurrentGateway().getLocation() != null)) {
			editTextLocation.setText(Account.getApiClient().getCurrentGateway().getLocation());
		}

        final Spinner spinnerTimeZone = (Spinner)rootView.findViewById(R.id.spinner_gateway_admin_timezone);
        TextView textViewTimeZone = (TextView)rootView.findViewById(R.id.textView_gateway_admin_timezone_text);

        final Spinner spinnerTempUnit = (Spinner)rootView.findViewById(R.id.spinner_gateway_admin_temp_unit);
        TextView textViewTempUnit = (TextView)rootView.findViewById(R.id.textView_gateway_admin_temp_unit_text);

        // Kinds other than "gateway" and "gps" get neither branch, so their spinners stay visible
        // but have no adapter.
        if (Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getKind() != null) {

            // only gateway devices have the time zone and temperature unit enabled
            if (Account.getApiClient().getCurrentGateway().getKind().equals("gateway")) {

                if (App.timeZones == null) {

                    Log.wtf("GatewayAdminFragment", "onActivityCreated - App.timeZonesHashMap == null");
                }

                if (spinnerTimeZone != null) {

                    // A missing time zone is passed on as an empty code, which fills the list but
                    // skips the selection step.
                    if (Account.getApiClient().getCurrentGateway().getTimezone() != null) {

                        fillTimeZoneSpinner(spinnerTimeZone, Account.getApiClient().getCurrentGateway().getTimezone());
                    } else {

                        fillTimeZoneSpinner(spinnerTimeZone, "");
                    }
                }

                if (spinnerTempUnit != null) {

                    if (Account.getApiClient().getCurrentGateway().getTempUnit() != null) {

                        fillTempUnitSpinner(spinnerTempUnit, Account.getApiClient().getCurrentGateway().getTempUnit());
                    } else {

                        fillTempUnitSpinner(spinnerTempUnit, "");
                    }
                }

            // gps devices have the time zone and temperature unit hidden
            } else if (Account.getApiClient().getCurrentGateway().getKind().equals("gps")) {

                if (spinnerTimeZone != null) {

                    spinnerTimeZone.setVisibility(View.GONE);
                }

                if (spinnerTempUnit != null) {

                    spinnerTempUnit.setVisibility(View.GONE);
                }

                if (textViewTimeZone != null) {

                    textViewTimeZone.setVisibility(View.GONE);
                }

                if (textViewTempUnit != null) {

                    textViewTempUnit.setVisibility(View.GONE);
                }
            }
        }

		Button buttonSave = (Button)rootView.findViewById(R.id.button_gateway_admin_save);
		buttonSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null) {

					// Only a name or location change sets this flag; a gatewayId alone never
					// triggers updateGateway.
					boolean updateGatewayDetails = false;

					Map<String, Object> parameters = new HashMap<>();

					if (Account.getApiClient().getCurrentGateway().getGatewayId() != null) {

						parameters.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());
					}

					// An emptied field is never sent, so name and location cannot be cleared from
					// here. A field is also sent only when the stored value is known and differs
					// from the input.
					if (editTextName != null && editTextName.getText() != null && !editTextName.getText().toString().isEmpty()) {

						if (Account.getApiClient().getCurrentGateway().getName() != null && !editTextName.getText().toString().equals(Account.getApiClient().getCurrentGateway().getName())) {

							parameters.put("name", editTextName.getText().toString());
							updateGatewayDetails = true;
						}
					}

					if (editTextLocation != null && editTextLocation.getText() != null && !editTextLocation.getText().toString().equals("")) {

						if (Account.getApiClient().getCurrentGateway().getLocation() != null && !editTextLocation.getText().toString().equals(Account.getApiClient().getCurrentGateway().getLocation())) {

							parameters.put("location", editTextLocation.getText().toString());
							updateGatewayDetails = true;
						}

					}

					if (Account.getApiClient().getCurrentGateway().getKind() != null && Account.getApiClient().getCurrentGateway().getKind().equals("gateway")) {

						if (spinnerTimeZone != null && spinnerTimeZone.getSelectedItemPosition() != -1) {
							// Both the id and the name at the selected position are sent with the
							// time zone command.
							String timezone = App.getTimeZoneIdAt(spinnerTimeZone.getSelectedItemPosition());
							String tz = App.getTimeZoneNameAt(spinnerTimeZone.getSelectedItemPosition());

							if (timezone != null && tz != null) {

								// A gateway with no stored time zone always has the selected one
								// sent.
								if (Account.getApiClient().getCurrentGateway().getTimezone() == null || (Account.getApiClient().getCurrentGateway().getTimezone() != null && !timezone.equals(Account.getApiClient().getCurrentGateway().getTimezone()))) {
									// the time zone is set with its own gateway command
									Map<String, Object> gatewayData = new HashMap<>();
									gatewayData.put("action", Constants.setTimezoneCommand);
									if (Account.getApiClient().getCurrentGateway().getGatewayId() != null) {

										gatewayData.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());
									}
									gatewayData.put("timezone", timezone);
									gatewayData.put("tz", tz);
									// Sent on its own rather than through updateGateway; the
									// receiver handles the onSetTimeZoneReceived and
									// onSetTimeZoneError actions.
									Account.getSession().sendObjectAsync(gatewayData);
								}
							}
						} else {

							Log.w("GatewayAdminFragment", "buttonSave - onClick - spinnerCountryCode null or not equal account getCountry");
						}

						if (spinnerTempUnit != null && spinnerTempUnit.getSelectedItemPosition() != -1) {

							// The spinner holds display names, so the selected name is mapped back
							// to its unit code with findKeyByValue.
							String sSelectedTempUnit = spinnerTempUnit.getSelectedItem().toString();
							String sSelectedTempUnitCode = "";

							if (App.getTemperatureUnits().containsValue(sSelectedTempUnit)) {

								sSelectedTempUnitCode = (String)App.findKeyByValue(App.getTemperatureUnits(), sSelectedTempUnit);
							}

							// Unlike the time zone, no temperature unit is sent while the stored
							// unit is null.
							if (Account.getApiClient().getCurrentGateway().getTempUnit() != null && sSelectedTempUnitCode != null && !sSelectedTempUnitCode.equals(Account.getApiClient().getCurrentGateway().getTempUnit())) {
								// Action that sets the gateways unit of temperature setting
								Map<String, Object> gatewayData = new HashMap<>();
								gatewayData.put("action", Constants.setTempUnitCommand);
								gatewayData.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());
								gatewayData.put("unit", sSelectedTempUnitCode);

								Account.getSession().sendObjectAsync(gatewayData);
							}
						} else {

							Log.w("GatewayAdminFragment", "buttonSave - onClick - spinnerCountryCode null or not equal account getCountry");
						}
					}

					// Name and location go together in one updateGateway call, after any spinner
					// commands have been sent.
					if (updateGatewayDetails && Account.getSession() != null) {

						Account.getSession().updateGateway(parameters);
					}
				}
			}
		});
	}

	@Override
	public void onStart() {

		super.onStart();

		// Each action needs its own registration, all with the same receiver.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gatewayReceiver, new IntentFilter("onUpdateGatewayReceived"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gatewayReceiver, new IntentFilter("onUpdateGatewayError"));

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gatewayReceiver, new IntentFilter("onSetTimeZoneReceived"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gatewayReceiver, new IntentFilter("onSetTimeZoneError"));

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gatewayReceiver, new IntentFilter("onSetTempUnitReceived"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gatewayReceiver, new IntentFilter("onSetTempUnitError"));

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gatewayReceiver, new IntentFilter("onGatewayInfoReceived"));

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gatewayReceiver, new IntentFilter("onGatewayTimeReceived"));
		// The local-time request below is sent only after every filter is registered, so its reply
		// cannot arrive before the receiver is listening.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gatewayReceiver, new IntentFilter(Constants.gatewayActionName));

		// request the current gateway time
		Account.getSession().sendInBackground(createLocalTimeRequest().toString());
	}

	@Override
	public void onStop() {

		// One unregister removes the receiver from every filter it was registered with in onStart.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gatewayReceiver);

		super.onStop();
	}
}
