/*
 * Binds a list of Alert objects to grid cells. Each cell is an inflated grid_alert layout that
 * keeps an AlertViewHolder in its tag. getView sets the header colour and icon from the alert's
 * status, builds the description from the device name and the warning text, and wires the header,
 * the action bar and three buttons to click handlers. Those handlers record a tracking event
 * through the MainActivity hosting the AlertsFragment found in the constructor, retire the alert
 * through retireAlert, and then call back into that fragment or send a request through the account
 * session. The list given to the constructor is the one read and cleared here, held by reference.
 */
package com.teldatec.ozom.helpers.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.AlertsFragment;
import com.teldatec.ozom.app.MainActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Alert;
import com.teldatec.ozom.model.Constants;
import com.teldatec.ozom.model.Device;
import com.teldatec.ozom.model.DeviceProperty;

import org.json.simple.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Extends the raw ArrayAdapter but overrides the count, item, id and view lookups so they all read
 * alertList directly.
 */
public class AlertGridAdapter extends ArrayAdapter {

    /**
     * Each adapter instance keeps its own list, set by the constructor.
     */
    private ArrayList<Alert> alertList;
    /**
     * Used for inflating cells, reading strings and colours, and creating the empty placeholder
     * views returned on error paths.
     */
    private Context context;
    /**
     * Stays null when no fragment carries the tag "AlertsFragment" at construction time; every
     * click handler goes through it to reach the activity or the fragment callbacks.
     */
    private AlertsFragment alertsFragment;
    /**
     * Our constructor.
     *
     * @param context  the context used for resources and views
     * @param resource the layout resource passed to the ArrayAdapter
     * @param objects  the alerts to display
     */
    public AlertGridAdapter(Context context, int resource, ArrayList<Alert> objects) {
        // The superclass and this class keep the same list reference, so both work on one list.
        super(context, resource, objects);
        this.context = context;
        this.alertList = objects;


        // Assumes App.currentActivity is a MainActivity, otherwise the cast throws
        // ClassCastException; the fragment is looked up by tag rather than passed in.
        FragmentManager fm = ((MainActivity)App.currentActivity).getSupportFragmentManager();
        if (fm.findFragmentByTag("AlertsFragment") != null) this.alertsFragment = (AlertsFragment) fm.findFragmentByTag("AlertsFragment");

    }

    /**
     * Checks the position against the size, so an out-of-range position logs and returns null
     * instead of throwing: with 3 alerts, positions 0 to 2 return alerts and position 3 returns
     * null.
     */
    public Alert getAlert(int position) {
        Alert alert = null;
        if ((alertList != null) && (alertList.size() > position)) {
            alert = alertList.get(position);

        } else {
            Log.d("AlertGridAdapter","getItem - size < position - position: " + position + (alertList != null ? "; alertListsize: " + alertList.size() : ""));
        }
        return alert;
    }

    /**
     * Only an alert whose state is the empty string is retired, by sending a retire action
     * asynchronously through the session with the current gateway id and a one-element JSON array
     * of alert ids. Constants.retiredState and any other state only log. state must be non-null,
     * because equals is called on it.
     */
    public void retireAlert(String state, String alertId) {
        if (state.equals("")) {
            HashMap<String, Object> map = new HashMap<>();
            JSONArray alertsList = new JSONArray();
            alertsList.add(alertId);
            map.put("action", Constants.retireAlertsAction);
            map.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());
            map.put("alertIds", alertsList);
            Account.getSession().sendObjectAsync(map);
        } else {
            if (state.equals(Constants.retiredState)) {
                // alert already retired
                Log.d("AlertGridAdapter", "retireAlert - already retired");
            } else {
                // state not supported
                Log.d("AlertGridAdapter", "retireAlert - state unsupported: " + state);
            }
        }
    }

    /**
     * Overrides ArrayAdapter.clear so that only the list is emptied, under a lock on the list
     * object itself. The superclass is not called and observers are not notified here, so the grid
     * redraws only when something else refreshes it.
     */
    @Override
    public void clear() {
        // The comparison is by list contents, and a match is only logged; it does not change what
        // the method does next.
        if (this.alertList.equals(Account.getApiClient().getCurrentGateway().getAlerts())) {
            Log.d("AlertGridAdapter", "this.alertList - equals - App.account.getDeviceManager().getCurrentGateway().getAlertList()");
        }
        // The lock only excludes other code that synchronises on this same list object.
        synchronized (this.alertList) {
            this.alertList.clear();
        }
        Log.d("AlertGridAdapter", "this.alertList - clear - cleared");
    }
    /**
     * Returns the size of our data set.
     */
    @Override
    public int getCount() {
        // A null list counts as zero items, so the grid shows nothing instead of failing.
        int result = 0;

        if (alertList != null) {
            result = alertList.size();
        } else {
            Log.d("AlertGridAdapter", "getCount - this.alertList - null");
        }
        return result;

    }

    /**
     * Returns the data item at a specified position.
     */
    @Override
    public Object getItem(int position) {
        // Delegates to getAlert, so an out-of-range position yields null rather than an exception.
        return getAlert(position);
    }

    /**
     * Returns the view ID of our data at a specified position.
     */
    @Override
    public long getItemId(int position) {
        // The id is just the position, or -1 with no list, so ids shift whenever alerts are
        // inserted or removed.
        long result = -1;
        if (alertList != null) {
            result = position;
        }
        return result;
    }

    /**
     * This is the heart of our class.
     *
     * Here we handle setting up the how our GridView is to look.
     */
    @Override
    public View getView(int position, View grid, ViewGroup parent) {
        // Each failed precondition (null or empty list, position past the end, null alert, missing
        // API client or gateway) returns a fresh empty RelativeLayout, so the grid never receives
        // null. Otherwise the recycled cell is reused when one is given. All bindings below are
        // applied again on every call, because a recycled cell still carries the state of the
        // alert it showed before.
        View result = null;

        if (this.alertList == null) {
            Log.w("AlertGridAdapter","getView - Problem - alertList is null");
            result = new RelativeLayout(this.context);
        } else if (this.alertList.size() <= 0) {
            Log.w("AlertGridAdapter","getView - Problem - alertList size" + String.valueOf(this.alertList.size()));
            result = new RelativeLayout(this.context);
        } else if (this.alertList.size() <= position) {
            Log.w("AlertGridAdapter","getView - Problem - alertList size <= position");
            result = new RelativeLayout(this.context);
        } else {

            final Alert alert = this.alertList.get(position);

            if (alert == null) {
                Log.w("AlertGridAdapter", "getView - Problem - alert is null - ? deleted");
                result = new RelativeLayout(this.context);
            } else if (Account.getApiClient() == null || Account.getApiClient().getCurrentGateway() == null) {
                Log.wtf("AlertGridAdapter", "getView - Problem - devicemanager or currentgateway is null");
                result = new RelativeLayout(this.context);
            } else {

                // When the alert's device id is not found on the current gateway, a placeholder
                // Device is made, with the store's property for Constants.anotherSmartDeviceType.
                // Its name is whatever a new Device holds.
                Device device = Account.getApiClient().getCurrentGateway().findDevice(alert.getDeviceId());
                if (device == null) { // unknown device: fall back to a default device property
                    device = new Device();
                    device.setDeviceProperty(Account.getApiClient().getDeviceStore().deviceProperties.get(Constants.anotherSmartDeviceType));
                }
                final DeviceProperty dpt = device.getDeviceProperty();

                WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final AlertViewHolder gridViewHolder;

                // A new cell is inflated without being attached to parent and its holder is stored
                // as the tag; a recycled cell gets its holder back from the tag.
                if (grid == null) {
                    grid = inflater.inflate(R.layout.grid_alert, parent, false);
                    gridViewHolder = new AlertViewHolder(grid);
                    grid.setTag(gridViewHolder);

                } else {
                    gridViewHolder = (AlertViewHolder) grid.getTag();

                }
                result = grid;


                // The holder is null only when a recycled cell carries no tag; that cell is then
                // returned without any binding.
                if (gridViewHolder != null) {

                    final RelativeLayout header = gridViewHolder.header;
                    // One listener serves both the header and the action bar. Only a tap on the
                    // header records the tracking event, while a tap on either retires the alert
                    // using the status read at tap time.
                    View.OnClickListener onHeaderClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v == header) {
                                // track tap on an alert
                                MainActivity mainActivity = (MainActivity)alertsFragment.getActivity();
                                mainActivity.trackEvent(R.string.google_analytics_action_alerts_titlebar, R.string.google_analytics_category_alerts);
                            }
                            retireAlert(alert.getStatus(),alert.getAlertId());
                        }
                    };

                    // The empty status gets a red header, the active icon and the listener.
                    // "retired" gets a grey header, the inactive icon and a null listener, which
                    // also removes a listener left over from recycling. Any other status sets no
                    // colour or icon, so the recycled cell's old ones stay, but it still installs
                    // the listener.
                    if (alert.getStatus().equals("")) {

                        gridViewHolder.header.setBackgroundColor(Color.RED);
                        gridViewHolder.deviceIcon.setImageResource(dpt.getActiveIconResource());


                    } else if (alert.getStatus().equals("retired")) {

                        gridViewHolder.header.setBackgroundColor(this.context.getResources().getColor(R.color.gray));
                        gridViewHolder.deviceIcon.setImageResource(dpt.getInactiveIconResource());
                        onHeaderClickListener = null;
                    }
                    gridViewHolder.header.setOnClickListener(onHeaderClickListener);
                    gridViewHolder.actionValuesBar.setOnClickListener(onHeaderClickListener);
                    // set data values

                    gridViewHolder.titleView.setText(this.context.getResources().getString(dpt.getNameResource()));
                    gridViewHolder.dateView.setText(alert.getDisplayTime());
                    String descriptionText = this.context.getResources().getString(dpt.getWarningText());
                    // Only the part after the first '|' is kept: "Short|Long text" gives "Long
                    // text", and "A|B|C" gives "B".
                    if (descriptionText.contains("|")) {
                        descriptionText = descriptionText.split("\\|")[1];
                    }
                    // The device name and the text are joined by one space; the name "Door" and
                    // the text "opened" give "Door opened".
                    descriptionText = device.getName() + " " + descriptionText;
                    gridViewHolder.descriptionView.setText(descriptionText);


                    if (gridViewHolder.watchRecordingButton != null) {

                        // Enabled state and text colour are set in both branches. The disabled
                        // branch leaves any earlier listener in place and relies on setEnabled and
                        // setClickable(false) to block taps.
                        if (alert.isCameraEnabled()) {
                            gridViewHolder.watchRecordingButton.setEnabled(true);
                            gridViewHolder.watchRecordingButton.setClickable(true);
                            gridViewHolder.watchRecordingButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // track watch recording
                                    MainActivity mainActivity = (MainActivity) alertsFragment.getActivity();
                                    mainActivity.trackEvent(R.string.google_analytics_action_alerts_recording, R.string.google_analytics_category_alerts);

                                    // The alert is retired before the connectivity check, so it is
                                    // retired even when the recording cannot open. The recording
                                    // opens when the app is connected and the gateway is online,
                                    // or when its online state is unknown (a null client, gateway
                                    // or flag). Otherwise an info popup is anchored to the tapped
                                    // button.
                                    retireAlert(alert.getStatus(), alert.getAlertId());
                                    if ((Account.getApiClient() == null || Account.getApiClient().getCurrentGateway() == null || Account.getApiClient().getCurrentGateway().getOnline() == null ||
                                            Account.getApiClient().getCurrentGateway().getOnline()) && App.isConnected()) {

                                        alertsFragment.onWatchRecordingClicked(alert.getAlertId());
                                    } else {
                                        App.showInfoPopup(context.getString(R.string.info_message_function_not_available_title),
                                                context.getString(R.string.info_message_function_not_available_message), v);
                                    }
                                }
                            });
                            gridViewHolder.watchRecordingButton.setTextColor(this.context.getResources().getColor(R.color.white));
                        } else {
                            gridViewHolder.watchRecordingButton.setEnabled(false);
                            gridViewHolder.watchRecordingButton.setClickable(false);

                            gridViewHolder.watchRecordingButton.setTextColor(this.context.getResources().getColor(R.color.gray));
                        }
                    } else {
                        Log.w("AlertGridAdapter", "getView - gridViewHolder.buttonWatchRecording is null");
                    }

                    if (gridViewHolder.turnOffSirenButton != null) {
                        if (alert.isSirenEnabled()) {
                            gridViewHolder.turnOffSirenButton.setEnabled(true);
                            gridViewHolder.turnOffSirenButton.setClickable(true);
                            gridViewHolder.turnOffSirenButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // track turn off siren
                                    MainActivity mainActivity = (MainActivity) alertsFragment.getActivity();
                                    mainActivity.trackEvent(R.string.google_analytics_action_alerts_alarm, R.string.google_analytics_category_alerts);

                                    // Only a gateway known not to be cached gets the stop request:
                                    // the alert is retired and a stop-alarm request is sent with
                                    // the gateway id, the device id stored on the "Siren" property
                                    // and the endpoint "01". A cached gateway shows the
                                    // not-available popup. With no client or gateway, the tap only
                                    // records the event.
                                    if (Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null
                                            && !Account.getApiClient().getCurrentGateway().getCached()) {
                                        retireAlert(alert.getStatus(), alert.getAlertId());
                                        HashMap<String, String> map = new HashMap<>();
                                        map.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());
                                        map.put("deviceId", Account.getApiClient().getDeviceStore().deviceProperties.get("Siren").getDeviceId());
                                        map.put("endpoint", "01");
                                        Account.getSession().sendRequest(Constants.stopAlarmDeviceAction, map);
                                    } else if (Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null &&
                                            Account.getApiClient().getCurrentGateway().getCached()) {
                                        App.showInfoPopup(context.getString(R.string.info_message_function_not_available_title),
                                                context.getString(R.string.info_message_function_not_available_message), v);
                                    }
                                }
                            });
                            gridViewHolder.turnOffSirenButton.setTextColor(this.context.getResources().getColor(R.color.white));
                            // Restores the text captured from the layout when the holder was
                            // built, replacing the silenced text a recycled cell may still show.
                            gridViewHolder.turnOffSirenButton.setText(gridViewHolder.turnOffSirenText);
                        } else {
                            gridViewHolder.turnOffSirenButton.setEnabled(false);
                            gridViewHolder.turnOffSirenButton.setClickable(false);
                            // This branch sets the silenced text. The siren-on branch restores
                            // the text the layout gave the button.
                            gridViewHolder.turnOffSirenButton.setText(context.getResources().getString(R.string.alert_silenced));

                            gridViewHolder.turnOffSirenButton.setTextColor(this.context.getResources().getColor(R.color.gray));
                        }
                    } else {
                        Log.w("AlertGridAdapter", "getView - gridViewHolder.buttonTurnOffSiren is null");
                    }

                    // The call listener is installed whatever the alert's status is, and it is
                    // never removed on recycled cells.
                    if (gridViewHolder.callContactButton != null) {

                        gridViewHolder.callContactButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // track call emergency contact
                                MainActivity mainActivity = (MainActivity) alertsFragment.getActivity();
                                mainActivity.trackEvent(R.string.google_analytics_action_alerts_call, R.string.google_analytics_category_alerts);

                                // The alert is retired unless the gateway is known to be cached,
                                // so a missing client or gateway still leads to a retire attempt.
                                if (Account.getApiClient() == null || Account.getApiClient().getCurrentGateway() == null || !Account.getApiClient().getCurrentGateway().getCached()) {
                                    retireAlert(alert.getStatus(), alert.getAlertId());
                                }
                                // The contact popup opens only when the fragment reports the call
                                // permission; otherwise this handler only writes a log entry.
                                if (alertsFragment.checkCallPermission()) {
                                    alertsFragment.showNotificationPopup(v);
                                } else {
                                    Log.w("AlertGridAdapter", "getView - buttonCallContact onClick - not granted yet - callback");
                                }
                            }
                        });

                    } else {
                        Log.w("AlertGridAdapter", "getView - gridViewHolder.buttonCallContact is null");
                    }
                } else {
                    Log.wtf("AlertGridAdapter", "getView - gridViewHolder is null");
                }
            }
        }
        return result;
    }


    /**
     * Inner class, so the field initializers use the adapter's context. The constructor overwrites
     * every view field with findViewById results, which are null for ids missing from the layout.
     */
    public class AlertViewHolder {

        RelativeLayout header = null;
        LinearLayout actionValuesBar = null;
        ImageView deviceIcon = new ImageView(context);
        TextView titleView = new TextView(context);
        TextView dateView = new TextView(context);
        TextView descriptionView = new TextView(context);
        Button callContactButton = new Button(context);
        Button watchRecordingButton = new Button(context);
        Button turnOffSirenButton = new Button(context);
        /**
         * Captured once from the inflated button so the siren-enabled branch of getView can
         * restore it; it stays null when the layout has no siren button.
         */
        CharSequence turnOffSirenText = null;

        public AlertViewHolder(View view) {
            this.header = (RelativeLayout) view.findViewById(R.id.gridLayout_alert_header);
            this.actionValuesBar = (LinearLayout) view.findViewById(R.id.alert_action_values_bar);
            this.deviceIcon = (ImageView) view.findViewById(R.id.imageView_device_icon);
            this.titleView = (TextView) view.findViewById(R.id.textView_alert_title);
            this.dateView = (TextView) view.findViewById(R.id.textView_alert_date);
            this.descriptionView = (TextView) view.findViewById(R.id.textView_alert_description);
            this.callContactButton = (Button) view.findViewById(R.id.btn_alert_call_contact);
            this.watchRecordingButton = (Button) view.findViewById(R.id.btn_alert_watch_recording);
            this.turnOffSirenButton = (Button) view.findViewById(R.id.btn_alert_turn_off_siren);
            if (this.turnOffSirenButton != null) this.turnOffSirenText = this.turnOffSirenButton.getText();
        }
    }

}
