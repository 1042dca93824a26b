/*
 * Shows a dialog for one device in which the user picks a color, dims the device with a slider and
 * switches it on or off, sending each change as an asynchronous request through the account
 * session. onCreateView looks the device up by the id passed in the arguments, reads its color
 * cluster attributes into deviceAttributes, then builds the slider and switch; the picker, the
 * preset color buttons and the slider each turn user input into a request map. deviceAttributes is
 * shared state: loadColorDeviceAttributes fills it, and ColorConverter reads it both to turn a
 * picked RGB color into xy and to show the device's current xy as RGB. While resumed, a local
 * broadcast receiver refreshes the controls when this device is updated on the current gateway and
 * removes the fragment on logout; pausing dismisses the dialog.
 */
package com.teldatec.ozom.app.devicesettings;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.MainActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.helpers.PhoneCheck;
import com.teldatec.ozom.helpers.ColorConverter;
import com.teldatec.ozom.helpers.views.ColorPicker;
import com.teldatec.ozom.helpers.views.ProgressSeekBar;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Constants;
import com.teldatec.ozom.model.Device;
import com.teldatec.ozom.model.DeviceProperty;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Built as a DialogFragment so the same view can appear as a floating dialog or, on phones, in the
 * full-screen style chosen in onCreate.
 */
public class ColorPickerFragment extends DialogFragment
{
	private final String LOG_TAG = "ColorPickerFragment";

	// Color mode used when sending a picked color
	private String colorMode = Constants.sendActionCmdAction;

	private View rootView;

	/**
	 * Device shown by the dialog; stays null when no id was passed or the current gateway has no
	 * device with that id, and the view then skips the slider, switch, header name and picker
	 * listener.
	 */
	private Device currentDevice;
	/**
	 * Color data of the device keyed as "x", "y", "numberOfPrimaries" and "xPrimaryOne" through
	 * "intensityPrimarySix"; rebuilt by loadColorDeviceAttributes and read by ColorConverter when
	 * converting in either direction.
	 */
	public HashMap<String, Object> deviceAttributes;
	/**
	 * When true the cluster values are parsed with ColorConverter.parseHex, otherwise with
	 * Double.valueOf; it is initialised false and not reassigned in this class.
	 */
	private boolean useHexValues = false;

	/**
	 * View references found once in onCreateView; the receiver and the refresh methods use them
	 * later, so they must not run before the view exists.
	 */
	private LinearLayout headerLayout;
	private LinearLayout actionsContainer;
	private ColorPicker colorPicker;
	/**
	 * Id from the fragment arguments; the receiver compares each broadcast device id against it to
	 * ignore updates for other devices.
	 */
	private String deviceId;


	/**
	 * Resolved when the fragment object is constructed, so App.currentActivity must already be set
	 * at that moment or construction fails.
	 */
	final InputMethodManager inputMethodManager = (InputMethodManager) App.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);


	/**
	 * Registered in onResume for three actions and unregistered in onPause, so broadcasts are
	 * handled only while the dialog is in the foreground.
	 */
	private BroadcastReceiver deviceReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			intent.getStringExtra("message");
			// Stays empty when the extra is absent, which makes the gateway check below fail and
			// the broadcast get logged and ignored.
			String gatewayId = "";

			if (intent.hasExtra("gatewayId"))
				gatewayId = intent.getStringExtra("gatewayId");

			if (intent.getAction().equals("onDeviceReceived"))
			{
				String receivedDeviceId = "";

				if (intent.hasExtra("deviceId"))
					receivedDeviceId = intent.getStringExtra("deviceId");

				// An update counts only when it names the gateway that is current right now;
				// updates from any other gateway are ignored.
				if (!gatewayId.isEmpty() && gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId()))
				{
					if (receivedDeviceId != null && !receivedDeviceId.isEmpty())
					{
						Device device = Account.getApiClient().getCurrentGateway().findDevice(receivedDeviceId);

						if (device != null)
						{
							// The lookup above found some device on the gateway, but only the
							// device this dialog shows may replace currentDevice.
							if (!deviceId.isEmpty() && receivedDeviceId.equals(deviceId))
							{
								// The device is swapped first and its attributes reloaded before
								// the refreshes, because setColorFromAttributes reads
								// deviceAttributes and the two refresh methods read currentDevice.
								currentDevice = device;

								loadColorDeviceAttributes();

								TextView deviceTitle = (TextView) headerLayout.findViewById(R.id.color_picker_fragment_lbl_name);
								// The title is rewritten only when the name differs, so an
								// unchanged name causes no text update.
								if (!deviceTitle.getText().toString().equals(device.getName()))
									deviceTitle.setText(device.getName());

								refreshSeekBar();
								refreshSwitch();
								setColorFromAttributes();
							}
						}
						else Log.w(LOG_TAG, "BroadcastReceiver - onDeviceReceived - currentDevice is null => device not found");
					}
					else Log.w(LOG_TAG, "BroadcastReceiver - onDeviceReceived - deviceId missing in broadcast");
				}
				else { Log.i(LOG_TAG, "BroadcastReceiver - onDeviceReceived - does not belong to current gateway"); }
			}
			else if (intent.getAction().equals("onDeviceListUpdated"))
			{
				Log.w(LOG_TAG, "BroadcastReceiver - onDeviceListUpdated - TODO");
			}
			else if (intent.getAction().equals("onLogout"))
			{
				// On logout the fragment removes itself from the activity, which also closes the
				// dialog.
				ColorPickerFragment.this.getActivity().getSupportFragmentManager().beginTransaction().remove(ColorPickerFragment.this).commit();
			}
			else if (intent.getAction().equals("onBackPressed"))
			{
			}
			else
			{
				Log.w(LOG_TAG, "BroadcastReceiver - NOT IMPLEMENTED ! " + intent.getAction());
			}
		}
	};


	/**
	 * Clears and refills deviceAttributes from cluster "0300" of the control endpoint; if the
	 * device, endpoint or cluster is missing, or any of "0003", "0004" and "0010" is absent, the
	 * map is left empty and the picker has no color data. Callers ignore the boolean result.
	 */
	private boolean loadColorDeviceAttributes()
	{
		// The existing map is cleared in place rather than replaced, so values from the previous
		// device state never remain mixed with new ones.
		if (deviceAttributes != null)
			deviceAttributes.clear();
		else
			deviceAttributes = new HashMap<>();


		Object xValue = null, yValue = null, numberOfPrimaries = null;
		Object xValuePrimaryOne = null, yValuePrimaryOne = null, intensityPrimaryOne = null;
		Object xValuePrimaryTwo = null, yValuePrimaryTwo = null, intensityPrimaryTwo = null;
		Object xValuePrimaryThree = null, yValuePrimaryThree = null, intensityPrimaryThree = null;
		Object xValuePrimaryFour = null, yValuePrimaryFour = null, intensityPrimaryFour = null;
		Object xValuePrimaryFive = null, yValuePrimaryFive = null, intensityPrimaryFive = null;
		Object xValuePrimarySix = null, yValuePrimarySix = null, intensityPrimarySix = null;


		if (currentDevice != null && currentDevice.getControlEndpoint() != null)
		{
			org.json.simple.JSONObject control_cluster300 = currentDevice.getControlEndpoint().findCluster("0300");

			if (control_cluster300 != null)
			{
				if (control_cluster300.containsKey("0003"))
					xValue = control_cluster300.get("0003");

				if (control_cluster300.containsKey("0004"))
					yValue = control_cluster300.get("0004");

				if (control_cluster300.containsKey("0010"))
					numberOfPrimaries = control_cluster300.get("0010");


				// All three base values must be present; x and y alone without a primaries count
				// store nothing at all.
				if (xValue != null && yValue != null && numberOfPrimaries != null)
				{
					if (useHexValues)
					{
						Log.i(LOG_TAG, "initColorDeviceMembers - x: " + ColorConverter.parseHex(xValue.toString()));
						Log.i(LOG_TAG, "initColorDeviceMembers - y: " + ColorConverter.parseHex(yValue.toString()));

						deviceAttributes.put("x", ColorConverter.parseHex(xValue.toString()));
						deviceAttributes.put("y", ColorConverter.parseHex(yValue.toString()));
					}
					else
					{
						Log.i(LOG_TAG, "initColorDeviceMembers - x: " + Double.valueOf(xValue.toString()));
						Log.i(LOG_TAG, "initColorDeviceMembers - y: " + Double.valueOf(yValue.toString()));

						deviceAttributes.put("x", Double.valueOf(xValue.toString()));
						deviceAttributes.put("y", Double.valueOf(yValue.toString()));
					}

					deviceAttributes.put("numberOfPrimaries", numberOfPrimaries);

					// The count is stored as received but parsed here as an integer; a value that
					// is not a decimal integer string makes Integer.valueOf throw
					// NumberFormatException.
					int number = Integer.valueOf(numberOfPrimaries.toString());

					// Each block below reads one primary and lowers the count by one, so a count
					// of 2 reads primary one ("0011" to "0013") and primary two ("0015" to
					// "0017"), reaches zero, and skips primaries three to six; a count of 6 or
					// more reads all six, and zero or less reads none.
					if (number > 0)
					{
						if (control_cluster300.containsKey("0011"))
						{
							xValuePrimaryOne = control_cluster300.get("0011");


							// Each primary value is stored only when its own key is present, so a
							// device can report a primary's x without its y or intensity.
							if (useHexValues)
								deviceAttributes.put("xPrimaryOne", ColorConverter.parseHex(xValuePrimaryOne.toString()));
							else
								deviceAttributes.put("xPrimaryOne", Double.valueOf(xValuePrimaryOne.toString()));
						}

						if (control_cluster300.containsKey("0012"))
						{
							yValuePrimaryOne = control_cluster300.get("0012");

							if (useHexValues)
								deviceAttributes.put("yPrimaryOne", ColorConverter.parseHex(yValuePrimaryOne.toString()));
							else
								deviceAttributes.put("yPrimaryOne", Double.valueOf(yValuePrimaryOne.toString()));
						}

						if (control_cluster300.containsKey("0013"))
						{
							intensityPrimaryOne = control_cluster300.get("0013");

							if (useHexValues)
								deviceAttributes.put("intensityPrimaryOne", ColorConverter.parseHex(intensityPrimaryOne.toString()));
							else
								deviceAttributes.put("intensityPrimaryOne", Double.valueOf(intensityPrimaryOne.toString()));
						}

						number--;
					}

					if (number > 0)
					{
						if (control_cluster300.containsKey("0015"))
						{
							xValuePrimaryTwo = control_cluster300.get("0015");

							if (useHexValues)
								deviceAttributes.put("xPrimaryTwo", ColorConverter.parseHex(xValuePrimaryTwo.toString()));
							else
								deviceAttributes.put("xPrimaryTwo", Double.valueOf(xValuePrimaryTwo.toString()));
						}

						if (control_cluster300.containsKey("0016"))
						{
							yValuePrimaryTwo = control_cluster300.get("0016");

							if (useHexValues)
								deviceAttributes.put("yPrimaryTwo", ColorConverter.parseHex(yValuePrimaryTwo.toString()));
							else
								deviceAttributes.put("yPrimaryTwo", Double.valueOf(yValuePrimaryTwo.toString()));
						}

						if (control_cluster300.containsKey("0017"))
						{
							intensityPrimaryTwo = control_cluster300.get("0017");

							if (useHexValues)
								deviceAttributes.put("intensityPrimaryTwo", ColorConverter.parseHex(intensityPrimaryTwo.toString()));
							else
								deviceAttributes.put("intensityPrimaryTwo", Double.valueOf(intensityPrimaryTwo.toString()));
						}

						number--;
					}

					if (number > 0)
					{
						if (control_cluster300.containsKey("0019"))
						{
							xValuePrimaryThree = control_cluster300.get("0019");

							if (useHexValues)
								deviceAttributes.put("xPrimaryThree", ColorConverter.parseHex(xValuePrimaryThree.toString()));
							else
								deviceAttributes.put("xPrimaryThree", Double.valueOf(xValuePrimaryThree.toString()));
						}

						if (control_cluster300.containsKey("001A"))
						{
							yValuePrimaryThree = control_cluster300.get("001A");

							if (useHexValues)
								deviceAttributes.put("yPrimaryThree", ColorConverter.parseHex(yValuePrimaryThree.toString()));
							else
								deviceAttributes.put("yPrimaryThree", Double.valueOf(yValuePrimaryThree.toString()));
						}

						if (control_cluster300.containsKey("001B") && control_cluster300.containsKey("001A"))
						{
							intensityPrimaryThree = control_cluster300.get("001B");

							if (useHexValues)
								deviceAttributes.put("intensityPrimaryThree", ColorConverter.parseHex(intensityPrimaryThree.toString()));
							else
								deviceAttributes.put("intensityPrimaryThree", Double.valueOf(intensityPrimaryThree.toString()));
						}

						number--;
					}

					if (number > 0)
					{
						if (control_cluster300.containsKey("0020"))
						{
							xValuePrimaryFour = control_cluster300.get("0020");

							if (useHexValues)
								deviceAttributes.put("xPrimaryFour", ColorConverter.parseHex(xValuePrimaryFour.toString()));
							else
								deviceAttributes.put("xPrimaryFour", Double.valueOf(xValuePrimaryFour.toString()));
						}

						if (control_cluster300.containsKey("0021"))
						{
							yValuePrimaryFour = control_cluster300.get("0021");

							if (useHexValues)
								deviceAttributes.put("yPrimaryFour", ColorConverter.parseHex(yValuePrimaryFour.toString()));
							else
								deviceAttributes.put("yPrimaryFour", Double.valueOf(yValuePrimaryFour.toString()));
						}

						if (control_cluster300.containsKey("0022"))
						{
							intensityPrimaryFour = control_cluster300.get("0022");

							if (useHexValues)
								deviceAttributes.put("intensityPrimaryFour", ColorConverter.parseHex(intensityPrimaryFour.toString()));
							else
								deviceAttributes.put("intensityPrimaryFour", Double.valueOf(intensityPrimaryFour.toString()));
						}

						number--;
					}

					if (number > 0)
					{
						if (control_cluster300.containsKey("0024"))
						{
							xValuePrimaryFive = control_cluster300.get("0024");

							if (useHexValues)
								deviceAttributes.put("xPrimaryFive", ColorConverter.parseHex(xValuePrimaryFive.toString()));
							else
								deviceAttributes.put("xPrimaryFive", Double.valueOf(xValuePrimaryFive.toString()));
						}

						if (control_cluster300.containsKey("0025"))
						{
							yValuePrimaryFive = control_cluster300.get("0025");

							if (useHexValues)
								deviceAttributes.put("yPrimaryFive", ColorConverter.parseHex(yValuePrimaryFive.toString()));
							else
								deviceAttributes.put("yPrimaryFive", Double.valueOf(yValuePrimaryFive.toString()));
						}

						if (control_cluster300.containsKey("0026"))
						{
							intensityPrimaryFive = control_cluster300.get("0026");

							if (useHexValues)
								deviceAttributes.put("intensityPrimaryFive", ColorConverter.parseHex(intensityPrimaryFive.toString()));
							else
								deviceAttributes.put("intensityPrimaryFive", Double.valueOf(intensityPrimaryFive.toString()));
						}

						number--;
					}

					if (number > 0)
					{
						if (control_cluster300.containsKey("0028"))
						{
							xValuePrimarySix = control_cluster300.get("0028");

							if (useHexValues)
								deviceAttributes.put("xPrimarySix", ColorConverter.parseHex(xValuePrimarySix.toString()));
							else
								deviceAttributes.put("xPrimarySix", Double.valueOf(xValuePrimarySix.toString()));
						}

						if (control_cluster300.containsKey("0029"))
						{
							yValuePrimarySix = control_cluster300.get("0029");

							if (useHexValues)
								deviceAttributes.put("yPrimarySix", ColorConverter.parseHex(yValuePrimarySix.toString()));
							else
								deviceAttributes.put("yPrimarySix", Double.valueOf(yValuePrimarySix.toString()));
						}

						if (control_cluster300.containsKey("002A"))
						{
							intensityPrimarySix = control_cluster300.get("002A");

							if (useHexValues)
								deviceAttributes.put("intensityPrimarySix", ColorConverter.parseHex(intensityPrimarySix.toString()));
							else
								deviceAttributes.put("intensityPrimarySix", Double.valueOf(intensityPrimarySix.toString()));
						}

						number--;
					}
				}
			}
		}

		return false;
	}


	private void initActionViews()
	{
		if (actionsContainer.findViewById(R.id.color_picker_seekbar) == null)
		{
			// Built once and captured by the slider listener; each release overwrites only
			// "level", so the other fields keep the values read when the slider was created.
			final HashMap<String, Object> request = new HashMap<>();
			request.put("action", Constants.dimDeviceCommand);
			request.put("deviceId", currentDevice.getId());
			request.put("endpoint", currentDevice.getControlEndpoint().endpoint);
			request.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());

			// Seekbar
			ProgressSeekBar debugSeekbar = new ProgressSeekBar(App.appContext);
			debugSeekbar.setId(R.id.color_picker_seekbar);
			// The range 0 to 100 matches the level bounds that refreshSeekBar accepts from the
			// device.
			debugSeekbar.setMax(100);


			LinearLayout.LayoutParams seekbarParams = new LinearLayout.LayoutParams((int) App.appContext.getResources().getDimension(R.dimen.width_seekbar_dim_device), LinearLayout.LayoutParams.WRAP_CONTENT);
			debugSeekbar.setPadding(
					App.appContext.getResources().getDimensionPixelSize(R.dimen.width_seekbar_circle_approximate),
					App.appContext.getResources().getDimensionPixelSize(R.dimen.width_seekbar_circle_approximate),
					App.appContext.getResources().getDimensionPixelSize(R.dimen.width_seekbar_circle_approximate),
					App.appContext.getResources().getDimensionPixelSize(R.dimen.width_seekbar_circle_approximate));
			debugSeekbar.setLayoutParams(seekbarParams);



			debugSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{

				}

				// Only releasing the slider sends a level; dragging and programmatic setProgress
				// calls send nothing, so refreshes from device updates do not echo back as
				// commands.
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_dashboard_bulb_slide, R.string.google_analytics_category_dashboard);

					int newProgress = seekBar.getProgress();
					request.put("level", newProgress);

					Account.getSession().sendObjectAsync(request);

				}
			});


			final boolean cached = currentDevice.isCached();
			// Controls of a cached device are shown but disabled, so no command can be sent for
			// it; the refresh methods reapply this after each update.
			debugSeekbar.setEnabled(!cached);


			// If the container already holds only the switch, the slider goes in front of it so
			// the slider always sits above the switch.
			if (actionsContainer.getChildCount() == 1 && actionsContainer.getChildAt(0) instanceof CompoundButton)
				((LinearLayout) actionsContainer).addView(debugSeekbar, 0);
			else
				actionsContainer.addView(debugSeekbar);
			// Sets the initial slider position from the device's current level.
			refreshSeekBar();
		}


		if (actionsContainer.findViewById(R.id.color_picker_switch) == null)
		{
			// (On) and (Off) switch buttons
			HashMap<String, String> clusterMap = currentDevice.getControlEndpoint().values.get("0006");
			// Cluster "0006" has two maps: actions maps each command id to the attribute it
			// affects, and values holds the attribute's current value.
			HashMap<String, String> valueAttributes = currentDevice.getControlEndpoint().actions.get("0006");

			String currentValueProperty = "";


			// The switch is built only when the actions map exists and has at most three entries;
			// otherwise no switch is added.
			if (valueAttributes != null && valueAttributes.size() <= 3)
			{
				// The first key in the map's iteration order becomes the on command and the second
				// the off command; with only one key the off id stays empty, and with none both
				// do.
				Iterator<String> valueAttributeIter = valueAttributes.keySet().iterator();
				String onButton_cmdId = "";

				if (valueAttributeIter.hasNext())
					onButton_cmdId = valueAttributeIter.next().toString();

				String offButton_cmdId = "";

				if (valueAttributeIter.hasNext())
					offButton_cmdId = valueAttributeIter.next().toString();


				// On_Off Toggle Button
				String valueAttribute = valueAttributes.get(onButton_cmdId);

				// The current state is read from the attribute mapped to the on command; if that
				// attribute has no value the property stays empty and the switch starts unchecked.
				if (clusterMap != null && clusterMap.containsKey(valueAttribute))
				{
					currentValueProperty = String.valueOf(clusterMap.get(valueAttribute));

					if (currentValueProperty != null && !currentValueProperty.isEmpty())
					{
						// Values "00" and "01" become "false" and "true" for Boolean.valueOf
						// below; any other text, including "null" from a missing value, leaves the
						// switch unchecked.
						if ("0006".equals("0006") && currentValueProperty.equals("00"))
							currentValueProperty = "false";
						else if ("0006".equals("0006") && currentValueProperty.equals("01"))
							currentValueProperty = "true";
					}


					if (currentValueProperty == null)
						currentValueProperty = "";
				}


				// Shared by every toggle; each change writes the matching command id into "action"
				// before sending.
				final HashMap<String, Object> request = new HashMap<>();
				request.put("deviceId", currentDevice.getId());
				request.put("endpoint", currentDevice.getControlEndpoint().endpoint);
				request.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());

				final String finalOn_cmdId = onButton_cmdId;
				final String finalOff_cmdId = offButton_cmdId;

				final CompoundButton toggleButton = new SwitchCompat(new ContextThemeWrapper(App.appContext, R.style.AppTheme));
				toggleButton.setId(R.id.color_picker_switch);
				((SwitchCompat) toggleButton).setShowText(false);
				toggleButton.setChecked(Boolean.valueOf(currentValueProperty));

				// Called after the checked state is set and before the listener is attached, so
				// the initial setChecked cannot trigger a command.
				currentDevice.getControlEndpoint().buildValues();

				toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						// Checking sends the on command id and unchecking the off command id, each
						// with a tracking event first.
						if (isChecked)
						{
							((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_dashboard_bulb_on, R.string.google_analytics_category_dashboard);

							request.put("action", finalOn_cmdId);
							Log.d(LOG_TAG, "toggleButton - onCheckedChanged - toggleButton SET TO TRUE");

							Account.getSession().sendObjectAsync(request);
						}
						else
						{
							((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_dashboard_bulb_off, R.string.google_analytics_category_dashboard);

							request.put("action", finalOff_cmdId);
							Log.d(LOG_TAG, "toggleButton - onCheckedChanged - toggleButton SET TO FALSE");

							Account.getSession().sendObjectAsync(request);
						}
					}
				});

				final boolean cached = currentDevice.isCached();
				toggleButton.setEnabled(!cached);


				// Appended last, so the switch sits after the slider added above.
				actionsContainer.addView(toggleButton);
			}
		}
	}


	/**
	 * Moves the slider to the device's current dim level, read from the attribute mapped to
	 * Constants.dimDeviceCommand in the actions map of cluster "0008", then re-enables or disables
	 * it by the cached flag.
	 */
	private void refreshSeekBar()
	{
		if (actionsContainer.findViewById(R.id.color_picker_seekbar) != null)
		{
			final ProgressSeekBar debugSeekbar = (ProgressSeekBar) actionsContainer.findViewById(R.id.color_picker_seekbar);
			HashMap<String, String> clusterMap = currentDevice.getControlEndpoint().values.get("0008");
			HashMap<String, String> valueAttributes = currentDevice.getControlEndpoint().actions.get("0008");

			String currentValueProperty = "";


			// A missing actions map gives a null attribute key, which HashMap.containsKey accepts,
			// so the slider simply keeps its position.
			String levelAttr = valueAttributes != null ? valueAttributes.get(Constants.dimDeviceCommand) : null;

			if (clusterMap != null && clusterMap.containsKey(levelAttr))
			{
				currentValueProperty = String.valueOf(clusterMap.get(levelAttr));
			}


			// Setting received value to property
			if (!currentValueProperty.isEmpty() && !currentValueProperty.equals("null"))
			{
				int newProgress = 0;

				try
				{
					newProgress = Integer.parseInt(currentValueProperty);

					// Out-of-range levels are ignored: "75" moves the slider to 75, "120" leaves
					// it where it is, and "abc" fails parsing and is caught below.
					if (newProgress >= 0 && newProgress <= 100)
					{
						// Setting progress does not fire onStopTrackingTouch, so this update sends
						// nothing back to the device.
						if (newProgress != debugSeekbar.getProgress())
							debugSeekbar.setProgress(newProgress);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			final boolean cached = currentDevice.isCached();
			debugSeekbar.setEnabled(!cached);
		}
	}


	/**
	 * Rechecks the existing switch against the device's current on/off value, using the same
	 * command and attribute lookup as initActionViews, and replaces its listener with one that
	 * captures the new command ids.
	 */
	private void refreshSwitch()
	{
		if (actionsContainer.findViewById(R.id.color_picker_switch) != null)
		{
			HashMap<String, String> clusterMap = currentDevice.getControlEndpoint().values.get("0006");
			HashMap<String, String> valueAttributes = currentDevice.getControlEndpoint().actions.get("0006");

			String currentValueProperty = "";


			// As in initActionViews, more than three actions leaves the switch untouched,
			// including its enabled state.
			if (valueAttributes != null && valueAttributes.size() <= 3)
			{
				Iterator<String> valueAttributeIter = valueAttributes.keySet().iterator();
				String onButton_cmdId = "";

				if (valueAttributeIter.hasNext())
					onButton_cmdId = valueAttributeIter.next().toString();

				String offButton_cmdId = "";

				if (valueAttributeIter.hasNext())
					offButton_cmdId = valueAttributeIter.next().toString();


				// On_Off Toggle Button
				String valueAttribute = valueAttributes.get(onButton_cmdId);

				if (clusterMap != null && clusterMap.containsKey(valueAttribute))
				{
					currentValueProperty = String.valueOf(clusterMap.get(valueAttribute));

					if (currentValueProperty != null && !currentValueProperty.isEmpty())
					{
						if ("0006".equals("0006") && currentValueProperty.equals("00"))
							currentValueProperty = "false";
						else if ("0006".equals("0006") && currentValueProperty.equals("01"))
							currentValueProperty = "true";
					}


					if (currentValueProperty == null)
						currentValueProperty = "";
				}


				final HashMap<String, Object> request = new HashMap<>();
				request.put("deviceId", currentDevice.getId());
				request.put("endpoint", currentDevice.getControlEndpoint().endpoint);
				request.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());

				Log.d(LOG_TAG, "refreshLinearLayoutSwitch - 0006 - currentValueProperty: " + valueAttribute);
				final String finalOn_cmdId = onButton_cmdId;
				final String finalOff_cmdId = offButton_cmdId;


				final CompoundButton toggleButton = (CompoundButton) actionsContainer.findViewById(R.id.color_picker_switch);

				// The listener is removed before setChecked, because otherwise a state change
				// caused by a device update would fire onCheckedChanged and send an on or off
				// command back to the device.
				toggleButton.setOnCheckedChangeListener(null);
				toggleButton.setChecked(Boolean.valueOf(currentValueProperty));
				currentDevice.getControlEndpoint().buildValues();

				toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
																{
																	@Override
																	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
																	{
																		if (isChecked)
																		{
																			((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_dashboard_bulb_on, R.string.google_analytics_category_dashboard);

																			request.put("action", finalOn_cmdId);
																			Log.d(LOG_TAG, "toggleButton - onCheckedChanged - toggleButton SET TO TRUE");

																			Account.getSession().sendObjectAsync(request);
																		}
																		else
																		{
																			((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_dashboard_bulb_off, R.string.google_analytics_category_dashboard);

																			request.put("action", finalOff_cmdId);
																			Log.d(LOG_TAG, "toggleButton - onCheckedChanged - toggleButton SET TO FALSE");

																			Account.getSession().sendObjectAsync(request);
																		}
																	}
																}
				);

				final boolean cached = currentDevice.isCached();
				toggleButton.setEnabled(!cached);
			}
		}
	}


	/**
	 * Called when the finger leaves the color wheel; sends whatever color the picker currently
	 * holds.
	 */
	private void applyPickedColor()
	{
		sendColor(colorPicker.getColor());
	}


	/**
	 * Shows the device's stored xy color on the wheel by converting deviceAttributes to RGB; the
	 * floats are rounded, so 254.6 becomes 255.
	 */
	private void setColorFromAttributes()
	{
		List<Float> rgb = ColorConverter.xyToRgbFromMap(deviceAttributes);

		// Anything other than three components, including an empty result after the attributes
		// failed to load, leaves the wheel as it was and is logged.
		if (rgb != null && rgb.size() == 3)
		{
			float r = rgb.get(0);
			float g = rgb.get(1);
			float b = rgb.get(2);

			colorPicker.setRgb(Math.round(r), Math.round(g), Math.round(b));
		}
		else Log.w(LOG_TAG, "setColorFromColorDeviceAttributes - ColorHelper.getXYtoRGB returned sth. wrong");
	}


	private void closeDialog()
	{
		dismiss();
	}


	/**
	 * Converts the picked ARGB color to xy using the device's primaries in deviceAttributes, then
	 * sends it in the format chosen by colorMode; colorMode starts as
	 * Constants.sendActionCmdAction and is not reassigned in this class.
	 */
	private void sendColor(int pickedColor)
	{
		if (currentDevice != null && !currentDevice.getId().isEmpty() && currentDevice.getControlEndpoint() != null)
		{
			if (colorMode.equals(Constants.sendActionCmdAction))
			{
				List<Double> xyAsList = ColorConverter.rgbToXy(Color.red(pickedColor), Color.green(pickedColor), Color.blue(pickedColor), deviceAttributes);


				// Both coordinates must be present; otherwise nothing is sent and a warning is
				// logged.
				if (xyAsList != null && xyAsList.get(0) != null && xyAsList.get(1) != null)
				{
					HashMap<String, Object> request = new HashMap<>();
					request.put("action", Constants.sendActionCmdAction);
					request.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());
					request.put("deviceId", currentDevice.getId());
					request.put("endpoint", currentDevice.getControlEndpoint().endpoint);
					// Sends command "07" of cluster "0300" as a raw action whose value joins x, y
					// and a trailing "0001".
					request.put("cmdId", "07");
					request.put("clusterId", "0300");

					// Each coordinate is rounded and written by toHex4; with String.format("%04X",
					// 1) the last field is always "0001".
					request.put("value", ColorConverter.toHex4((long) Math.round(xyAsList.get(0))) + "," + ColorConverter.toHex4((long) Math.round(xyAsList.get(1))) + "," + String.format("%04X", 1));

					Account.getSession().sendObjectAsync(request);
				}
				else Log.w(LOG_TAG, "onClick - color XY - xyAsList is null OR xyAsList.get(0) OR xyAsList.get(1)");
			}
			else if (colorMode.equals(Constants.move2colorAction))
			{
				// MOVE2COLOR
				List<Double> xyAsList = ColorConverter.rgbToXy(Color.red(pickedColor), Color.green(pickedColor), Color.blue(pickedColor), deviceAttributes);

				if (xyAsList != null && xyAsList.get(0) != null && xyAsList.get(1) != null)
				{
					HashMap<String, Object> request = new HashMap();
					request.put("action", Constants.move2colorAction);
					request.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());
					request.put("deviceId", currentDevice.getId());
					request.put("endpoint", currentDevice.getControlEndpoint().endpoint);
					// Coordinates go as four-digit uppercase hex, so a rounded x of 1000 becomes
					// "03E8", and the transition time as the two-digit "01".
					request.put("colorX", String.format("%04X", Math.round(xyAsList.get(0))));
					request.put("colorY", String.format("%04X", Math.round(xyAsList.get(1))));
					request.put("transitionTime", String.format("%02X", 1));

					Account.getSession().sendObjectAsync(request);
				}
				else Log.w(LOG_TAG, "onClick - color XY - xyAsList is null OR xyAsList.get(0) OR xyAsList.get(1)");
			}
			else if (colorMode.equals(Constants.move2hueSaturationAction))
			{
			}
		}
		else Log.w(LOG_TAG, "onClick - color XY - device is null or endpoint null");
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The device id arrives through the fragment arguments under "deviceId"; without it no
		// device is loaded and the dialog shows without device controls.
		if (getArguments() != null && getArguments().containsKey("deviceId"))
			deviceId = (String) getArguments().get("deviceId");


		if (deviceId != null && !deviceId.isEmpty() && Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null)
		{
			final Device device = Account.getApiClient().getCurrentGateway().findDevice(deviceId);
			if (device != null)
			{
				currentDevice = device;
				// Attributes are loaded before the views are built, so the first color sent
				// already has the device's primaries available.
				loadColorDeviceAttributes();
			}
			else Log.wtf(LOG_TAG, "onCreateView - device is null");
		}
		else // device determination failed
		{
			Log.wtf(LOG_TAG, "onCreateView - device determination failed");
		}


		rootView = inflater.inflate(R.layout.fragment_color_picker, container, false);

		headerLayout = (LinearLayout) rootView.findViewById(R.id.color_picker_fragment_header);
		actionsContainer = (LinearLayout) rootView.findViewById(R.id.color_picker_fragment_actions_container);
		colorPicker = (ColorPicker) rootView.findViewById(R.id.colorPicker);

		LinearLayout buttonsContainer = (LinearLayout) rootView.findViewById(R.id.color_picker_fragment_buttons_container);


		// ---- Initialise views --------


		if (currentDevice != null)
			initActionViews();


		// One listener is shared by all preset buttons; the color sent is read from each button's
		// background.
		View.OnClickListener colorButtonClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int color = ((ColorDrawable) v.getBackground()).getColor();
				sendColor(color);
			}
		};


		int childCount = buttonsContainer.getChildCount();

		// Every child of the buttons container must be a Button whose background is a
		// ColorDrawable, or the cast here or in the click listener throws.
		for (int i = 0; i < childCount; i++)
		{
			Button colorButton = (Button) buttonsContainer.getChildAt(i);
			colorButton.setOnClickListener(colorButtonClick);
		}


		// getDialog() is non-null only when the fragment is shown as a dialog, which this code
		// relies on.
		final Dialog dialog = getDialog();
		// The title feature must be requested before the dialog's content is set, which the
		// DialogFragment does after onCreateView returns.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);


		Window window = dialog.getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// The window is stretched to the full screen and given the rounded background drawable.
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		window.setBackgroundDrawableResource(R.drawable.rounded_dialog);


		View.OnClickListener backButtonClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeDialog();
			}
		};


		Button backButton = (Button) rootView.findViewById(R.id.color_picker_fragment_back_button);
		backButton.setOnClickListener(backButtonClick);


		final ImageButton deviceOptionsButton = (ImageButton) rootView.findViewById(R.id.color_picker_fragment_kebab_menu);
		if (currentDevice != null)
		{
			DeviceProperty deviceProperty = currentDevice.getDeviceProperty();
			// The root background takes the color resource of the device's property type, so each
			// kind of device gets its own dialog color.
			rootView.setBackgroundColor(App.appContext.getResources().getColor(deviceProperty.getColorResource()));
			((TextView) headerLayout.findViewById(R.id.color_picker_fragment_lbl_name)).setText(currentDevice.getName());


			colorPicker.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Only ACTION_UP sends, so dragging across the wheel sends one color when the
					// finger lifts rather than one per move.
					switch (event.getAction())
					{
						case MotionEvent.ACTION_UP:
							applyPickedColor();
							break;
					}
					// Returning false leaves the event unconsumed, so the picker still receives
					// the touch and updates its own selection.
					return false;
				}
			});

		}
		else deviceOptionsButton.setVisibility(View.INVISIBLE);


		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// On phones the dialog uses a non-floating style without a title; other devices keep the
		// default dialog style.
		if (PhoneCheck.isPhone())
			setStyle(STYLE_NO_TITLE, R.style.CustomDialogNotFloating); // dialog style without title
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Overrides back so it goes through closeDialog, which dismisses the fragment as well as
		// its dialog.
		return new Dialog(getActivity(), getTheme())
		{
			@Override
			public void onBackPressed()
			{
				closeDialog();
			}
		};
	}


	@Override
	public void onActivityCreated(Bundle bundle)
	{
		super.onActivityCreated(bundle);
	}


	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The same receiver is registered once per action; a single unregisterReceiver in onPause
		// removes all three registrations.
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onDeviceReceived"));
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onLogout"));
		// Back presses arriving as a broadcast are received but the handler does nothing with
		// them.
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onBackPressed"));

		Log.i(LOG_TAG, "onResume");
	}


	@Override
	public void onPause()
	{
		// Pausing dismisses the dialog, so it does not come back when the activity resumes; the
		// receiver is unregistered after super.onPause.
		closeDialog();
		super.onPause();
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deviceReceiver);
	}

}
