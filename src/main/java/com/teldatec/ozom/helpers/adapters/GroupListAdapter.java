/*
 * An ArrayAdapter that lists groups (DeviceProperty2) as rows, each with an icon, a name and a
 * checkbox showing whether one selected device belongs to that group. The superclass gets only a
 * row layout id and no items, so the count, item, id and view methods work on this class's own
 * groups list. For each row, getView looks up the device by selectedDeviceKey on the current
 * gateway and builds a key from its id and control endpoint. The row counts as selected when the
 * group's values map contains that key. Ticking or unticking the checkbox sends an update-device
 * message whose groups list adds or drops this group's cluster. That message is sent only after
 * the device's endpoint group list is checked, so no request is made when the membership already
 * matches.
 */
package com.teldatec.ozom.helpers.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
 * Adapter for the list of groups, showing and toggling the membership of the selected device
 */
public class GroupListAdapter extends ArrayAdapter {

    private Context context;
    /**
     * Held by reference, so clear() empties the caller's list, and getView reads it directly on
     * every call.
     */
    private ArrayList<DeviceProperty2> groups;
    private WindowManager windowManager;
    private LayoutInflater inflater;
    /**
     * Key passed to findDevice on the current gateway to find the device whose membership the
     * checkboxes show.
     */
    private String selectedDeviceKey = "";

    /**
     * Inner class because its field initializers need the adapter's context. Those initializers
     * run before the constructor body, which then replaces each view with the one found by id in
     * the inflated row.
     */
    public class ListViewHolder {
        ImageView iconView = new ImageView(context);
        TextView nameView = new TextView(context);
        CheckBox checkBox = new CheckBox(context);

        public ListViewHolder(View view) {
            Log.d("GroupListAdapter", "ListViewHolder - constructed");
            this.iconView = (ImageView) view.findViewById(R.id.imageView_group_icon);
            this.nameView = (TextView) view.findViewById(R.id.textView_group_name);
            this.checkBox = (CheckBox) view.findViewById(R.id.checkBox_group_membership);
        }
    }

    /**
     * super gets the layout id but no items, so ArrayAdapter's own item store stays empty and
     * never drives what is shown.
     */
    public GroupListAdapter(final Context context, int rowLayoutResourceId, ArrayList<DeviceProperty2> groups, String selectedDeviceKey) {
        super(context, rowLayoutResourceId);
        this.context = context;
        this.groups = groups;
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selectedDeviceKey = selectedDeviceKey;
    }

    /**
     * Returns null when the list is null or i is past its end, so callers of getItem must handle
     * null.
     */
    public DeviceProperty2 getGroup(int i) {
        DeviceProperty2 group = null;
        if (this.groups != null && this.groups.size() > i) {
            //Object is the parent datatype of all
            group = this.groups.get(i);//get the group at position i
        }
        else {
            if (this.groups != null) {
                Log.d("GroupListAdapter", "getItem - size < position - position: " + i + "; gatewayssize: " + this.groups.size());
            }
        }
        return group;
    }

    @Override
    public void clear() {
        // List.equals compares contents, so this only logs whether the list matches the gateway's
        // groups; clearing happens either way.
        if (this.groups.equals(Account.getApiClient().getCurrentGateway().getGroups())) {
            Log.d("GroupListAdapter", "this.groups - equals - App.account.getDeviceManager().getCurrentGateway().getGroupList()");
        }
        // Synchronises on the list object while clearing it. No notification is sent here, so the
        // view changes only on a later notify.
        synchronized (this.groups) {
            this.groups.clear();
        }
        Log.d("GroupListAdapter", "this.groups - clear - cleared");
    }

    @Override
    public int getCount() {
        int groupCount = 0;
        if (this.groups != null) {
            groupCount = this.groups.size();
        }
        else {
            Log.d("GroupListAdapter", "getCount - this.groups - null");
        }
        return groupCount;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults result = new FilterResults();
                return result;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                groups = (ArrayList<DeviceProperty2>) filterResults.values;
                if (groups.size() > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public Object getItem(int i) {
        return getGroup(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the row position, or -1 while the list is null.
        long idGroup = -1;
        if (this.groups != null) {
            idGroup = i;//IDs is just the position in the ArrayList
        }
        return idGroup;
    }

    //PUBLIC Methods
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View rowView;
        // An empty list, an out-of-range position or a null group each yield an empty
        // RelativeLayout with no tag.
        if (this.groups.size() <= 0) {
            rowView = new RelativeLayout(context);
            Log.d("GroupListAdapter", "getView - Problem - gateways size" + String.valueOf(this.groups.size()));
        }
        else {
            if (this.groups.size() <= position) {
                rowView = new RelativeLayout(context);
                Log.d("GroupListAdapter", "getView - Problem - gateways size < position");
            }
            else {
                final DeviceProperty2 group = this.groups.get(position);
                if (group == null) {
                    rowView = new RelativeLayout(context);
                    Log.d("GroupListAdapter", "getView - Problem - group is null - ? deleted");

                }
                else {
                    final ListViewHolder holder;
                    // The tag test matters because those fallback RelativeLayouts have no holder;
                    // reusing one of them inflates a fresh row instead of casting a null tag.
                    if (convertView == null || convertView.getTag() == null) {
                        rowView = inflater.inflate(R.layout.list_group, parent, false);
                        holder = new ListViewHolder(rowView);
                        rowView.setTag(holder);
                    }
                    else {
                        rowView = convertView;
                        holder = (ListViewHolder) convertView.getTag();
                    }

                    // The label shown for a group is its getEndpoint() value.
                    holder.nameView.setText(group.getEndpoint());

                    final TextView nameText = holder.nameView;
                    final ImageView iconImage = holder.iconView;

                    //is selected?
                    final Device device = Account.getApiClient().getCurrentGateway().findDevice(this.selectedDeviceKey);
                    // Stays null when findDevice finds nothing, which forces the not-selected
                    // display below. Example: id "d1" and endpoint "01" give the key "d1_01".
                    String deviceKey = null;
                    if (device != null) {
                        deviceKey = device.getId() + "_" + device.getControlEndpoint().endpoint;
                        Log.d("GroupListAdapter", "getView - deviceKey: " + deviceKey);
                    }

                    // Without group values or a device key, the colour, icon and check state show
                    // the row as not selected.
                    if (group.getValues() != null && deviceKey != null && !deviceKey.isEmpty()) {
                        Log.d("GroupListAdapter", "getView - group.getId(): " + group.getCluster() + " - group.getName()" + group.getEndpoint() + " - group.getChildren(): " + group.getValues());
                        // Membership for display comes from the keys of group.getValues(), not
                        // from the device's endpoint group list that the click handler checks.
                        if (group.getValues().containsKey(deviceKey)) {
                            nameText.setTextColor(App.appContext.getResources().getColor(R.color.white));
                            iconImage.setImageResource(R.drawable.icn_group_selected);
                            // setChecked does not fire the OnClickListener attached below, so
                            // restoring the state on a recycled row sends no message.
                            holder.checkBox.setChecked(true);
                            Log.i("GroupListAdapter", "getView - checkBoxGroupMembership - checkBox - set to true");
                        }
                        else {
                            nameText.setTextColor(App.appContext.getResources().getColor(R.color.twenty_percent_black_transparent));
                            iconImage.setImageResource(R.drawable.icn_group_unselected);
                            holder.checkBox.setChecked(false);
                            Log.i("GroupListAdapter", "getView - checkBoxGroupMembership - checkBox - set to false");
                        }
                    }
                    else {
                        nameText.setTextColor(App.appContext.getResources().getColor(R.color.twenty_percent_black_transparent));
                        iconImage.setImageResource(R.drawable.icn_group_unselected);
                        holder.checkBox.setChecked(false);
                    }

                    // Each bind attaches a new listener, replacing the old one and capturing this
                    // row's group and the device looked up during this bind.
                    holder.checkBox.setOnClickListener(new View.OnClickListener() {
                                                           @Override
                                                           public void onClick(View v) {
                                                               // A CheckBox toggles before its click listener runs,
                                                               // so isChecked here is the state the user just
                                                               // chose.
                                                               if (((CheckBox) v).isChecked()) {
                                                                   //send GA tracking information
                                                                   ((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_device_select_group, R.string.google_analytics_category_device);
                                                                   //Check if checkbox checked and add to the group
                                                                   if (device != null) {
                                                                       // This key is rebuilt only for the log line.
                                                                       String deviceKey = device.getId() + "_" + device.getControlEndpoint().endpoint;
                                                                       Log.i("GroupListAdapter", "checkBoxGroupMembership - onClick-onCheckedChanged - device.getCurrentEndpoint().getGroups(): " + device.getControlEndpoint().getGroups()
                                                                               + "; group.getId(): " + group.getCluster()
                                                                               + "; group.getChildren(): " + group.getValues() + "; deviceKey: " + deviceKey);
                                                                       //check if the device is already in the group:
                                                                       if (!device.getControlEndpoint().getGroups().contains(group.getCluster())) {
                                                                           // Sent only when the endpoint's group list lacks the
                                                                           // cluster, so an add request never duplicates the
                                                                           // cluster. The message carries id, endpoint and the
                                                                           // full copied list with the cluster appended.
                                                                           HashMap<String, Object> dataMap = new HashMap<>();
                                                                           dataMap.put("action", Constants.updateDeviceAction);
                                                                           dataMap.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());
                                                                           JSONObject messageJsonObject = new JSONObject();
                                                                           messageJsonObject.put("id", device.getId());
                                                                           messageJsonObject.put("endpoint", device.getControlEndpoint().endpoint);
                                                                           JSONArray groups_bundle;
                                                                           // The clone keeps the endpoint's own list unchanged
                                                                           // while the new list is built.
                                                                           ArrayList<String> groups = (ArrayList<String>) device.getControlEndpoint().getGroups().clone();
                                                                           groups.add(group.getCluster());
                                                                           groups_bundle = new JSONArray();
                                                                           groups_bundle.addAll(groups);
                                                                           messageJsonObject.put("groups", groups_bundle);
                                                                           dataMap.put("device", messageJsonObject);
                                                                           // Nothing is redrawn here; the checkbox keeps the
                                                                           // user's state until a later getView reads
                                                                           // group.getValues() again.
                                                                           Account.getSession().sendObjectAsync(dataMap);
                                                                       }
                                                                       else {
                                                                           Log.w("GroupListAdapter", "checkBoxGroupMembership - onClick-onCheckedChanged - device.getCurrentEndpoint().getGroups(): " + device.getControlEndpoint().getGroups() + " already contains group.getId(): " + group.getCluster());
                                                                       }
                                                                   }
                                                                   else {
                                                                       // With no device nothing is sent, yet the checkbox
                                                                       // stays ticked.
                                                                       Log.wtf("GroupListAdapter", "checkBoxGroupMembership - onClick-onCheckedChanged - device is null");
                                                                   }
                                                               }
                                                               else {
                                                                   //send GA tracking information
                                                                   ((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_device_deselect_group, R.string.google_analytics_category_device);

                                                                   if (device != null) {
                                                                       String deviceKey = device.getId() + "_" + device.getControlEndpoint().endpoint;
                                                                       Log.i("GroupListAdapter", "checkBoxGroupMembership - onClick-onCheckedChanged - device.getCurrentEndpoint().getGroups(): " + device.getControlEndpoint().getGroups()
                                                                               + "; group.getId(): " + group.getCluster()
                                                                               + "; group.getChildren(): " + group.getValues() + "; deviceKey: " + deviceKey);
                                                                       //check if the device is in the group:
                                                                       if (device.getControlEndpoint().getGroups().contains(group.getCluster())) {

                                                                           // Reached only when the endpoint's list contains the
                                                                           // cluster; remove then drops its first occurrence
                                                                           // from the copy before the full list is sent.
                                                                           HashMap<String, Object> dataMap = new HashMap<>();
                                                                           dataMap.put("action", Constants.updateDeviceAction);
                                                                           dataMap.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());
                                                                           JSONObject messageJsonObject = new JSONObject();
                                                                           messageJsonObject.put("id", device.getId());
                                                                           messageJsonObject.put("endpoint", device.getControlEndpoint().endpoint);
                                                                           JSONArray groups_bundle;
                                                                           ArrayList<String> groups = (ArrayList<String>) device.getControlEndpoint().getGroups().clone();
                                                                           groups.remove(group.getCluster());
                                                                           groups_bundle = new JSONArray();
                                                                           groups_bundle.addAll(groups);
                                                                           messageJsonObject.put("groups", groups_bundle);
                                                                           dataMap.put("device", messageJsonObject);
                                                                           Account.getSession().sendObjectAsync(dataMap);
                                                                       }
                                                                       else {
                                                                           // Nothing is sent when the device is not in the
                                                                           // group, and the checkbox stays unticked.
                                                                           Log.w("GroupListAdapter", "checkBoxGroupMembership - onClick-onCheckedChanged - device.getCurrentEndpoint().getGroups() does not contain group.getId()");
                                                                       }
                                                                   }
                                                                   else {
                                                                       Log.wtf("GroupListAdapter", "checkBoxGroupMembership - onClick-onCheckedChanged - device is null");
                                                                   }
                                                               }
                                                           }
                                                       }
                    );
                }
            }
        }
        // Every branch assigns rowView, so a view is always returned, even if it is only an empty
        // fallback layout.
        return rowView;
    }
}
