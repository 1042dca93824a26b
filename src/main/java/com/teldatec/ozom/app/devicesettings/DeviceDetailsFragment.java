/*
 * Shows one gateway device in a full-screen dialog: a header with its name, inline renaming, an
 * overflow menu, and either the list of groups the device can belong to or the grid of devices
 * inside a group. onCreateView finds the device by the "deviceId" argument in the current gateway
 * and picks one of three layouts. The rename, create-group, ping and remove actions send requests
 * through the account session. Replies arrive as local broadcasts, which deviceReceiver handles
 * between onResume and onPause to refresh the header, colour and adapters, open a newly created
 * group, or close the dialog.
 */
package com.teldatec.ozom.app.devicesettings;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.MainActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.helpers.PhoneCheck;
import com.teldatec.ozom.helpers.adapters.GroupDeviceGridAdapter;
import com.teldatec.ozom.helpers.adapters.GroupListAdapter;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Constants;
import com.teldatec.ozom.model.Device;
import com.teldatec.ozom.model.DeviceProperty;
import com.teldatec.ozom.model.DeviceProperty2;

import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A DialogFragment, so onCreateDialog supplies the Dialog window and onCreateView fills it; the
 * device, adapters and header layouts set up in onCreateView are what the menu actions and the
 * receiver later read and update.
 */
public class DeviceDetailsFragment extends DialogFragment {

    /**
     * Read from the "deviceId" argument; the receiver compares broadcast ids against it to tell
     * updates for this device apart from updates for other devices.
     */
    private String deviceId;
    /**
     * Resolved from the current gateway in onCreateView; the receiver replaces it with the newer
     * object on each onDeviceReceived for the same id, so later menu actions work on fresh data.
     */
    private Device device;
    private ListView groupListView;
    /**
     * Created only in the group-device branch of onCreateView and otherwise left null, which is
     * why every refresh in the receiver checks it first.
     */
    private GroupDeviceGridAdapter groupDeviceGridAdapter;
    private GridView groupDeviceGridView;
    /**
     * Created only in the group-list branch of onCreateView and otherwise left null; the receiver
     * checks it before calling notifyDataSetChanged.
     */
    private GroupListAdapter groupListAdapter;
    private View rootView;
    /**
     * Taken from App.currentActivity when the fragment object is constructed, so an activity must
     * already be held there at that moment.
     */
    private final InputMethodManager inputMethodManager = ((InputMethodManager)App.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE));

    /**
     * Popup built by setupKebabMenu and shown by onKebabMenuClick; onCreateView uses a local
     * ImageButton of the same name, which hides this field inside that method.
     */
    private PopupMenu kebabMenu;

    /**
     * Header showing the name as text; it and headerEditLayout are toggled so that only one of
     * them is visible, by the rename menu item and by the save and Done actions.
     */
    private LinearLayout headerLayout;
    private LinearLayout headerEditLayout;

    /**
     * Name sent with the last create-group request; onCreateGroupSuccess compares the created
     * group's name with it, and it is reset to empty once the new group is opened.
     */
    private String newGroupName = "";
    /**
     * When true, both success paths that open a new group dismiss this dialog first.
     */
    private boolean pendingDismiss = false;






    /**
     * Resolves the device, inflates the layout, configures the dialog window, and then chooses
     * between the group list, the group member grid or no group section. Any failure to find the
     * device leaves device null, and the final else then hides the whole group section.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The argument is optional; without it deviceId stays null and the device lookup below is
        // skipped.
        if(getArguments() != null && getArguments().containsKey("deviceId")) {
            deviceId = (String) getArguments().get("deviceId");

        }
        // Each link of the chain is checked, so a missing client, gateway or id only logs and
        // leaves device null instead of throwing here.
        if(deviceId != null && !deviceId.isEmpty() && Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null) {
            Device tempDevice = Account.getApiClient().getCurrentGateway().findDevice(deviceId);
            if(tempDevice != null) {
                device = tempDevice;
            } else {
                Log.wtf("DeviceDetailsFragment", "onCreateView - device is null");

            }
        } else {
            Log.wtf("DeviceDetailsFragment", "onCreateView - device determination failed");
        }

        rootView = inflater.inflate(R.layout.fragment_device_details, container, false);

        headerLayout = (LinearLayout) rootView.findViewById(R.id.device_details_fragment_header);
        headerEditLayout = (LinearLayout) rootView.findViewById(R.id.device_details_fragment_header_edit);

        // Assumes the fragment is shown as a dialog, so getDialog already holds the Dialog built
        // by onCreateDialog.
        Dialog dialog = getDialog();
        // The title feature must be requested before content is set, which DialogFragment does
        // only after onCreateView returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside do not close it; closing goes through the back button, the back key or
        // an action.
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        // Keeps the keyboard hidden on open; the rename item switches this to visible when editing
        // starts.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //This makes the dialog take up the full width and height
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Set the background to round border corners
        window.setBackgroundDrawableResource(R.drawable.rounded_dialog);



        // The back button shares goBack with the back key handled in onCreateDialog, so both close
        // the dialog the same way.
        Button back = (Button) rootView.findViewById(R.id.device_details_fragment_back_button);
        View.OnClickListener backOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        };
        back.setOnClickListener(backOnClickListener);

        // Local button, distinct from the PopupMenu field; setupKebabMenu receives it and assigns
        // the field.
        ImageButton kebabMenu = (ImageButton) rootView.findViewById(R.id.device_details_fragment_kebab_menu);
        ImageButton saveButton = (ImageButton) rootView.findViewById(R.id.device_details_fragment_save_button);

        TextView lblGroupHeader = (TextView) rootView.findViewById(R.id.lbl_group_header);

        groupListView = (ListView) rootView.findViewById(R.id.listView_groups);
        groupDeviceGridView = (GridView) rootView.findViewById(R.id.gridView_group_devices);


        if(device != null) {

            DeviceProperty currentDeviceImages = device.getDeviceProperty();

            // The colour comes from the device property; the receiver recomputes it when a new
            // device object carries a different app id.
            rootView.setBackgroundColor(App.appContext.getResources().getColor(currentDeviceImages.getColorResource()));


            final TextView deviceName = (TextView) headerLayout.findViewById(R.id.device_details_fragment_lbl_name);
            deviceName.setText(device.getName());


            final EditText deviceNameEdit = (EditText) headerEditLayout.findViewById(R.id.device_details_fragment_edittext_name);
            // Forces the keyboard up whenever the name field gains focus and hides it when focus
            // leaves, so clearFocus after Done also closes the keyboard.
            deviceNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(v == deviceNameEdit) {
                        if(hasFocus) {
                            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
                        } else {
                            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                    }
                }
            });
            // Pre-fills the edit field so renaming starts from the current name.
            deviceNameEdit.setText(device.getName());
            setupRenameListeners(deviceNameEdit, saveButton);




            // Three layouts. If the gateway supports gagent and the control endpoint has cluster
            // "0004" and the device is not special, the group list is shown without the menu. If
            // gagent is supported and the device is special, it is treated as a group: the menu
            // and the member grid are shown. Otherwise the group section is hidden. Only the
            // second case calls setupKebabMenu, so only that case can reach rename, ping or
            // remove.
            if (Account.getApiClient().getCurrentGateway().getGagentSupported() && device.getControlEndpoint().hasCluster("0004") && !device.isSpecialDevice()) { // Display group list
                // Records a screen view named "list_of_groups" with the app analytics tracker.
                com.google.android.gms.analytics.Tracker tracker = App.getTracker(App.TrackerType.APP_TRACKER);
                tracker.setScreenName("list_of_groups");
                tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());


                kebabMenu.setVisibility(View.INVISIBLE);
                lblGroupHeader.setVisibility(View.VISIBLE);
                groupListView.setVisibility(View.VISIBLE);
                groupDeviceGridView.setVisibility(View.GONE);

                // For a device named Lamp this gives "Lamp " followed by the lbl_group_header
                // string.
                String groupsHeaderText = String.format("%s %s",
                        device.getName(), App.appContext.getResources().getString(R.string.lbl_group_header));
                lblGroupHeader.setText(groupsHeaderText);

                // The adapter receives every group of the gateway together with this device's id.
                groupListAdapter = new GroupListAdapter(App.appContext, 0, Account.getApiClient().getCurrentGateway().getGroups(), device.getId());

                // The footer row acts as the create-group button; it is added before setAdapter
                // because older ListView versions accept footers only before an adapter is set.
                View footerView = inflater.inflate(R.layout.group_create_footer, container, false);
                footerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Builds a create-group request with the action, the gateway id, a
                        // children array holding only this device's control endpoint, and the
                        // fixed name "New group"; the outcome is handled by the receiver's
                        // onCreateGroupSuccess and onCreateGroupError branches.
                        HashMap <String, Object>params = new HashMap<String, Object>();
                        params.put("action", Constants.createGroupCommand);

                        params.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());

                        JSONArray children = new JSONArray();
                        JSONObject jDevice = new JSONObject();
                        jDevice.put("deviceId", device.getId());
                        jDevice.put("endpoint", device.getControlEndpoint().endpoint);
                        children.add(0, jDevice);


                        params.put("children", children);

                        params.put("name", "New group");

                        // Stored so onCreateGroupSuccess can compare the created group's name with
                        // the requested one.
                        newGroupName = "New group";

                        // Sent asynchronously; nothing here waits for the reply.
                        Account.getSession().sendObjectAsync(params);


                    }
                });
                groupListView.addFooterView(footerView);


                groupListView.setAdapter(groupListAdapter);

            } else if(Account.getApiClient().getCurrentGateway().getGagentSupported() && device.isSpecialDevice()) {
                // Records a screen view named "devices_for_group".
                com.google.android.gms.analytics.Tracker tracker = App.getTracker(App.TrackerType.APP_TRACKER);
                tracker.setScreenName("devices_for_group");
                tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

                kebabMenu.setVisibility(View.VISIBLE);
                setupKebabMenu(kebabMenu);

                lblGroupHeader.setVisibility(View.VISIBLE);
                lblGroupHeader.setText(groupHeaderText());

                // Looks up the group entry for this device's id; the grid adapter receives it
                // along with every device of the gateway.
                DeviceProperty2 groupEndpointType = Account.getApiClient().getCurrentGateway().findGroup(device.getId());

                groupDeviceGridAdapter = new GroupDeviceGridAdapter(App.appContext, Account.getApiClient().getCurrentGateway().getDevices(), groupEndpointType);

                groupDeviceGridView.setAdapter(groupDeviceGridAdapter);
                groupDeviceGridView.setVisibility(View.VISIBLE);
                groupListView.setVisibility(View.GONE);

                MainActivity mainActivity = (MainActivity) App.currentActivity;
                // Clears the flag that the create-group paths set before opening a new group,
                // since the group is now on screen.
                if(mainActivity.isReturnToGroups()) {
                    mainActivity.setReturnToGroups(false);
                }


            } else {
                // No grouping support: the group section is hidden and only the header and the
                // name remain.
                kebabMenu.setVisibility(View.INVISIBLE);
                lblGroupHeader.setVisibility(View.INVISIBLE);
                groupListView.setVisibility(View.INVISIBLE);
                groupDeviceGridView.setVisibility(View.GONE);
                Log.i("DeviceDetailsFragment", "onCreateView - current device endpoint does not have a grouping cluster");
            }

        } else {
            // No device was resolved: the group section is hidden and the header is left unfilled.
            kebabMenu.setVisibility(View.INVISIBLE);
            lblGroupHeader.setVisibility(View.INVISIBLE);
            groupListView.setVisibility(View.INVISIBLE);
            groupDeviceGridView.setVisibility(View.GONE);
        }


        return rootView;
    }

    /**
     * The style must be set before the dialog is created, hence here. Phones get the non-floating
     * style; other devices keep the default dialog style.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (PhoneCheck.isPhone())
        {
            this.setStyle(STYLE_NO_TITLE, R.style.CustomDialogNotFloating);
        }
    }



    /**
     * Builds one update-device request up front; both listeners share the same map and its
     * JSONObject and overwrite "name" before each send, so every request carries the latest text.
     * The gateway id is captured at setup time, not at send time.
     */
    public void setupRenameListeners(final EditText editText, final ImageButton saveButton) {
        final HashMap <String, Object>params = new HashMap<String, Object>();
        params.put("action", Constants.updateDeviceAction);

            params.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());

            final JSONObject jDevice = new JSONObject();
            jDevice.put("id", device.getId());

            params.put("device", jDevice);


        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Done action sends a rename, yet every editor action returns true and is
                // treated as handled.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    // Switches back from the edit layout to the text header before sending.
                    headerLayout.setVisibility(View.VISIBLE);
                    headerEditLayout.setVisibility(View.GONE);
                    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);


                    jDevice.put("name", String.valueOf(textView.getText()));
                    Account.getSession().sendObjectAsync(params);
                    // Dropping focus runs the focus listener's hide branch as well.
                    editText.clearFocus();



                }
                return true;
            }
        });

        // Performs the same steps as Done, except that focus stays in the field.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                headerLayout.setVisibility(View.VISIBLE);
                headerEditLayout.setVisibility(View.GONE);
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                jDevice.put("name", String.valueOf(editText.getText()));
                Account.getSession().sendObjectAsync(params);
            }
        });
    }

    /**
     * PopupMenu exists only from API 11. Below that, no popup is built and no click listener is
     * attached, so the button does nothing.
     */
    public void setupKebabMenu(ImageButton kebabButton) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            kebabMenu = new PopupMenu(getActivity(), kebabButton);
            kebabMenu.getMenuInflater().inflate(R.menu.device_settings_menu_popup, kebabMenu.getMenu());

            kebabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onKebabMenuClick(v);
                }
            });

            // The ping item is visible only when the control endpoint has cluster "0003".
            if ((device.getControlEndpoint().hasCluster("0003"))) {
                kebabMenu.getMenu().findItem(R.id.menu_ping_device).setVisible(true);
            } else {
                kebabMenu.getMenu().findItem(R.id.menu_ping_device).setVisible(false);
            }

            // The test item is visible when the endpoint has cluster "0500" and app id "0403", or
            // cluster "0500", app id "0402" and hasWarnDeviceCluster returns true.
            if ((device.getControlEndpoint().hasCluster("0500") && device.getControlEndpoint().getAppId().equals("0403")) || (device.getControlEndpoint().hasCluster("0500") && device.getControlEndpoint().getAppId().equals("0402") && device.getControlEndpoint().hasWarnDeviceCluster())) {
                kebabMenu.getMenu().findItem(R.id.menu_test_device).setVisible(true);
            } else {
                kebabMenu.getMenu().findItem(R.id.menu_test_device).setVisible(false);
            }

            // For special devices the remove item is retitled to dissolve; it keeps the same id,
            // so both titles lead to confirmRemoveDevice.
            if (Account.getApiClient().getCurrentGateway().getGagentSupported() && device.isSpecialDevice()) {
                kebabMenu.getMenu().findItem(R.id.menu_remove_device).setTitle(R.string.menu_dissolve_device);
            } else {
                kebabMenu.getMenu().findItem(R.id.menu_remove_device).setTitle(R.string.menu_remove_device);
            }

            kebabMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // Rename and ping are matched by comparing titles with resource strings, while
                    // remove is matched by id, which keeps working after the retitle above.
                    if (item.getTitle().equals(getResources().getString(R.string.menu_rename_device))) {
                        headerLayout.setVisibility(View.GONE);
                        headerEditLayout.setVisibility(View.VISIBLE);

                        EditText nameEdit = (EditText) headerEditLayout.findViewById(R.id.device_details_fragment_edittext_name);
                        // Puts the cursor after the last character; the focus request then brings
                        // up the keyboard through the focus listener.
                        nameEdit.setSelection(nameEdit.getText().length());
                        nameEdit.requestFocus();

                        // Switches the window to keep the keyboard shown while editing.
                        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                    } else if (item.getTitle().equals(getResources().getString(R.string.menu_ping_device))){
                        pingDevice();
                    } else if (item.getItemId() == R.id.menu_remove_device) {
                        confirmRemoveDevice();
                    } else {
                        Log.w("DeviceDetailsFragment", "onMenuClicked - not implemented: " + item.getTitle());
                    }
                    return true;
                }
            });
        } else {
            Log.w("DeviceDetailsFragment", "onMenuClicked - api level < 11");
        }
    }





    /**
     * Builds the header for the group grid, for example the label, two spaces, the preposition,
     * two spaces and then the group's name.
     */
    public String groupHeaderText() {
        String groupsHeaderText = App.appContext.getResources().getString(R.string.mixedGroupDevicesLabelResource)
                + "  " + App.appContext.getResources().getString(R.string.mixedGroupDevicesLabelResourcePreposition)
                + "  " + device.getName();
        return groupsHeaderText;
    }


    /**
     * The single exit point for the back button, the back key and onPause.
     */
    public void goBack() {
        dismiss();
    }



    /**
     * Sends the blink request with string-only parameters, then chooses a popup from
     * getRxOnWhenIdle: true shows the normal ping message, false shows the sleeping-device
     * message, and null only logs. The popup is shown right after the send, without waiting for
     * the reply.
     */
    public void pingDevice() {
            HashMap <String, String>params = new HashMap<String, String>();
            params.put("deviceId", device.getId());
            params.put("endpoint", device.getControlEndpoint().endpoint);
            params.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());
            Account.getSession().sendRequest(Constants.blinkDeviceAction, params);

            // The value is a Boolean that may be null, so it is checked for null before unboxing.
            if(device.getRxOnWhenIdle() != null && device.getRxOnWhenIdle()) {
                App.showInfoPopup(App.appContext.getResources().getString(R.string.info_dashboard_ping_title),
                        App.appContext.getResources().getString(R.string.info_dashboard_ping_message), rootView);
            } else if (device.getRxOnWhenIdle() != null && !device.getRxOnWhenIdle()) {
                App.showInfoPopup(App.appContext.getResources().getString(R.string.info_dashboard_ping_title),
                        App.appContext.getResources().getString(R.string.info_dashboard_ping_sleeping_message), rootView);
            } else {
                Log.w("DeviceDetailsFragment", "initBlinkButton - clicked and device.getCanBeWoken() == null: " +
                        (device.getRxOnWhenIdle() == null));
            }
    }

    /**
     * Builds the delete request now but sends it only when the confirm button is clicked; the
     * listener also closes App.infoPopup. The dissolve or delete texts follow the same condition
     * as the menu title. A successful delete comes back through the onDeviceDeleted branch.
     */
    public void confirmRemoveDevice() {
        HashMap <String, Object>params = new HashMap<String, Object>();
        params.put("action", Constants.deleteDeviceCommand);

        params.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());

        final JSONObject jDevice = new JSONObject();
        jDevice.put("id", device.getId());

        params.put("device", jDevice);

        // A final copy of params is needed so the anonymous listener can capture it.
        final HashMap<String, Object> finalParams = params;
        View.OnClickListener goToDashboardOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Account.getSession().sendObjectAsync(finalParams);

                App.infoPopup.dismiss();
            }
        };


        if(Account.getApiClient().getCurrentGateway().getGagentSupported() && device.isSpecialDevice()) {
            App.showDialog(App.currentActivity.getResources().getString(R.string.dialog_dissolve_group_title),
                    App.currentActivity.getResources().getString(R.string.dialog_dissolve_group_message),
                    rootView, null, goToDashboardOnClickListener, App.currentActivity.getResources().getString(R.string.dialog_dissolve_group_cancel),
                    App.currentActivity.getResources().getString(R.string.dialog_dissolve_group_remove));
        } else {
            App.showDialog(App.currentActivity.getResources().getString(R.string.dialog_delete_device_title),
                    App.currentActivity.getResources().getString(R.string.dialog_delete_device_message),
                    rootView, null, goToDashboardOnClickListener, App.currentActivity.getResources().getString(R.string.dialog_delete_device_cancel),
                    App.currentActivity.getResources().getString(R.string.dialog_delete_device_remove));
        }
    }

    /**
     * Logs an analytics event and then shows the popup. This listener is attached only under the
     * same API check in setupKebabMenu, so the field is already set when it runs.
     */
    public void onKebabMenuClick(View v) {
        MainActivity ma = (MainActivity) App.currentActivity;
        ma.trackEvent(R.string.google_analytics_action_device_action_overflow, R.string.google_analytics_category_device);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            kebabMenu.show();
        } else {
            Log.w("DeviceDetailsFragment", "onMenuClicked - api level < 11");
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds the dialog with the theme from getTheme() and sends the back key to goBack, so the back
        // key and the back button close it the same way.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                goBack();
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Registers the one receiver eight times, once per action; the single unregisterReceiver in
     * onPause removes all of them. Broadcasts sent while the fragment is not resumed are not
     * delivered to it.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onDeviceReceived"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onLogout"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onBackPressed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onCreateGroupSuccess"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onCreateGroupError"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onDeviceDeleted"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onDeleteDeviceError"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceReceiver, new IntentFilter("onDeviceListUpdated"));

        Log.i("DeviceDetailsFragment", "onResume");
    }

    /**
     * Every pause dismisses the dialog, so leaving the screen closes it; the receiver is then
     * unregistered while getActivity is still available.
     */
    @Override
    public void onPause() {
        goBack();
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deviceReceiver);



    }


    /**
     * Dispatches on the action string. Most branches act only when the broadcast's gatewayId
     * matches the current gateway; the create-group error, logout and back-pressed actions do not
     * check the gateway.
     */
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            String message = intent.getStringExtra("message");
            // Defaults to empty, so broadcasts without a gatewayId fail the non-empty checks
            // below.
            String gatewayId = "";
            if(intent.hasExtra("gatewayId")) {
                gatewayId = intent.getStringExtra("gatewayId");
            }

            if(intent.getAction().equals("onDeviceReceived")) {
                TextView lblGroupHeader = (TextView) rootView.findViewById(R.id.lbl_group_header);

                String deviceId = "";

                if(intent.hasExtra("deviceId")) {
                    deviceId = intent.getStringExtra("deviceId");
                }
                Log.d("DeviceDetailsFragment", "BroadcastReceiver - deviceId: " + deviceId);
                if(!gatewayId.isEmpty() && gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                    if (deviceId != null && !deviceId.isEmpty()) {
                        Device device = Account.getApiClient().getCurrentGateway().findDevice(deviceId);
                        if (device != null) {
                            // Update for this fragment's own device. Group membership is
                            // recomputed for non-special devices, the background follows an app-id
                            // change, the stored device is replaced, the name and header are
                            // refreshed, and the group list is redrawn.
                            if (!DeviceDetailsFragment.this.deviceId.isEmpty() && deviceId.equals(DeviceDetailsFragment.this.deviceId)) {
                                if (Account.getApiClient().getCurrentGateway().getGagentSupported() && !device.isSpecialDevice()) {
                                    Account.getApiClient().getCurrentGateway().determineGroupMembership(device);
                                }
                                boolean colorUpdated = false;

                                // Compares the old and new control endpoints before the field is
                                // replaced below, because afterwards both sides would be the same
                                // object.
                                if (DeviceDetailsFragment.this.device != null && DeviceDetailsFragment.this.device.getControlEndpoint() != null && device.getControlEndpoint() != null) {
                                    if (!DeviceDetailsFragment.this.device.getControlEndpoint().getAppId().equals(device.getControlEndpoint().getAppId())) {
                                        rootView.setBackgroundColor(App.appContext.getResources().getColor(device.getDeviceProperty().getColorResource()));
                                        colorUpdated = true;
                                    }

                                }

                                // From here on, menu actions and later broadcasts use the new
                                // device object.
                                DeviceDetailsFragment.this.device = device;

                                TextView deviceName = (TextView) headerLayout.findViewById(R.id.device_details_fragment_lbl_name);
                                // The header texts are rewritten only when the name actually
                                // changed; a group gets groupHeaderText and a plain device gets
                                // the name plus the group label.
                                if (!deviceName.getText().toString().equals(device.getName())) {
                                    deviceName.setText(device.getName());

                                    if (!device.isSpecialDevice()) {
                                        String groupsHeaderText = String.format("%s %s",
                                                device.getName(), App.appContext.getResources().getString(R.string.lbl_group_header));
                                        lblGroupHeader.setText(groupsHeaderText);
                                    } else {
                                        lblGroupHeader.setText(groupHeaderText());
                                    }

                                }

                                // A group whose colour changed also gets its header rebuilt, even
                                // if its name stayed the same.
                                if(colorUpdated && device.isSpecialDevice()) {
                                    lblGroupHeader.setText(groupHeaderText());
                                }

                                EditText deviceNameEdit = (EditText) headerEditLayout.findViewById(R.id.device_details_fragment_edittext_name);

                                // Skipped while the field has focus, so an incoming update never
                                // overwrites a name the user is typing.
                                if (deviceNameEdit != null && !deviceNameEdit.hasFocus() && !deviceNameEdit.getText().toString().equals(device.getName())) {
                                    deviceNameEdit.setText(device.getName());
                                }


                                if (Account.getApiClient().getCurrentGateway().getGagentSupported() && DeviceDetailsFragment.this.device.getControlEndpoint().hasCluster("0004")) {
                                    if (groupListAdapter != null) {
                                        groupListAdapter.notifyDataSetChanged();
                                    } else {
                                        Log.w("DeviceDetailsFragment", "BroadcastReceiver - onDeviceReceived - groupListAdapter is null");
                                    }
                                }

                            } else if (!deviceId.equals(DeviceDetailsFragment.this.deviceId)) {
                                if (DeviceDetailsFragment.this.device != null && DeviceDetailsFragment.this.device.isSpecialDevice() && device != null && !device.isSpecialDevice()) {
                                    if (device.getControlEndpoint().hasCluster("0004")) {
                                        if (Account.getApiClient().getCurrentGateway().getGagentSupported()) {
                                            Account.getApiClient().getCurrentGateway().determineGroupMembership(device);
                                        }

                                        if (Account.getApiClient().getCurrentGateway().getGagentSupported()) {
                                            if (groupDeviceGridAdapter != null) {
                                                groupDeviceGridAdapter.updateDevices(Account.getApiClient().getCurrentGateway().getDevices());
                                            } else {
                                                Log.w("DeviceDetailsFragment", "BroadcastReceiver - onDeviceReceived - groupDeviceGridAdapter is null");
                                            }
                                        }
                                    }
                                }
                                if (DeviceDetailsFragment.this.device != null && !DeviceDetailsFragment.this.device.isSpecialDevice() && DeviceDetailsFragment.this.device.getControlEndpoint().hasCluster("0004") && device != null && device.isSpecialDevice()) {
                                    if (Account.getApiClient().getCurrentGateway().getGagentSupported()) {
                                        if (groupListAdapter != null) {
                                            groupListAdapter.notifyDataSetChanged();
                                        } else {
                                            Log.w("DeviceDetailsFragment", "BroadcastReceiver - onDeviceReceived - groupListAdapter is null");
                                        }
                                        MainActivity mainActivity = (MainActivity) App.currentActivity;
                                        // Completes the hand-off begun in onCreateGroupSuccess
                                        // when the new group was not yet known: once that group
                                        // arrives, the pending id is cleared and the group is
                                        // opened.
                                        if (mainActivity != null && mainActivity.getPendingGroupId().equals(device.getId())) {
                                            if (pendingDismiss) {
                                                dismiss();
                                            }
                                            newGroupName = "";
                                            mainActivity.setPendingGroupId("");
                                            mainActivity.setReturnToGroups(true);
                                            mainActivity.showDevice(device.getId(), Constants.createGroupAction);
                                        }

                                    }
                                }

                            }
                        } else {
                            Log.w("DeviceDetailsFragment", "BroadcastReceiver - onDeviceReceived - currentDevice is null => device not found");
                        }
                    } else {
                        Log.w("DeviceDetailsFragment", "BroadcastReceiver - onDeviceReceived - deviceId missing in broadcast");
                    }
                } else {
                    Log.i("DeviceDetailsFragment", "BroadcastReceiver - onDeviceReceived - does not belong to current gateway");
                }
            } else if(intent.getAction().equals("onDeviceListUpdated")) {

                // Refreshes the grid only for the current gateway and only when its device list is
                // non-empty; an empty list leaves the grid unchanged.
                if(gatewayId != null && !gatewayId.isEmpty()) {
                    if(Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                        if (Account.getApiClient().getCurrentGateway().getDevices().size() > 0) {
                            if(groupDeviceGridAdapter != null) {
                                groupDeviceGridAdapter.updateDevices(Account.getApiClient().getCurrentGateway().getDevices());
                            }
                        }
                    }
                }

            } else if(intent.getAction().equals("onCreateGroupSuccess")) {
                // The new group's id arrives in the "id" extra. If the group is already known, it
                // is opened at once. If not, its id is stored as pending, and onDeviceReceived
                // opens it when the group arrives.
                if(gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                    String deviceId = "";

                    if (intent.hasExtra("id")) {
                        deviceId = intent.getStringExtra("id");
                    }
                    if (!deviceId.isEmpty()) {
                        if (Account.getApiClient().getCurrentGateway() != null) {
                            Device device = Account.getApiClient().getCurrentGateway().findDevice(deviceId);

                            MainActivity mainActivity = (MainActivity) App.currentActivity;
                            if(device != null) {
                                // A name mismatch is only logged; the group is opened either way.
                                if(!device.getName().equals(newGroupName)) {
                                    Log.w("DeviceDetailsFragment", "BroadcastReceiver - onCreateGroupSuccess - device name is different to newGroupName");
                                }
                                if (pendingDismiss) {
                                    dismiss();
                                }
                                newGroupName = "";
                                mainActivity.setReturnToGroups(true);
                                mainActivity.showDevice(device.getId(), Constants.createGroupAction);
                            } else {
                                mainActivity.setReturnToGroups(true);
                                mainActivity.setPendingGroupId(deviceId);
                                Log.w("DeviceDetailsFragment", "BroadcastReceiver - onCreateGroupSuccess - device is null");
                            }
                        }
                    }
                }
            } else if(intent.getAction().equals("onCreateGroupError")) {
                // Shown for any create-group error, whatever the gateway.
                App.showErrorPopup(getResources().getString(R.string.error_message_create_group_failed_title),
                        getResources().getString(R.string.error_message_create_group_failed_message), rootView);
            } else if(intent.getAction().equals("onLogout")) {
                // Logout removes this fragment through a fragment transaction instead of calling
                // dismiss.
                getActivity().getSupportFragmentManager().beginTransaction().remove(DeviceDetailsFragment.this).commit();
            } else if(intent.getAction().equals("onBackPressed")) {
                // ignored
            } else if(intent.getAction().equals("onDeviceDeleted")) {

                if(!gatewayId.isEmpty() && gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                    String deviceId = "";

                    if(intent.hasExtra("deviceId")) {
                        deviceId = intent.getStringExtra("deviceId");
                    }


                    // This device was deleted: for a group, membership is refreshed first, and
                    // then the dialog closes.
                    if (!DeviceDetailsFragment.this.deviceId.isEmpty() && deviceId.equals(DeviceDetailsFragment.this.deviceId)) {
                        if (DeviceDetailsFragment.this.device.isSpecialDevice() && Account.getApiClient().getCurrentGateway().getGagentSupported()) {
                            Account.getApiClient().getCurrentGateway().refreshGroupMembership();
                        }
                        dismiss();
                    } else if (!deviceId.equals(DeviceDetailsFragment.this.deviceId)) {
                        if (DeviceDetailsFragment.this.device != null && DeviceDetailsFragment.this.device.isSpecialDevice()) {
                            if (Account.getApiClient().getCurrentGateway().getGagentSupported()) {
                                Account.getApiClient().getCurrentGateway().determineGroupMembership(DeviceDetailsFragment.this.device);
                            }

                            if (Account.getApiClient().getCurrentGateway().getGagentSupported()) {
                                if (groupDeviceGridAdapter != null) {
                                    groupDeviceGridAdapter.updateDevices(Account.getApiClient().getCurrentGateway().getDevices());
                                    Log.i("DeviceDetailsFragment", "BroadcastReceiver - onDeviceDeleted - groupDeviceGridAdapter devices updated");
                                } else {
                                    Log.w("DeviceDetailsFragment", "BroadcastReceiver - onDeviceDeleted - groupDeviceGridAdapter is null");
                                }
                            }
                        }
                        if (DeviceDetailsFragment.this.device != null && !DeviceDetailsFragment.this.device.isSpecialDevice()) {
                            if(DeviceDetailsFragment.this.device.getControlEndpoint().hasCluster("0004")) {
                                if (Account.getApiClient().getCurrentGateway().getGagentSupported()) {
                                    Account.getApiClient().getCurrentGateway().refreshGroupMembership();
                                }

                                if (Account.getApiClient().getCurrentGateway().getGagentSupported()) {
                                    if (groupListAdapter != null) {
                                        groupListAdapter.notifyDataSetChanged();
                                        Log.i("DeviceDetailsFragment", "BroadcastReceiver - onDeviceDeleted - groupListAdapter notified");
                                    } else {
                                        Log.w("DeviceDetailsFragment", "BroadcastReceiver - onDeviceDeleted - groupListAdapter is null");
                                    }
                                }
                            }
                        }
                    } else {
                        // Reached only when the broadcast id and this fragment's id are both
                        // empty; an empty broadcast id against a non-empty fragment id takes the
                        // previous branch.
                        Log.w("DeviceDetailsFragment", "BroadcastReceiver - onDeviceDeleted - deviceId missing in broadcast");
                    }
                } else {
                    Log.i("DeviceDetailsFragment", "BroadcastReceiver - onDeviceDeleted - does not belong to current gateway");
                }
            } else if (intent.getAction().equals("onDeleteDeviceError")) {
                // A delete error for the current gateway is only logged; no message is shown to
                // the user.
                if(!gatewayId.isEmpty() && gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                    Log.w("DeviceDetailsFragment", "BroadcastReceiver - onDeleteDeviceError - TODO");
                }
            } else {
                Log.w("DeviceDetailsFragment", "BroadcastReceiver - NOT IMPLEMENTED ! " + intent.getAction());
            }
        }
    };
}
