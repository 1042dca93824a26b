/*
 * A BaseAdapter that supplies one Button per device for a grid in which the user adds devices to,
 * or removes them from, one group (a DeviceProperty2). Devices are filtered both at construction
 * and in updateDevices, keeping those whose control endpoint has cluster "0004" and that are not
 * special devices. getView shows each button as selected or unselected depending on group.hasValue
 * for the device's id and endpoint. It also attaches a click listener that sends an update-device
 * message through the session. That message carries the device's full new group list, with this
 * group's cluster removed or added, and the listener then asks the grid to redraw.
 */
package com.teldatec.ozom.helpers.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.MainActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Constants;
import com.teldatec.ozom.model.Device;
import com.teldatec.ozom.model.DeviceProperty2;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Adapter for the grid of devices which can be added to or removed from a group
 */
public class GroupDeviceGridAdapter extends BaseAdapter {

    //Context is the current state of the application/object
    private Context context;
    /**
     * The group being edited: hasValue decides whether a device counts as a member, and getCluster
     * is the id that gets added to or removed from a device's group list.
     */
    private DeviceProperty2 group;//the group for which the devices are listed
    /**
     * Always the output of filterDevices, never the list the caller passed in.
     */
    private ArrayList<Device> devices;//List of the corresponding devices of this group.

    public GroupDeviceGridAdapter(Context context, ArrayList<Device> devices, DeviceProperty2 group) {
        super();
        this.context = context;
        // filterDevices reads devices.size(), so the constructor needs a non-null list.
        this.devices = filterDevices(devices);
        this.group = group;
    }

    /**
     * Keeps only the devices whose control endpoint has the value "0004" and which are not special devices
     * @param devices List with all/some devices which shall get filtered
     * @return ArrayList with only the matching devices
     */
    public ArrayList<Device> filterDevices(ArrayList<Device> devices) {
        // A fresh list is built, so the caller's list is left untouched and later changes to it
        // are not seen here.
        ArrayList<Device> filteredDevices = new ArrayList<>();
        for (int i=0; i<devices.size();i++){
            // A device is kept only if both tests pass; for example, a special device whose
            // endpoint has cluster "0004" is still dropped.
            if (devices.get(i).getControlEndpoint().hasCluster("0004")
                    && !devices.get(i).isSpecialDevice()){
                filteredDevices.add(devices.get(i));
            }
        }
        return filteredDevices;
    }

    /**
     * Update the list of devices.
     * @param newDevices the new, not yet filtered list of devices
     */
    public void updateDevices(ArrayList<Device> newDevices) {
        // On null input the current list and the view stay as they were, and no notification is
        // sent.
        if (newDevices != null) {
            this.devices = filterDevices(newDevices);
            this.notifyDataSetChanged();
        }
        else {
            Log.wtf("GroupDeviceGridAdapter", "updateDevices - newDevices is null");
        }
    }

    @Override
    public int getCount() {
        // Reports zero items while the list is null.
        int deviceCount = 0;
        if (this.devices != null) {
            deviceCount = this.devices.size();
        }
        else {
            Log.d("GroupDeviceGridAdapter", "getCount - this.devices - null");
        }
        return deviceCount;
    }

    @Override
    public Object getItem(int i) {
        // Returns null and logs when the list is null.
        Device item = null;
        if (this.devices != null && this.devices.size() >= i) {
            item = this.devices.get(i);//In java a Object can get automatically because it's the parent datatype of all.
        }
        else {
            if (this.devices != null && this.devices.size() < i) {
                Log.d("GroupDeviceGridAdapter", "getItem - size < position - position: " + i + "; devicessize: " + this.devices.size());
            }
            else {
                Log.w("GroupDeviceGridAdapter", "getItem - this.devices is null");
            }
        }
        return item;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    //PUBLIC Methods
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // An empty list, an out-of-range position and a null device each produce a bare new Button
        // with no text, icon or listener.
        Button button;
        if (this.devices.size() <= 0) {
            button = new Button(context);
            Log.d("GroupDeviceGridAdapter", "getView - Problem - devices size" + String.valueOf(this.devices.size()));
        }
        else {
            if (this.devices.size() <= position) {
                button = new Button(context);
                Log.d("GroupDeviceGridAdapter", "getView - Problem - devices size < position");
            }
            else {
                final Device device = this.devices.get(position);
                if (device == null) {
                    Log.d("GroupDeviceGridAdapter", "getView - Problem - device is null");
                    button = new Button(context);
                } else {
                    // Only newly created buttons get the wrap-content size, 8px padding and
                    // transparent background; a recycled convertView keeps its earlier settings,
                    // and only text, icon, colour and listener are set again below.
                    if (convertView == null) {
                        button = new Button(context);
                        button.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
                        button.setPadding(8, 8, 8, 8);
                        button.setBackgroundColor(0x00000000);
                    }
                    else {
                        button = (Button) convertView;
                    }

                    // The branch below is chosen by group.hasValue(id, endpoint). Members get
                    // *_selected icons, white text and a listener that removes the group. Others
                    // get *_unselected icons, 20%-transparent black text and a listener that adds
                    // the group. In both branches app ids "0100", "0101", "0102" and "F102" pick
                    // the bulb icon, "0009" picks the plug, and any other id gets the
                    // under-construction icon plus a warning log.
                    button.setText(device.getName());

                    //switch through the smart subdevice appID to check image
                    if (group.hasValue(device.getId(), device.getControlEndpoint().endpoint)) {
                        //check all bulbID's:
                        if (device.getControlEndpoint().getAppId().equals("0100")
                                || device.getControlEndpoint().getAppId().equals("0101")
                                || device.getControlEndpoint().getAppId().equals("0102")
                                || device.getControlEndpoint().getAppId().equals("F102")) {
                            // The drawable is passed in the top slot (left, top, right, bottom),
                            // so the icon sits above the device name.
                            button.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.bulb_selected), null, null);
                        }
                        else if (device.getControlEndpoint().getAppId().equals("0009")) {
                            button.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.plug_selected), null, null);
                        }
                        else {
                            button.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.under_construction_selected), null, null);
                            Log.w("GroupDeviceGridAdapter", "getView - Problem - appid is unknown: " + device.getControlEndpoint().getAppId());
                        }

                        // fix color of the device name
                        button.setTextColor(context.getResources().getColor(R.color.white));
                        //set the function of the button to remove the current group from this device:
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //send GA tracking information
                                ((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_device_device_from_group, R.string.google_analytics_category_device);

                                // The message holds action, gatewayId and a device object with id,
                                // endpoint and groups. groups is the endpoint's current list with
                                // this group's cluster taken out, so the whole list is replaced,
                                // not changed by a delta.
                                HashMap<String, Object> dataMap = new HashMap<>();
                                dataMap.put("action", Constants.updateDeviceAction);
                                dataMap.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());
                                JSONObject messageJsonObject = new JSONObject();
                                messageJsonObject.put("id", device.getId());
                                messageJsonObject.put("endpoint", device.getControlEndpoint().endpoint);
                                JSONArray groups_bundle;
                                // The clone is a separate list, so removing from it leaves the
                                // endpoint's own group list unchanged; remove(Object) drops only
                                // the first match and does nothing if the cluster is absent.
                                ArrayList<String> groups = (ArrayList<String>) device.getControlEndpoint().getGroups().clone();
                                groups.remove(group.getCluster());
                                groups_bundle = new JSONArray();
                                groups_bundle.addAll(groups);
                                messageJsonObject.put("groups", groups_bundle);
                                dataMap.put("device", messageJsonObject);

                                // The send is asynchronous. notifyDataSetChanged reruns getView,
                                // which reads membership again from group.hasValue, so the icon
                                // only flips once that reports the change.
                                Account.getSession().sendObjectAsync(dataMap);
                                notifyDataSetChanged(); // update the view
                            }
                        });
                    }
                    else {
                        //check all bulbID's:
                        if (device.getControlEndpoint().getAppId().equals("0100")
                                || device.getControlEndpoint().getAppId().equals("0101")
                                || device.getControlEndpoint().getAppId().equals("0102")
                                || device.getControlEndpoint().getAppId().equals("F102")) {
                            // Non-member branch: the same app-id to icon mapping, but with the
                            // unselected drawables.
                            button.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.bulb_unselected), null, null);
                        }
                        else if (device.getControlEndpoint().getAppId().equals("0009")) {
                            button.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.plug_unselected), null, null);
                        }
                        else {
                            button.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.under_construction_unselected), null, null);
                            Log.w("GroupDeviceGridAdapter", "getView - Problem - appid is unknown: " + device.getControlEndpoint().getAppId());
                        }

                        // fix color of the device name
                        button.setTextColor(context.getResources().getColor(R.color.twenty_percent_black_transparent));

                        //set the function of the button to add the current group to this device:
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //send GA tracking information
                                ((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_device_device_to_group, R.string.google_analytics_category_device);

                                // Same message as the removal case, except the cluster is appended
                                // to the copied list. This branch is reached only when
                                // group.hasValue reported no membership.
                                HashMap<String, Object> dataMap = new HashMap<>();
                                dataMap.put("action", Constants.updateDeviceAction);
                                dataMap.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());
                                JSONObject messageJsonObject = new JSONObject();
                                messageJsonObject.put("id", device.getId());
                                messageJsonObject.put("endpoint", device.getControlEndpoint().endpoint);
                                JSONArray groups_bundle;
                                ArrayList<String> groups = (ArrayList<String>) device.getControlEndpoint().getGroups().clone();
                                groups.add(group.getCluster());
                                groups_bundle = new JSONArray();
                                groups_bundle.addAll(groups);
                                messageJsonObject.put("groups", groups_bundle);
                                dataMap.put("device", messageJsonObject);

                                Account.getSession().sendObjectAsync(dataMap);
                                notifyDataSetChanged(); // update the view
                            }
                        });
                    }
                }
            }
        }
        // Each path returns a Button, so a recycled convertView can always be cast back to Button.
        return button;
    }
}
