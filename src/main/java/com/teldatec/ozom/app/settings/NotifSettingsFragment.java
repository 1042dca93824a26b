/*
 * Edits the notification preferences held by App: notifications on or off, vibration on or off,
 * and the chosen sound, picked from the paired resource arrays sound_labels and sound_values.
 * onActivityCreated() loads those arrays, sets both switches from the stored values, wires
 * listeners that send analytics events and show or hide the vibration and sound rows, and fills
 * the spinner through fillSoundSpinner(), which also plays a preview of a newly picked sound.
 * Writes to App happen in the listeners only when applyImmediately is true; otherwise the save
 * button's handler writes them all. Labels and values are paired by index, so both arrays must
 * have the same order and length.
 */
package com.teldatec.ozom.app.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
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
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.Placeholder;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.helpers.PhoneCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotifSettingsFragment extends Fragment {

	private View rootView;
	private int sectionNumber;
	/**
	 * Loaded in onActivityCreated(); the spinner listener and the save handler both use one index
	 * into both arrays.
	 */
	private String[] soundLabels;
	private String[] soundValues;
	/**
	 * Starts false and nothing in this class assigns it, so the save button is shown and the
	 * listeners change only the view and analytics.
	 */
	private boolean applyImmediately = false;
	private com.google.android.gms.analytics.Tracker tracker;
	/**
	 * Kept as fields so the notifications switch listener can show or hide these rows and
	 * separators.
	 */
	private LinearLayout vibrationsLayout;
	private LinearLayout soundsLayout;
	private View vibrationsSeparator;
	private View soundSeparator;

	public NotifSettingsFragment() {
	}

	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static NotifSettingsFragment newInstance(int sectionNumber) {
		NotifSettingsFragment fragment = new NotifSettingsFragment();
		Bundle args = new Bundle();
		args.putInt("section_number", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_settings_notification, container, false);

		// lock the drawer open (mode 2) on tablets
		final DrawerLayout mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
		if (!PhoneCheck.isPhone()) {
			mDrawerLayout.setDrawerLockMode(2, Gravity.LEFT);
		}

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null && getArguments().containsKey("section_number")) {
			sectionNumber = getArguments().getInt("section_number");
		}

		// The screen view hit is sent once per onCreate(), not on every resume.
		tracker = App.getTracker(App.TrackerType.APP_TRACKER);
		tracker.setScreenName("settings_notifications");
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Needs soundLabels and soundValues loaded first, which onActivityCreated() does before
	 * calling it. Builds a centred-text adapter over the labels, preselects the label of the
	 * stored sound and installs the listener that previews and records a new choice.
	 */
	public void fillSoundSpinner(final Spinner spinner) {
		// Arrays.asList() alone gives a fixed-size list, so the labels are copied into an
		// ArrayList before the adapter gets them.
		List<String> list = new ArrayList<String>(Arrays.asList(soundLabels));

		final ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(getActivity()
												 .getApplicationContext(),
												 R.layout.custom_simple_spinner_item,
												 list) {

					@Override
					public boolean areAllItemsEnabled() {
						return false;
					}

					@Override
					public View getDropDownView(int position,
												View convertView,
												ViewGroup parent) {

						View v = super.getDropDownView(position, convertView, parent);

						((TextView) v).setGravity(Gravity.CENTER);
						// A label whose trimmed text is "divider" is drawn as a blank gray
						// dropdown row; every other row is set to white explicitly, because
						// recycled views would otherwise keep a gray background.
						if (((TextView) v).getText().toString().
								trim().
								equals("divider")) {

							((TextView) v).setText("");
							v.setBackgroundColor(Color.GRAY);
						} else {
							v.setBackgroundColor(Color.WHITE);
						}
						return v;
					}

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View v = super.getView(position, convertView, parent);

						((TextView) v).setGravity(Gravity.CENTER);
						return v;
					}
				};

		// position stays 0 and the label stays empty unless a value matches. Example: values {"no
		// sound", "bell"} and a stored "Bell" match at index 1, so the label at index 1 is looked
		// up; with no match the spinner keeps its first item and is not recoloured.
		int position = 0;
		String wantedSoundLabel = "";
		for (int i = 0; i < soundValues.length; i++) {
			if (soundValues[i].equalsIgnoreCase(App.getSoundChosen())) {
				wantedSoundLabel = soundLabels[i];
				break;
			}
		}

		adapter.setDropDownViewResource(R.layout.custom_simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		if (!wantedSoundLabel.isEmpty()) {
			// getPosition() returns the first equal label in the adapter, which equals the array
			// index as long as no label repeats.
			position = adapter.getPosition(wantedSoundLabel);
			spinner.setSelection(position, false);
			// The spinner may have no child views yet at this point, hence the null check before
			// recolouring.
			TextView selectedChild = (TextView) spinner.getChildAt(0);
			if (selectedChild != null) {
				selectedChild.setTextColor(getResources().getColor(R.color.blue_corp));
			}
		}

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				if (view != null) {
					String soundLabel = ((TextView) view).getText().toString();
					// The adapter position indexes soundValues directly, and the label check below
					// makes sure the shown text is the label at that same index.
					String soundName = soundValues[position];
					if (soundLabel != null && !soundLabel.isEmpty() && soundLabel.equals(soundLabels[position])
							&& soundName != null && !soundName.isEmpty()) {
						// The value "no sound" (any case) turns sound off; any other value builds
						// the analytics action name
						// "google_analytics_action_settings_notifications_sound_" plus the
						// lowercased value, so each such value needs a string resource of that
						// name.
						if (soundName.equalsIgnoreCase("no sound")) {
							tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
											 .setCategory(getString(R.string.google_analytics_category_settings))
											 .setAction(getString(R.string.google_analytics_action_settings_notifications_sound_no))
											 .setLabel(getString(R.string.google_analytics_label_empty))
											 .build());

							if (applyImmediately) {
								App.setSoundAllowed(false);
							}
						} else {
							tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
											 .setCategory(getString(R.string.google_analytics_category_settings))
											 .setAction(getString(getResources().getIdentifier(("google_analytics_action_settings_notifications_sound_" + soundName.toLowerCase()),
																			 "string",
																			 Placeholder.class.getPackage().getName())))
											 .setLabel(getString(R.string.google_analytics_label_empty))
											 .build());

							if (applyImmediately) {
								App.setSoundAllowed(true);
							}
							// The preview uses the raw resource named by the lowercased value;
							// getIdentifier() returns 0 when none exists, and then nothing is
							// played.
							int soundResId = getResources().getIdentifier(soundName.toLowerCase(),
																				"raw",
																				Placeholder.class.getPackage().getName());
							if (soundResId != 0) {
								MediaPlayer mp = MediaPlayer.create(App.appContext,
																	soundResId);
								// Each preview player releases itself when playback completes.
								mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer player) {
										player.release();
									}
								});
								mp.start();
							}
						}
						if (applyImmediately) {
							App.setSoundChosen(soundName);
						}

						((TextView) view).setText(soundLabel);
						((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.blue_corp));
					} else {
						Log.d("NotifSettingsFragment", "fillSelectSoundSpinner - onItemSelected - soundName is: " + (soundName == null ? "null" : "empty"));
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both arrays must be in place before fillSoundSpinner() is called further down.
		soundLabels = getResources().getStringArray(R.array.sound_labels);
		soundValues = getResources().getStringArray(R.array.sound_values);

		vibrationsLayout = (LinearLayout) rootView.findViewById(R.id.layout_settings_allow_vibrations);
		soundsLayout = (LinearLayout) rootView.findViewById(R.id.layout_settings_allow_sounds);

		final CompoundButton notificationsSwitch = (CompoundButton) rootView.findViewById(R.id.button_settings_allow_notifications);
		final CompoundButton vibrationsSwitch = (CompoundButton) rootView.findViewById(R.id.button_settings_allow_vibrations);
		final Spinner soundSpinner = (Spinner) rootView.findViewById(R.id.spinner_settings_select_sound);
		vibrationsSeparator = rootView.findViewById(R.id.separator_settings_allow_vibrations);
		soundSeparator = rootView.findViewById(R.id.separator_settings_select_sound);

		// The switch is set before its listener is attached, so the initial state sends no
		// analytics event and writes nothing to App.
		notificationsSwitch.setChecked(App.isNotificationAllowed());
		notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				// Checking shows the vibration and sound rows with their separators; unchecking
				// sets them to GONE, which also removes their space from the layout.
				if (checked) {
					tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
									 .setCategory(getString(R.string.google_analytics_category_settings))
									 .setAction(getString(R.string.google_analytics_action_settings_notifications_on))
									 .setLabel(getString(R.string.google_analytics_label_empty))
									 .build());

					vibrationsLayout.setVisibility(View.VISIBLE);
					soundsLayout.setVisibility(View.VISIBLE);
					vibrationsSeparator.setVisibility(View.VISIBLE);
					soundSeparator.setVisibility(View.VISIBLE);
				} else {
					tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
									 .setCategory(getString(R.string.google_analytics_category_settings))
									 .setAction(getString(R.string.google_analytics_action_settings_notifications_off))
									 .setLabel(getString(R.string.google_analytics_label_empty))
									 .build());

					vibrationsLayout.setVisibility(View.GONE);
					soundsLayout.setVisibility(View.GONE);
					vibrationsSeparator.setVisibility(View.GONE);
					soundSeparator.setVisibility(View.GONE);
				}
				if (applyImmediately) {
					App.setNotificationAllowed(checked);
				}
			}
		});

		// As above, the stored state is set before the listener exists, so no event is sent for
		// it.
		vibrationsSwitch.setChecked(App.isVibrationAllowed());
		vibrationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				if (checked) {
					tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
									 .setCategory(getString(R.string.google_analytics_category_settings))
									 .setAction(getString(R.string.google_analytics_action_settings_notifications_vibration_on))
									 .setLabel(getString(R.string.google_analytics_label_empty))
									 .build());
				} else {
					tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
									 .setCategory(getString(R.string.google_analytics_category_settings))
									 .setAction(getString(R.string.google_analytics_action_settings_notifications_vibration_off))
									 .setLabel(getString(R.string.google_analytics_label_empty))
									 .build());
				}
				if (applyImmediately) {
					App.setVibrationAllowed(checked);
				}
			}
		});

		fillSoundSpinner(soundSpinner);


		// The row visibility has to be set here, because setChecked() ran before any listener
		// could react to it.
		if (App.isNotificationAllowed()) {
			vibrationsLayout.setVisibility(View.VISIBLE);
			soundsLayout.setVisibility(View.VISIBLE);
			vibrationsSeparator.setVisibility(View.VISIBLE);
			soundSeparator.setVisibility(View.VISIBLE);
		} else {
			vibrationsLayout.setVisibility(View.GONE);
			soundsLayout.setVisibility(View.GONE);
			vibrationsSeparator.setVisibility(View.GONE);
			soundSeparator.setVisibility(View.GONE);
		}

		final Button buttonSave = (Button) rootView.findViewById(R.id.button_notification_settings_save);
		// The save button is needed only when changes are not written as they are made.
		if (applyImmediately) {
			buttonSave.setVisibility(View.GONE);
		} else {
			if (buttonSave.getVisibility() == View.GONE ||
					buttonSave.getVisibility() == View.INVISIBLE) {

				buttonSave.setVisibility(View.VISIBLE);
			}

			buttonSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The notifications flag is always saved; vibration and sound are saved only
					// while notifications are on, so turning them off keeps the last stored
					// vibration and sound.
					App.setNotificationAllowed(notificationsSwitch.isChecked());
					if (notificationsSwitch.isChecked()) {
						App.setVibrationAllowed(vibrationsSwitch.isChecked());
						Log.d("NotifSettingsFragment", "buttonSave - onClick - saved allowVibration: " + vibrationsSwitch.isChecked());
						// The selected view's text is mapped back to an index by the first exact
						// label match; with no match the index stays -1 and no sound setting is
						// written.
						String newSoundLabel = ((TextView) soundSpinner.getSelectedView()).getText()
																						  .toString();
						int soundLabelIdx = -1;
						for (int i = 0; i < soundLabels.length; i++) {
							if (newSoundLabel.equals(soundLabels[i])) {
								soundLabelIdx = i;
								break;
							}
						}
						if (soundLabelIdx > -1) {
							String soundName = soundValues[soundLabelIdx];
							if (newSoundLabel != null && !newSoundLabel.isEmpty() && newSoundLabel.equals(soundLabels[soundLabelIdx])
									&& soundName != null && !soundName.isEmpty()) {
								// A matched "no sound" value stores sound as not allowed, any
								// other value as allowed, and the value itself is stored as the
								// chosen sound in both cases.
								if (soundName.equalsIgnoreCase("no sound")) {
									App.setSoundAllowed(false);
									Log.d("NotifSettingsFragment", "buttonSave - onClick - saved allowSound: false");
								} else {
									App.setSoundAllowed(true);
									Log.d("NotifSettingsFragment", "buttonSave - onClick - saved allowSound: true");
								}
								App.setSoundChosen(soundName);
								Log.d("NotifSettingsFragment", "buttonSave - onClick - saved sound: " + soundName);
							} else {
								Log.d("NotifSettingsFragment", "buttonSave - onClick - soundName is: " + (soundName == null ? "null" : "empty"));
							}
						} else {
							Log.wtf("NotifSettingsFragment", "buttonSave - onClick - soundLabel not found in soundLabels");
						}
					}

					// The saved popup is shown after every press, including when the sound could
					// not be matched.
					App.showInfoPopup(getResources().getString(R.string.info_message_settings_saved_title),
										   getResources().getString(R.string.info_message_settings_saved_message),
										   v);
				}
			});
		}
	}

	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");

		}
	};
}
