/*
 * Feeds a GridView with one tile per smart-home device, plus an optional trailing tile for adding
 * or pairing a device, and lets the user filter, edit and control devices from those tiles.
 * updateDevices, applyMode and setSearchText pass a constraint to one cached Filter, which derives
 * the visible list from the unfiltered one and notifies the grid. getView then recycles or
 * inflates a tile and fills it in one of two ways: renderActionValuesBar builds switches, sliders,
 * buttons and readings from the control endpoint's clusters, and renderSmartModeBar builds alert,
 * snapshot and siren toggles for one smart rule. Commands go out as maps through the session's
 * sendObjectAsync and saveRule. The editing flag and editPosition, set by changeEditing, lock
 * every other tile while one tile shows its edit face.
 */
package com.teldatec.ozom.helpers.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.MainActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.helpers.views.ProgressSeekBar;
import com.teldatec.ozom.helpers.views.SwitchButton;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Constants;
import com.teldatec.ozom.model.Device;
import com.teldatec.ozom.model.DeviceCommand;
import com.teldatec.ozom.model.DeviceProperty;
import com.teldatec.ozom.model.Endpoint;
import com.teldatec.ozom.model.Rule;
import com.teldatec.ozom.websocket.DeviceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DeviceGridAdapter extends BaseAdapter implements Filterable {

    /**
     * Used to inflate layouts, read resources, build views at runtime and fetch system services.
     * The inner holders' field initializers also read it, so it must be set before any holder
     * exists; the constructor assigns it first, and holders are created only in getView.
     */
    private Context context;
    /**
     * Obtained in the constructor. getView inflates grid_device and grid_new_device with it,
     * passing the parent with attachToRoot false so the grid's layout params apply without
     * attaching the view twice.
     */
    private LayoutInflater inflater;
    /**
     * The list the grid currently shows. publishResults replaces it with each filter result, and
     * getCount, getItem and getView read it. It starts as the same object as allDevices, so every
     * device is shown until the first filter run.
     */
    private ArrayList<Device> devices;
    /**
     * Unfiltered source list that performFiltering reads and updateDevices replaces. For the
     * all-devices constraint the filter result is this very list, not a copy.
     */
    private ArrayList<Device> allDevices;
    private WindowManager windowManager;

    /**
     * Constraint handed to the filter. It starts as the all-devices label, so the first equals
     * call in setSearchText has a non-null receiver. Dashboard mode restores that label when the
     * text is empty, and smart-modes mode forces the smart-modes label.
     */
    private String searchText = Constants.allDevicesLabel;
    /**
     * True while one tile shows its edit face. Device controls are then built disabled and the
     * settings click does nothing; the value is read at render time, so a redraw must follow any
     * change.
     */
    private boolean editing;
    /**
     * Smart rule chosen for the smart-modes page. While it is null, renderSmartModeBar only
     * empties and hides the values bar, leaving the action bar as getView cleared it.
     */
    private String smartRuleId;
    /**
     * Adapter position of the tile in edit mode, or -1 when there is none. isEnabled and
     * areAllItemsEnabled use it to lock every other tile.
     */
    private int editPosition;
    /**
     * Selects the on/off control style in renderActionValuesBar. True gives a text-showing
     * SwitchButton, or a ToggleButton before API 14, with a fixed width. False gives a
     * SwitchButton without text that fills the bar's height.
     */
    private boolean toggleMode = false;
    /**
     * Page the adapter renders for, compared with the dashboard and smart-modes page constants.
     * getView and applyMode call equals on it, so it has to stay non-null once tiles are drawn.
     */
    private String mode;
    /**
     * When true, one extra item follows the devices and is drawn as the add-device or pairing
     * tile. getCount, getViewTypeCount and getItemViewType all read it.
     */
    private boolean footerVisible;
    /**
     * Built lazily by getFilter and then reused for the adapter's whole lifetime.
     */
    private Filter deviceFilter;

    /**
     * Caches the views of one device tile so a recycled tile can be refilled without repeated
     * lookups. getView stores it as the tile's tag and tells it apart from the footer by its
     * class.
     */
    public class GridViewHolder {
        RelativeLayout gridLayout = null;
        LinearLayout leftLayout = null;
        RelativeLayout headerLayout = null;
        LinearLayout rightLayout = null;
        /**
         * These initial views live only until the constructor body runs. Each is then replaced by
         * the inflated layout's view, and an id the layout lacks leaves null in its place.
         */
        ImageView deviceIcon = new ImageView(context);
        TextView consumptionText = new TextView(context);
        ImageView statusIcon = new ImageView(context);
        ImageView batteryIcon = new ImageView(context);
        ImageButton settingsButton = new ImageButton(context);
        com.readystatesoftware.viewbadger.BadgeView badge;
        TextView titleText = new TextView(context);
        TextView descriptionText = new TextView(context);
        LinearLayout actionBar = new LinearLayout(context);
        LinearLayout valuesBar = new LinearLayout(context);

        /**
         * Resolves every child of the inflated tile. Most views are looked up under gridLayout,
         * but rightLayout is looked up under headerLayout, so the layout must nest those ids that
         * way.
         */
        public GridViewHolder(View view) {
            this.gridLayout = (RelativeLayout) view.findViewById(R.id.gridLayout);
            this.leftLayout = (LinearLayout) this.gridLayout.findViewById(R.id.gridLayoutLeft);
            this.headerLayout = (RelativeLayout) this.gridLayout.findViewById(R.id.gridLayoutHeader);
            this.rightLayout = (LinearLayout) this.headerLayout.findViewById(R.id.gridLayoutRight);
            this.deviceIcon = (ImageView) this.gridLayout.findViewById(R.id.imageView_device_icon);
            this.consumptionText = (TextView) this.gridLayout.findViewById(R.id.textView_device_consumption);
            this.statusIcon = (ImageView) this.gridLayout.findViewById(R.id.imageView_device_status_icon);
            this.batteryIcon = (ImageView) this.gridLayout.findViewById(R.id.imageView_device_battery_icon);
            this.settingsButton = (ImageButton) this.gridLayout.findViewById(R.id.btn_device_settings);
            // The badge is attached to the settings button. getView shows it with the device's
            // active count and hides it when the count is "0".
            this.badge = new com.readystatesoftware.viewbadger.BadgeView(context, this.settingsButton);
            this.badge.setTextSize(12f);
            this.titleText = (TextView) this.gridLayout.findViewById(R.id.textView_device_title);
            this.descriptionText = (TextView) this.gridLayout.findViewById(R.id.textView_device_description);
            this.actionBar = (LinearLayout) this.gridLayout.findViewById(R.id.device_action_bar);
            this.valuesBar = (LinearLayout) this.gridLayout.findViewById(R.id.device_values_bar);
        }

    }

    /**
     * Caches the footer tile's views so a recycled footer can be told apart from a device tile by
     * the class of its tag and refilled in place.
     */
    public class FooterViewHolder {
        RelativeLayout footerLayout = null;
        ImageView newDeviceIcon = new ImageView(context);
        TextView newDeviceLabel = new TextView(context);

        /**
         * All three footer views are looked up directly under the inflated root.
         */
        public FooterViewHolder(View view) {
            this.footerLayout = (RelativeLayout) view.findViewById(R.id.gridLayout_new_device);
            this.newDeviceIcon = (ImageView) view.findViewById(R.id.imageView_new_device_icon);
            this.newDeviceLabel = (TextView) view.findViewById(R.id.textView_new_device_label);
        }
    }

    /**
     * Takes the given list as both the filtered and the unfiltered source without copying it. The
     * adapter starts on the dashboard page, not editing, with no edited position; the footer stays
     * hidden until setFooterVisible is called.
     */
    public DeviceGridAdapter(Context org, ArrayList<Device> objects) {
        this.context = org;
        this.allDevices = objects;
        // Sharing the object means the grid lists every device until a filter result replaces
        // devices.
        this.devices = allDevices;
        this.setMode(Constants.dashboardPage);
        this.windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.setEditing(false);
        this.editPosition = -1;
    }

    /**
     * Replaces the source list and re-applies the current search text, so the grid refreshes
     * through the filter's publishResults rather than directly. A null list falls back to the
     * current gateway's device list. If that is unavailable too, the method returns and the old
     * list stays.
     */
    public void updateDevices(ArrayList<Device> newDevices) {
        if (newDevices == null) {
            Log.w("DeviceGridAdapter", "updateDevices - newDevices is null");
            if (Account.getApiClient().getCurrentGateway() != null &&
                    Account.getApiClient().getCurrentGateway().getDevices() != null) {
                // The gateway's own list object becomes the source, not a copy of it.
                newDevices = Account.getApiClient().getCurrentGateway().getDevices();
                Log.w("DeviceGridAdapter", "updateDevices - newDevices is null - replaced by currentgateway devicelist");
            } else {
                Log.w("DeviceGridAdapter", "updateDevices - newDevices is null AND currentgateway devicelist is null => return");
                return;
            }
        }
        synchronized (allDevices) {
            allDevices = newDevices;
        }
        // Filtering is asynchronous, so devices and getCount change only when publishResults runs
        // later, not before this method returns.
        getFilter().filter(searchText);
    }

    /**
     * Returns the device at the position, or null when the list is null or the position lies past
     * its end. The footer's position, when the footer is shown, falls in that second case.
     */
    @Override
    public Object getItem(int position) {
        if (this.devices != null && this.devices.size() > position) {
            return this.devices.get(position);
        } else {
            if (this.devices != null && this.devices.size() <= position) {
                Log.d("DeviceGridAdapter", "getItem - size < position - position: " + position + "; devicessize: " + this.devices.size());
            } else {
                Log.w("DeviceGridAdapter", "getItem - this.devices is null");
            }
            return null;
        }
    }

    /**
     * The id is the position itself, so a device's id changes whenever filtering removes or
     * reorders entries. The value is -1 only while the visible list is null.
     */
    @Override
    public long getItemId(int position) {
        return this.devices != null ? position : -1;
    }

    /**
     * Re-runs the filter for the current mode. Dashboard keeps the user's search text, restoring
     * the all-devices label if the text is empty. Smart modes always filter with the smart-modes
     * label. Any other mode leaves the filter untouched.
     */
    public void applyMode() {
        if (this.mode.isEmpty() && this.getMode() == null) {
            this.setMode(Constants.dashboardPage);
        }
        if (this.getMode().equals(Constants.dashboardPage)) {
            if (this.searchText == null || (this.searchText != null && this.searchText.isEmpty())) {
                this.searchText = Constants.allDevicesLabel;
            }
            getFilter().filter(this.searchText);
        } else if (this.getMode().equals(Constants.smartModesPage)) {
            this.searchText = Constants.smartModesLabel;
            getFilter().filter(Constants.smartModesLabel);
        }
    }



    /**
     * Two types while the footer is shown: device tiles are type 0 and the footer is type 1.
     * Otherwise BaseAdapter's single type applies. The grid keeps recycled views separately per
     * type.
     */
    @Override
    public int getViewTypeCount() {
        if (this.isFooterVisible()) {
            return 2;
        } else {
            return super.getViewTypeCount();
        }
    }

    /**
     * Only the last position can be the footer. For example, with 5 devices and the footer
     * visible, getCount is 6 and position 5 returns 1; every other position gets BaseAdapter's
     * type 0.
     */
    @Override
    public int getItemViewType(int position) {
        if (this.isFooterVisible() && position == (this.getCount() - 1)) {
            return 1;
        } else {
            return super.getItemViewType(position);
        }
    }

    /**
     * Builds either the footer or a device tile. The footer shows a pairing animation or the
     * add-device icon, depending on the gateway status. A device tile is filled from its property,
     * status and badge, and its action bar is rebuilt for the current mode. An out-of-range
     * position or missing device data yields an empty ViewSwitcher instead of a tile.
     */
    @Override
    public View getView(int position, View grid, ViewGroup parent) {
        if (this.getItemViewType(position) == 1) {
            FooterViewHolder gridViewHolderFooter = null;

            // a recycled device tile cannot be reused as footer
            if(grid == null || (grid != null && grid.getTag() == null) || (grid != null && grid.getTag() != null && grid.getTag() instanceof GridViewHolder)) {
                // A fresh footer is also inflated for a recycled view tagged with a
                // GridViewHolder, because its children do not carry the footer ids.
                grid = this.inflater.inflate(R.layout.grid_new_device, parent, false);
                gridViewHolderFooter = new FooterViewHolder(grid);
                grid.setTag(gridViewHolderFooter);
            } else {
                if (grid != null && grid.getTag() != null) {
                    if (grid.getTag() instanceof FooterViewHolder) {
                        gridViewHolderFooter = (FooterViewHolder) grid.getTag();
                    } else {
                        Log.w("DeviceGridAdapter", "getView - grid.getTag() is not instanceof GridViewHolderFooter but: " + String.valueOf(grid.getTag().getClass()));
                    }
                } else {
                    Log.w("DeviceGridAdapter", "grid or grid.getTag() is null");
                }
            }

            final AnimationDrawable pairingAnimation = new AnimationDrawable();

            // Without a current gateway or gateway status, the footer is returned with its
            // inflated or recycled content unchanged, and a warning is logged.
            if (Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getStatus() != null) {

                if (gridViewHolderFooter != null) {
                    // Pairing status makes the icon a looping pairing animation and sends taps to
                    // the activity's pairing handler. Any other status shows the add-device icon
                    // and sends taps to onAddDeviceTileClick.
                    if (Account.getApiClient().getCurrentGateway().getStatus().equals(Constants.pairingStatus)) {
                        if (gridViewHolderFooter.newDeviceIcon != null) {
                            // The animation drawable is set only when the icon does not already
                            // hold one. Repeated getView calls therefore keep the running
                            // animation instead of restarting it from its first frame.
                            if (gridViewHolderFooter.newDeviceIcon.getDrawable() == null ||
                                    (gridViewHolderFooter.newDeviceIcon.getDrawable() != null &&
                                            !(gridViewHolderFooter.newDeviceIcon.getDrawable() instanceof AnimationDrawable))) {
                                gridViewHolderFooter.newDeviceIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.pairing_animation));
                            }

                            if (gridViewHolderFooter.newDeviceIcon.getDrawable() != null) {
                                // The cast relies on the pairing_animation resource producing an
                                // AnimationDrawable. start is called only when the animation is
                                // not already running.
                                AnimationDrawable runningAnimation = (AnimationDrawable) gridViewHolderFooter.newDeviceIcon.getDrawable();
                                if (runningAnimation != null && !runningAnimation.isRunning()) {
                                    runningAnimation.start();
                                }
                            } else {
                                Log.wtf("DeviceGridAdapter", "getView - gridViewHolderFooter.newDeviceIcon.getDrawable() is NULL");
                            }

                        }

                        if (gridViewHolderFooter.newDeviceLabel != null) {
                            // While pairing, the label switches to the pairing text.
                            gridViewHolderFooter.newDeviceLabel.setText(this.context.getResources().getString(R.string.grid_new_device_label_pairing));
                        }

                        if (gridViewHolderFooter.footerLayout != null) {
                            // The listener is set on every bind, so a reused footer never keeps
                            // the action of its previous state. The handler casts the current
                            // activity to MainActivity.
                            gridViewHolderFooter.footerLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (App.currentActivity != null) {
                                        MainActivity activity = (MainActivity) App.currentActivity;
                                        activity.onPairingTileClick();
                                    } else {
                                        Log.wtf("DeviceGridAdapter", "getView - gridViewHolderFooter - onClick while pairing - App.currentActivity is NULL");
                                    }
                                }
                            });
                        }
                    } else {
                        if (pairingAnimation != null && pairingAnimation.isRunning()) {
                            pairingAnimation.stop();
                        }

                        if (gridViewHolderFooter.newDeviceIcon != null) {
                            // The static icon replaces the pairing animation drawable on a reused
                            // footer, so no animation stays visible once pairing ends.
                            gridViewHolderFooter.newDeviceIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.add_device_panel_icon));
                        }

                        if (gridViewHolderFooter.newDeviceLabel != null) {
                            // The label uses the roc text when the current gateway's branch flag
                            // is set, and the default add-device text otherwise.
                            if (Account.getApiClient() != null &&
                                    Account.getApiClient().getCurrentGateway() != null &&
                                    Account.getApiClient().getCurrentGateway().getRocBranchFlag()) {
                                gridViewHolderFooter.newDeviceLabel.setText(this.context.getResources().getString(R.string.grid_new_device_label_roc));
                            } else {
                                gridViewHolderFooter.newDeviceLabel.setText(this.context.getResources().getString(R.string.grid_new_device_label));
                            }
                        }

                        if (gridViewHolderFooter.footerLayout != null) {
                            gridViewHolderFooter.footerLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (App.currentActivity != null) {
                                        MainActivity activity = (MainActivity) App.currentActivity;
                                        activity.onAddDeviceTileClick();
                                    } else {
                                        Log.wtf("DeviceGridAdapter", "getView - gridViewHolderFooter - onClick - App.currentActivity is NULL");
                                    }
                                }
                            });

                        }
                    }
                } else {
                    Log.wtf("DeviceGridAdapter", "getView - gridViewHolderFooter is NULL");
                }

            } else {
                // The message records whether the gateway is missing or only its status is.
                Log.w("DeviceGridAdapter", "getView - gridViewHolderFooter - Account.getDeviceManager().getCurrentGateway() != null: " + (Account.getApiClient().getCurrentGateway() != null)
                        + ((Account.getApiClient().getCurrentGateway() != null) ? (" - Account.getDeviceManager().getCurrentGateway().getStatus() != null: " + (Account.getApiClient().getCurrentGateway().getStatus() != null)) : ""));
            }

        } else {
            // Each fallback here returns a bare ViewSwitcher with no tag. If the grid recycles
            // one, the tag-null check below inflates a real tile instead of reusing the empty
            // view.
            if (this.devices.size() <= 0) {
                Log.w("DeviceGridAdapter", "getView - Problem - devices size" + String.valueOf(this.devices.size()));
                grid = new ViewSwitcher(this.context);

            } else if (this.devices.size() <= position) {
                Log.w("DeviceGridAdapter", "getView - Problem - devices size < position");
                grid = new ViewSwitcher(this.context);

            } else {
                // A null device at this position, or a device without a DeviceProperty, also falls
                // back to an empty ViewSwitcher.
                final Device device = this.devices.get(position);

                if (device == null) {
                    Log.w("DeviceGridAdapter", "getView - Problem - device is null");
                    grid = new ViewSwitcher(this.context);

                } else {
                    // The DeviceProperty supplies the tile's colours, icons, name and warning
                    // text, here and in both render methods.
                    final DeviceProperty deviceProperty = device.getDeviceProperty();

                    if (deviceProperty == null) {
                        Log.w("DeviceGridAdapter", "getView - Problem - deviceProperty is null");
                        grid = new ViewSwitcher(this.context);

                    } else {
                        // A recycled view whose tag is null or a FooterViewHolder is replaced by a
                        // freshly inflated grid_device. Only a GridViewHolder tag lets the view be
                        // reused.
                        GridViewHolder gridViewHolder = null;

                        // a recycled footer tile cannot be reused as device tile
                        if(grid == null || (grid != null && grid.getTag() == null) || (grid != null && grid.getTag() != null && grid.getTag() instanceof FooterViewHolder)) {
                            grid = this.inflater.inflate(R.layout.grid_device, parent, false);
                            gridViewHolder = new GridViewHolder(grid);
                            grid.setTag(gridViewHolder);
                        } else {
                            if (grid != null && grid.getTag() != null) {
                                if (grid.getTag() instanceof GridViewHolder) {
                                    gridViewHolder = (GridViewHolder) grid.getTag();
                                } else {
                                    Log.wtf("DeviceGridAdapter", "getView - grid.getTag() is not instanceof GridViewHolder but: " + String.valueOf(grid.getTag().getClass()));
                                }
                            } else {
                                Log.w("DeviceGridAdapter", "grid or grid.getTag() is null");
                            }
                        }

                        // The holder is null only when the recycled tag has some third type. That
                        // case is logged and an empty switcher is returned.
                        if (gridViewHolder == null) {
                            Log.wtf("DeviceGridAdapter", "getView - gridViewHolder is null");
                            grid = new ViewSwitcher(this.context);
                        } else {
                            // Every visual property is rewritten on each bind, because a recycled
                            // tile still carries the colours, icon, badge and listeners of the
                            // device it showed before.
                            grid.setBackgroundColor(this.context.getResources().getColor(deviceProperty.getBackgroundColorResource()));

                            // A zero resource id means the property has no inactive icon, and the
                            // previous icon then stays. renderActionValuesBar may later switch the
                            // icon to the active one or to a blink animation.
                            if (gridViewHolder.deviceIcon != null && deviceProperty != null && deviceProperty.getInactiveIconResource() != 0) {
                                gridViewHolder.deviceIcon.setImageResource(deviceProperty.getInactiveIconResource());
                            }
                            if (gridViewHolder.statusIcon != null) {
                                // A device whose rxOnWhenIdle is false gets the sleeping-signal
                                // icon. True or unknown (null) uses the device store's icon for
                                // the device's status and primary endpoint type.
                                if (device.getRxOnWhenIdle() != null && !device.getRxOnWhenIdle()) {
                                    gridViewHolder.statusIcon.setImageResource(R.drawable.signal_strength_zzz);
                                } else {
                                    gridViewHolder.statusIcon.setImageResource(Account.getApiClient().getDeviceStore().getSignalIcon(device.status, device.primaryEndpointType));
                                }

                            } else {
                                Log.w("DeviceGridAdapter", "getView - gridViewHolder.imageViewStatus == null");
                            }

                            // Title and description use the property's text colour. The
                            // description is the property's name resource, not the device's own
                            // data.
                            gridViewHolder.titleText.setTextColor(this.context.getResources().getColor(deviceProperty.getColorResource()));
                            gridViewHolder.titleText.setText(device.name);

                            gridViewHolder.descriptionText.setTextColor(this.context.getResources().getColor(deviceProperty.getColorResource()));
                            gridViewHolder.descriptionText.setText(this.context.getResources().getString(deviceProperty.getNameResource()));

                            // activeCount is compared as a string. "0" hides the badge; any other
                            // value, for example "2", shows it as "+2" in the blue_corp colour on
                            // a translucent white background.
                            if (device.getActiveCount().equals("0")) {
                                if (gridViewHolder.badge.isShown()) {
                                    gridViewHolder.badge.hide(true);
                                }
                            } else {
                                gridViewHolder.badge.setVisibility(View.VISIBLE);
                                gridViewHolder.badge.setText(String.format("+%s", device.getActiveCount()));
                                gridViewHolder.badge.setTextColor(this.context.getResources().getColor(R.color.blue_corp));
                                gridViewHolder.badge.setBadgeBackgroundColor(this.context.getResources().getColor(R.color.eighty_percent_white_transparent));
                                // On API 21 and later the badge's z value is set to 10 so it draws
                                // above the neighbouring views of the tile. Earlier versions have
                                // no Z property.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    Log.i("DeviceGridAdapter", "getView - badgeAlert - badgeAlert.getZ(): " + gridViewHolder.badge.getZ());
                                    gridViewHolder.badge.setZ(10);
                                }
                                gridViewHolder.badge.show(true);
                            }

                            // Cleared here because only a 0702 current_consumption value writes
                            // it. Without this, other devices would show a reused tile's old
                            // reading.
                            gridViewHolder.consumptionText.setText("");

                            // All listeners are cleared first, so the smart-modes page, which sets
                            // none, leaves no dashboard settings action on a recycled tile.
                            gridViewHolder.leftLayout.setOnClickListener(null);
                            gridViewHolder.headerLayout.setOnClickListener(null);
                            gridViewHolder.rightLayout.setOnClickListener(null);
                            gridViewHolder.valuesBar.setOnClickListener(null);

                            if (this.getMode().equals(Constants.dashboardPage)) {
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                    // Tiles that isEnabled rejects are dimmed to 30% opacity:
                                    // every tile except the edited one, or all tiles while the
                                    // gateway reports cached data. setAlpha exists only from API
                                    // 11.
                                    if (this.isEnabled(position)) {
                                        grid.setAlpha(1f);
                                    } else {
                                        grid.setAlpha(0.3f);
                                    }
                                }

                                // The right header part is shown again in case the smart-modes
                                // page hid it on this recycled tile.
                                if (gridViewHolder.rightLayout.getVisibility() == View.INVISIBLE) {
                                    gridViewHolder.rightLayout.setVisibility(View.VISIBLE);
                                }
                                // The cast requires the grid_device layout root to be a
                                // ViewSwitcher, the same type changeEditing expects for a tile.
                                final ViewSwitcher gridFinal = (ViewSwitcher) grid;
                                // One listener opens the device's settings by id. It does nothing
                                // while any tile is in edit mode or when the device is cached, and
                                // it logs if the device or the current activity is missing.
                                View.OnClickListener onSettingsClickListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (device != null && App.currentActivity != null) {
                                            if (!isEditing() && !device.isCached()) {
                                                MainActivity activity = (MainActivity) App.currentActivity;
                                                activity.trackEvent(R.string.google_analytics_action_dashboard_edit, R.string.google_analytics_category_dashboard);
                                                if (device.getDeviceProperty().getNameResource() == R.string.anotherSmartDeviceDeviceLabelResource) {
                                                }
                                                activity.openDeviceSettings(device.getId());
                                            }
                                        } else {
                                            Log.wtf("DeviceGridAdapter", "onSettingsClickListener - onClick - device null or App.currentActivity NULL");
                                        }
                                    }
                                };
                                // The same listener serves four areas. The action bar is not among
                                // them, so its controls keep their own click handling.
                                gridViewHolder.leftLayout.setOnClickListener(onSettingsClickListener);
                                gridViewHolder.headerLayout.setOnClickListener(onSettingsClickListener);
                                gridViewHolder.rightLayout.setOnClickListener(onSettingsClickListener);
                                gridViewHolder.valuesBar.setOnClickListener(onSettingsClickListener);
                            } else if (this.getMode().equals(Constants.smartModesPage)) {
                                if (gridViewHolder.rightLayout.getVisibility() == View.VISIBLE) {
                                    gridViewHolder.rightLayout.setVisibility(View.INVISIBLE);
                                }

                                ((ViewSwitcher) grid).setDisplayedChild(0);
                            }

                            // Both bars are emptied before rendering because the render methods
                            // only add to them. Without this step, each rebind of a recycled tile
                            // would add another set of controls.
                            gridViewHolder.actionBar = clearChildren(gridViewHolder.actionBar);
                            gridViewHolder.valuesBar = clearChildren(gridViewHolder.valuesBar);

                            if (this.getMode().equals(Constants.dashboardPage)) {
                                // Both render methods return the same LinearLayout they received,
                                // so these assignments leave the holder's reference unchanged.
                                gridViewHolder.actionBar = renderActionValuesBar(gridViewHolder, device);
                            } else if (this.getMode().equals(Constants.smartModesPage)) {
                                gridViewHolder.actionBar = renderSmartModeBar(gridViewHolder, device);
                            }
                        }

                    }
                }

            }
        }

        // The result is the footer, a device tile or an empty ViewSwitcher.
        return grid;
    }

    /**
     * False while any tile is in edit mode, which tells the grid that some positions are not
     * clickable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return !(this.editPosition > -1);
    }

    /**
     * With editPosition 3, only position 3 is enabled; with -1, every position is. Independently
     * of that, every position is disabled while the current gateway reports cached data. With no
     * API client or no gateway, the cache check passes.
     */
    @Override
    public boolean isEnabled(int position) {
        return (position == this.editPosition || this.editPosition == -1)
                && (Account.getApiClient() == null || Account.getApiClient().getCurrentGateway() == null || !Account.getApiClient().getCurrentGateway().getCached());
    }

    @Override
    public Filter getFilter() {
        // One Filter is created on first use and reused. A newer search therefore replaces a
        // pending one instead of running beside it.
        if (this.deviceFilter != null) {
            return this.deviceFilter;
        }
        // Android runs performFiltering on a worker thread and publishResults on the UI thread, so
        // devices is replaced only on the UI thread.
        Filter filter = new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The result list becomes devices directly. For the all-devices constraint it is
                // allDevices itself, so both fields then point to the same list.
                devices = (ArrayList<Device>) results.values; // has the filtered values
                // An empty result invalidates the data set instead of only signalling a change.
                if (devices.size() > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();

                // An empty constraint or the all-devices label returns the whole list. The
                // smart-modes label keeps devices whose control endpoint category is one of three
                // fixed labels. Any other text keeps devices whose category contains it,
                // case-sensitively; for example "Light" matches both "Light" and "Lights". Every
                // device needs a control endpoint with a category.
                if (constraint.length() == 0 || constraint.toString().equals(Constants.allDevicesLabel)) {
                    results.values = allDevices;
                    results.count = allDevices.size();
                } else if (constraint.length() == 0 || constraint.toString().equals(Constants.smartModesLabel)) {
                    ArrayList<Device> smartModesDevices = new ArrayList<Device>();
                    for (int i = 0; i < allDevices.size(); i++) {
                        // These three category labels decide which devices appear on the
                        // smart-modes page.
                        if (allDevices.get(i).getControlEndpoint().category.equals(Constants.intruderAlarmSystemsLabel) ||
                                allDevices.get(i).getControlEndpoint().category.equals(Constants.accessLabel) ||
                                allDevices.get(i).getControlEndpoint().category.equals(Constants.intruderAlarmCameraLabel)) {
                            smartModesDevices.add(allDevices.get(i));
                        }
                    }

                    results.values = smartModesDevices;
                    results.count = smartModesDevices.size();
                } else {
                    ArrayList<Device> filterResults = new ArrayList<Device>();
                    final String filterString = constraint.toString();

                    for (int i = 0; i < allDevices.size(); i++) {
                        if (allDevices.get(i).getControlEndpoint().category.equals(filterString) ||
                                allDevices.get(i).getControlEndpoint().category.contains(filterString)) {
                            filterResults.add(allDevices.get(i));
                        }
                    }

                    results.values = filterResults;
                    results.count = filterResults.size();
                }
                return results;
            }
        };

        // Caching the instance makes every later getFilter call return the same object.
        this.deviceFilter = filter;
        return filter;
    }

    /**
     * Removes every child and returns the same layout, so a caller can reassign a holder field in
     * one expression.
     */
    public LinearLayout clearChildren(LinearLayout linearLayout) {
        linearLayout.removeAllViews();
        return linearLayout;
    }

    /**
     * Replaces the icon with a looping two-frame animation: 500 ms on the inactive icon, then 500
     * ms on the active one, one blink per second. Each call builds a new animation, and a later
     * setImageResource on the icon replaces it.
     */
    public void blinkDeviceIcon(DeviceProperty deviceProperty, ImageView deviceIcon) {
        if (deviceProperty != null && deviceIcon != null) {
            AnimationDrawable loadingAnimation = new AnimationDrawable();
            loadingAnimation.setOneShot(false);
            Drawable mainFrame = this.context.getResources().getDrawable(deviceProperty.getInactiveIconResource());
            Drawable onFrame = this.context.getResources().getDrawable(deviceProperty.getActiveIconResource());

            loadingAnimation.addFrame(mainFrame, 500);
            loadingAnimation.addFrame(onFrame, 500);

            deviceIcon.setImageDrawable(loadingAnimation);
            loadingAnimation.start();
        } else {
            Log.w("DeviceGridAdapter", "blinkDeviceIcon - deviceProperty or imageView is null");
        }
    }

    /**
     * Fills a dashboard tile from the device's control endpoint. Each cluster in the endpoint's
     * action map may add controls to actionBar (siren off, level slider, camera, on/off switch,
     * warnings, presence and thermostat mode) and readings to valuesBar or the consumption text.
     * App-id warnings and the low-battery icon follow the loop. Clusters come in HashMap order, so
     * index-0 insertion puts a control first. The holder's action bar itself is returned.
     */
    @TargetApi(14)
    public LinearLayout renderActionValuesBar(GridViewHolder gridViewHolder, final Device device) {
        LinearLayout actionBar = gridViewHolder.actionBar;
        LinearLayout valuesBar = gridViewHolder.valuesBar;
        // The values bar is shown again because the smart-modes page sets it to GONE on the same
        // recycled tile.
        if (valuesBar.getVisibility() != View.VISIBLE) {
            valuesBar.setVisibility(View.VISIBLE);
        }
        final DeviceProperty deviceProperty = device.getDeviceProperty();
        final Endpoint endpoint = device.getControlEndpoint();

        // Every command map below carries the device id, this endpoint id and the current gateway
        // id, so a current gateway must exist when controls are built.
        final String endpointId = endpoint.endpoint;
        // zoneType is read once and compared only for cluster 0500 on app id 0402, further down.
        final String zoneType = endpoint.getZoneType();
        // Only clusters listed in actions are visited, so a cluster that appears only in values
        // adds nothing in this loop. Each cluster's action map (action name to attribute id) and
        // value map (attribute id to value) are looked up with the same cluster id.
        for (final String clusterId : endpoint.actions.keySet()) {
            final HashMap<String, String> actions = endpoint.actions.get(clusterId);
            final HashMap<String, String> values = endpoint.values.get(clusterId);

            // Clusters 0006 and 0101 use the switch branch below only when the endpoint has an app
            // id other than 0006 and at most three actions. Every other cluster, and those two
            // when the app id is null or 0006, enter this block, where only 0500, 0008 and C38A
            // render anything.
            if ((!clusterId.equals("0006") && !clusterId.equals("0101")) ||
                    endpoint.getAppId() == null || endpoint.getAppId().equals("0006")) {
                // A siren is cluster 0500 on app id 0403, or on app id 0402 when the endpoint also
                // has a warning-device cluster.
                if ((clusterId.equals("0500") && endpoint.getAppId().equals("0403")) ||
                        (clusterId.equals("0500") && endpoint.getAppId().equals("0402") && endpoint.hasWarnDeviceCluster())) {
                    // SIREN
                    if (actions != null && actions.containsKey(Constants.stopAlarmDeviceAction)) {
                        // One turn-off button is added for each action other than the stop action.
                        // Each sends the stop action, whichever action produced it. For example, a
                        // stop action plus two other actions gives two buttons.
                        for (Object onActionObj : actions.keySet()) {
                            final String onAction = onActionObj.toString();

                            if (!onAction.equals(Constants.stopAlarmDeviceAction)) {
                                String attributeId = actions.get(onAction);

                                if (values != null && values.containsKey(attributeId)) {
                                    String attributeValue = String.valueOf(values.get(attributeId));
                                    if (attributeValue != null && !attributeValue.isEmpty() && attributeValue.equals("00") ||
                                            attributeValue != null && !attributeValue.isEmpty() && attributeValue.equals("01") ||
                                            attributeValue != null) {
                                    }
                                }

                                // Each button gets its own map. The click handler adds the action
                                // key just before sending.
                                final HashMap<String, Object> data = new HashMap<String, Object>();
                                data.put("deviceId", device.getId());
                                data.put("endpoint", endpointId);
                                data.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());

                                Button buttonSirenDevice = new Button(this.context);
                                buttonSirenDevice.setBackgroundResource(R.drawable.uib_white);
                                buttonSirenDevice.setId(R.id.btn_siren);
                                buttonSirenDevice.setPadding(0, 0, 0, 0);
                                buttonSirenDevice.setTextColor(this.context.getResources().getColor(deviceProperty.getColorResource()));
                                buttonSirenDevice.setTextSize(this.context.getResources().getDimension(R.dimen.text_size_device_siren_button));
                                buttonSirenDevice.setText(this.context.getResources().getString(R.string.btn_alert_turn_off_siren));
                                buttonSirenDevice.setTransformationMethod(null);
                                // A click sends the stop-alarm command through the session
                                // asynchronously.
                                buttonSirenDevice.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        data.put("action", Constants.stopAlarmDeviceAction);
                                        Log.d("DeviceGridAdapter", "sirenButton - OnClickListener - sirenButton clicked");
                                        Account.getSession().sendObjectAsync(data);
                                    }
                                });

                                // The button is disabled while editing or when the device is
                                // cached. These flags are read at render time, so changeEditing's
                                // notifyDataSetChanged is what applies a change.
                                buttonSirenDevice.setEnabled(!this.editing && !device.isCached());

                                actionBar.addView(buttonSirenDevice);

                            }
                        }
                    }
                } else if (clusterId.equals("0008")) {
                    // LEVEL CONTROL
                    if (actions != null && actions.size() == 1) {
                        // Level control handles exactly one action. A value for its attribute sets
                        // the starting level; otherwise an empty string is used and the initial
                        // progress is kept.
                        final String onAction = actions.keySet().iterator().next().toString();
                        String attributeId = actions.get(onAction);
                        String attributeValue;

                        if (values != null && values.containsKey(attributeId)) {
                            attributeValue = String.valueOf(values.get(attributeId));
                        } else {
                            attributeValue = "";
                        }

                        // The command carries that single action. onStopTrackingTouch adds the
                        // chosen level before sending.
                        final HashMap<String, Object> data = new HashMap<String, Object>();
                        data.put("action", onAction);
                        data.put("deviceId", device.getId());
                        data.put("endpoint", endpointId);
                        data.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());

                        ProgressSeekBar progressSeekBar = new ProgressSeekBar(this.context);
                        // The level is treated as a 0 to 100 percentage: the bar's maximum is 100,
                        // and only parsed values in that range are applied.
                        progressSeekBar.setMax(100);

                        LinearLayout.LayoutParams seekBarLayoutParams = new LinearLayout.LayoutParams((int) this.context.getResources().getDimension(R.dimen.width_seekbar_dim_device), ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Each side is padded by the approximate thumb width from a dimension
                        // resource.
                        progressSeekBar.setPadding(this.context.getResources().getDimensionPixelSize(R.dimen.width_seekbar_circle_approximate),
                                this.context.getResources().getDimensionPixelSize(R.dimen.width_seekbar_circle_approximate),
                                this.context.getResources().getDimensionPixelSize(R.dimen.width_seekbar_circle_approximate),
                                this.context.getResources().getDimensionPixelSize(R.dimen.width_seekbar_circle_approximate));

                        progressSeekBar.setLayoutParams(seekBarLayoutParams);

                        // Values go through String.valueOf, so a null entry arrives as the text
                        // "null" and is skipped along with the empty string. A value that fails to
                        // parse, such as "4A", is caught and leaves the progress unchanged. "75"
                        // sets 75, while "150" or "-1" is ignored.
                        if (!attributeValue.isEmpty() && !attributeValue.equals("null")) {
                            try {
                                int currentProgress = Integer.parseInt(attributeValue);
                                if (currentProgress >= 0 && currentProgress <= 100 && currentProgress != progressSeekBar.getProgress()) {
                                    progressSeekBar.setProgress(currentProgress);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Only the end of a drag sends a command, so one gesture produces one
                        // message with the final level instead of one per step.
                        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            // The current activity is cast to MainActivity for tracking.
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                ((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_dashboard_bulb_slide, R.string.google_analytics_category_dashboard);

                                int progress = seekBar.getProgress();
                                // The level goes into this slider's command map, so each drag
                                // overwrites the previous level before sending.
                                data.put("level", progress);
                                Account.getSession().sendObjectAsync(data);
                            }
                        });

                        progressSeekBar.setEnabled(!this.editing && !device.isCached());

                        // When the bar holds only the on/off switch, the slider is inserted before
                        // it. This keeps the slider first when cluster 0006 was handled before
                        // 0008; if 0008 comes first, the switch is appended after it anyway.
                        if (actionBar.getChildCount() == 1 && actionBar.getChildAt(0) instanceof CompoundButton) {
                            actionBar.addView(progressSeekBar, 0);
                        } else {
                            actionBar.addView(progressSeekBar);
                        }
                    }
                } else if (clusterId.equals("C38A")) {
                    // CAMERA
                    String streamState = values != null ? values.get("streamState") : null;
                    // A C38A stream state of "streaming" makes the device icon blink. A null value
                    // map or any other state leaves the icon as it is.
                    if (streamState != null && streamState.equals("streaming")) {
                        this.blinkDeviceIcon(deviceProperty, gridViewHolder.deviceIcon);
                    }
                    Button buttonCamera = new Button(this.context);
                    buttonCamera.setBackgroundResource(R.drawable.uib_white);
                    buttonCamera.setId(R.id.btn_camera);
                    buttonCamera.setTextColor(this.context.getResources().getColor(deviceProperty.getColorResource()));
                    buttonCamera.setTextSize(this.context.getResources().getDimension(R.dimen.device_measure_value));
                    buttonCamera.setText(this.context.getResources().getString(R.string.button_camera_text));
                    buttonCamera.setTransformationMethod(null);
                    // The camera opens only when the app is connected and the gateway is not
                    // reported offline; otherwise a popup says the function is unavailable.
                    // Because || is evaluated after the && chain, a lost app connection alone is
                    // enough to show the popup.
                    buttonCamera.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null
                                    && Account.getApiClient().getCurrentGateway().getOnline() != null
                                    && !Account.getApiClient().getCurrentGateway().getOnline() || !App.isConnected()) {
                                App.showInfoPopup(DeviceGridAdapter.this.context.getString(R.string.info_message_function_not_available_title), DeviceGridAdapter.this.context.getString(R.string.info_message_function_not_available_message), v);
                            } else {
                                MainActivity activity = (MainActivity) App.currentActivity;
                                // The camera screen is told whether the endpoint has C38B and
                                // C38D. When C38B exists, its attribute values are passed along as
                                // the camera control attributes; otherwise null is passed.
                                boolean hasC38B = endpoint.hasCluster("C38B");
                                boolean hasC38D = endpoint.hasCluster("C38D");

                                if (hasC38B) {
                                    HashMap<String, String> cameraControlAttributes = endpoint.values.get("C38B");
                                    activity.openCamera(device.getId(), device.getName(), hasC38B, cameraControlAttributes, hasC38D);
                                } else {
                                    activity.openCamera(device.getId(), device.getName(), hasC38B, null, hasC38D);
                                }
                            }
                        }
                    });

                    // Like the other controls, the button is disabled while editing or for a
                    // cached device.
                    buttonCamera.setEnabled(!this.editing && !device.isCached());

                    actionBar.addView(buttonCamera);
                }
            } else if (actions != null && actions.size() <= 3) {
                // The first key of the action map is taken as the on action and the second as the
                // off action. With a single key, the off action stays empty. The order is the
                // HashMap's key-set order.
                String onAction = "";
                String offAction = "";
                Iterator actionsIterator = actions.keySet().iterator();
                if (actionsIterator.hasNext()) {
                    onAction = actionsIterator.next().toString();
                }
                if (actionsIterator.hasNext()) {
                    offAction = actionsIterator.next().toString();
                }
                // state first holds the attribute id mapped to the on action and is then replaced
                // by that attribute's value. Without such a value it becomes empty, which leaves
                // the switch unchecked.
                String state = actions.get(onAction);
                if (values != null && values.containsKey(state)) {
                    state = String.valueOf(values.get(state));
                    if (state != null && !state.isEmpty()) {
                        // A lock (0101) reporting "02" gets an extra warning label from the device
                        // property, placed before the switch.
                        if (clusterId.equals("0101") && state.equals("02")) {
                            TextView textViewLockFreezed = new TextView(this.context);
                            textViewLockFreezed.setTextColor(context.getResources().getColor(deviceProperty.getColorResource()));
                            textViewLockFreezed.setTextSize(this.context.getResources().getDimension(R.dimen.device_measure_value));
                            textViewLockFreezed.setText(this.context.getResources().getString(deviceProperty.getWarningText()));
                            actionBar.addView(textViewLockFreezed);
                        }

                        // Raw values become Boolean text. For 0006, "00" means off and "01" means
                        // on; for 0101, "01" means off and "02" means on. The on cases also switch
                        // the tile to the active icon. Any other value is kept, and
                        // Boolean.valueOf then yields false unless it reads "true" in any case.
                        if ((clusterId.equals("0006") && state.equals("00")) ||
                                (clusterId.equals("0101") && state.equals("01"))) {
                            state = "false";
                        } else if ((clusterId.equals("0006") && state.equals("01")) ||
                                (clusterId.equals("0101") && state.equals("02"))) {
                            state = "true";

                            if (gridViewHolder.deviceIcon != null) {
                                gridViewHolder.deviceIcon.setImageResource(deviceProperty.getActiveIconResource());
                            } else {
                                Log.w("DeviceGridAdapter", "renderActionValuesBar - gridViewHolder.imageView == null");
                            }
                        }
                    } else if (state == null) {
                        state = "";
                    }
                } else {
                    // Without a value for the attribute, the switch is rendered unchecked.
                    state = "";
                }

                // The switch's listener shares this map and puts a new "action" key into it on
                // each toggle.
                final HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("deviceId", device.getId());
                data.put("endpoint", endpointId);
                data.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());
                CompoundButton buttonLampadina = null;
                if (this.toggleMode) {
                    // From API 14 the toggle style uses a themed SwitchButton that shows its text;
                    // older versions use a ToggleButton. For 0006 the texts are on and off, and
                    // locks get blank texts.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        SwitchButton temp = new SwitchButton(new ContextThemeWrapper(context, R.style.AppTheme));
                        temp.setTransformationMethod(null);
                        temp.setAllCaps(false);
                        SwitchButton switchButton = new SwitchButton(new ContextThemeWrapper(context, R.style.AppTheme));
                        buttonLampadina = switchButton;
                        switchButton.setShowText(true);
                        switchButton.setTransformationMethod(null);
                        switchButton.setAllCaps(false);
                        if (clusterId.equals("0006")) {
                            switchButton.setTextOff(this.context.getResources().getString(R.string.dashboard_tile_button_off));
                            switchButton.setTextOn(this.context.getResources().getString(R.string.dashboard_tile_button_on));
                        } else if (clusterId.equals("0101")) {
                            switchButton.setTextOff("      ");
                            switchButton.setTextOn("      ");
                        }
                    } else {
                        new ToggleButton(this.context);
                        ToggleButton toggleButton = new ToggleButton(this.context);
                        buttonLampadina = toggleButton;
                        if (clusterId.equals("0006")) {
                            toggleButton.setTextOff(this.context.getResources().getString(R.string.dashboard_tile_button_off));
                            toggleButton.setTextOn(this.context.getResources().getString(R.string.dashboard_tile_button_on));
                        } else if (clusterId.equals("0101")) {
                            toggleButton.setTextOff("      ");
                            toggleButton.setTextOn("      ");
                        }
                    }
                    // Toggle-style buttons get a fixed width from a dimension resource.
                    buttonLampadina.setWidth(this.context.getResources().getDimensionPixelSize(R.dimen.width_togglebutton_device));
                } else {
                    // The default style is a themed SwitchButton that hides its text and takes the
                    // bar's full height. For 0006, app id 0002 gets the open and closed labels and
                    // other app ids get on and off; locks get blank labels.
                    buttonLampadina = new SwitchButton(new ContextThemeWrapper(context, R.style.AppTheme));
                    ((SwitchButton) buttonLampadina).setShowText(false);
                    if (clusterId.equals("0006")) {
                        if (endpoint.getAppId().equals("0002")) {
                            ((SwitchButton) buttonLampadina).setTextOff(this.context.getResources().getString(R.string.dashboard_tile_button_closed));
                            ((SwitchButton) buttonLampadina).setTextOn(this.context.getResources().getString(R.string.dashboard_tile_button_open));
                        } else {
                            ((SwitchButton) buttonLampadina).setTextOff(this.context.getResources().getString(R.string.dashboard_tile_button_off));
                            ((SwitchButton) buttonLampadina).setTextOn(this.context.getResources().getString(R.string.dashboard_tile_button_on));
                        }
                    } else if (clusterId.equals("0101")) {
                        ((SwitchButton) buttonLampadina).setTextOff("      ");
                        ((SwitchButton) buttonLampadina).setTextOn("      ");
                    }

                    LinearLayout.LayoutParams swtButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    buttonLampadina.setLayoutParams(swtButtonLayoutParams);
                }
                // The checked state is set before the listener is attached, so showing the current
                // state does not send a command back to the gateway. The button is new on every
                // render, so no earlier listener exists.
                buttonLampadina.setChecked(Boolean.valueOf(state));
                // These final copies are what the listener captures.
                final String appId = endpoint.getAppId();
                final String finalOnAction = onAction;
                final String finalOffAction = offAction;
                // Each change first tracks an analytics event chosen by cluster and app id: bulb
                // for 0006 with 0100, plug for 0006 with 0009 or 0051, lock for 0101, and a
                // generic device event otherwise. It then sends the on or off action.
                buttonLampadina.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            if (clusterId.equals("0006") && appId.equals("0100")) {
                                ((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_dashboard_bulb_on, R.string.google_analytics_category_dashboard);
                            } else if (clusterId.equals("0006") && (appId.equals("0009") || appId.equals("0051"))) {
                                ((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_dashboard_plug_on, R.string.google_analytics_category_dashboard);
                            } else if (clusterId.equals("0101")) {
                                ((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_dashboard_lock_open, R.string.google_analytics_category_dashboard);
                            } else {
                                ((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_dashboard_device_on, R.string.google_analytics_category_dashboard);
                            }
                            // Putting the action into the shared map overwrites the previous one,
                            // so each message carries only the latest direction.
                            data.put("action", finalOnAction);
                            Log.d("DeviceGridAdapter", "toggleButton - onCheckedChanged - toggleButton SET TO TRUE");
                            Account.getSession().sendObjectAsync(data);
                        } else {
                            if (clusterId.equals("0006") && appId.equals("0100")) {
                                ((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_dashboard_bulb_off, R.string.google_analytics_category_dashboard);
                            } else if (clusterId.equals("0006") && (appId.equals("0009") || appId.equals("0051"))) {
                                ((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_dashboard_plug_off, R.string.google_analytics_category_dashboard);
                            } else if (clusterId.equals("0101")) {
                                ((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_dashboard_lock_close, R.string.google_analytics_category_dashboard);
                            } else {
                                ((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_dashboard_device_off, R.string.google_analytics_category_dashboard);
                            }
                            data.put("action", finalOffAction);
                            Log.d("DeviceGridAdapter", "toggleButton - onCheckedChanged - toggleButton SET TO FALSE");
                            Account.getSession().sendObjectAsync(data);
                        }
                    }
                });

                buttonLampadina.setEnabled(!this.editing && !device.isCached());

                actionBar.addView(buttonLampadina);
            }

            // Sensor clusters add readings: temperature (0402, or FF69 attribute 0000), humidity
            // (0405), illuminance (0400 attribute 0000) and current power (0702). Every value key
            // gets a text view, but only the branches that show a reading add it to a bar.
            if ((clusterId.equals("0402") ||
                    clusterId.equals("0405") ||
                    clusterId.equals("0403") ||
                    clusterId.equals("0702") ||
                    clusterId.equals("0400") ||
                    clusterId.equals("FF69")) && values != null) {

                for (String valueTmpKey : values.keySet()) {
                    String currentValue = values.get(valueTmpKey);
                    // The text view starts empty, so a temperature whose unit is neither C nor F
                    // shows blank.
                    TextView txtView = new TextView(this.context);
                    txtView.setTextColor(context.getResources().getColor(deviceProperty.getColorResource()));
                    txtView.setTextSize(this.context.getResources().getDimension(R.dimen.device_measure_value));
                    txtView.setText("");

                    // TEMPERATURE
                    if ((valueTmpKey.equals("temperature") && clusterId.equals("0402")) ||
                            (valueTmpKey.equals("0000") && clusterId.equals("FF69"))) {
                        ImageView temperatureImage = new ImageView(this.context);
                        temperatureImage.setImageResource(R.drawable.temperature_icon);
                        temperatureImage.setColorFilter(context.getResources().getColor(deviceProperty.getColorResource()));

                        // The temperature text follows the gateway's unit, "C" or "F" in any case;
                        // with no gateway or another unit it stays empty. FF69 values go through
                        // convertTemperatureFloat and 0402 values through convertTemperature.
                        String temperatureText = "";
                        if (currentValue != null) {
                            if (clusterId.equals("FF69")) {
                                if (Account.getApiClient().getCurrentGateway() != null &&
                                        Account.getApiClient().getCurrentGateway().getTempUnit() != null &&
                                        Account.getApiClient().getCurrentGateway().getTempUnit().equalsIgnoreCase("C")) {
                                    temperatureText = String.format("%s°C", App.convertTemperatureFloat(currentValue, "C"));
                                } else if (Account.getApiClient().getCurrentGateway() != null &&
                                        Account.getApiClient().getCurrentGateway().getTempUnit() != null &&
                                        Account.getApiClient().getCurrentGateway().getTempUnit().equalsIgnoreCase("F")) {
                                    temperatureText = String.format("%s°F", App.convertTemperatureFloat(currentValue, "F"));
                                }
                            } else {
                                if (Account.getApiClient().getCurrentGateway() != null &&
                                        Account.getApiClient().getCurrentGateway().getTempUnit() != null &&
                                        Account.getApiClient().getCurrentGateway().getTempUnit().equalsIgnoreCase("C")) {
                                    temperatureText = String.format("%s°C", App.convertTemperature(currentValue, "C"));
                                } else if (Account.getApiClient().getCurrentGateway() != null &&
                                        Account.getApiClient().getCurrentGateway().getTempUnit() != null &&
                                        Account.getApiClient().getCurrentGateway().getTempUnit().equalsIgnoreCase("F")) {
                                    temperatureText = String.format("%s°F", App.convertTemperature(currentValue, "F"));
                                }
                            }
                            txtView.setText(temperatureText);
                        }

                        // Both views go to index 0, the text first and then the image. The bar
                        // therefore starts with the icon followed by the temperature, ahead of any
                        // humidity or light reading whatever the key order.
                        valuesBar.addView(txtView, 0);
                        valuesBar.addView(temperatureImage, 0);


                        // HUMIDITY
                    } else if (valueTmpKey.equals("humidity") && clusterId.equals("0405")) {
                        // Humidity and light readings are appended after any temperature reading.
                        ImageView humidityImage = new ImageView(this.context);
                        humidityImage.setImageResource(R.drawable.drop);
                        humidityImage.setColorFilter(context.getResources().getColor(deviceProperty.getColorResource()));
                        valuesBar.addView(humidityImage);
                        // Humidity is parsed as a double and rounded to a whole number; for
                        // example "45.6" shows as "46%".
                        txtView.setText(String.format("%s%%", String.valueOf(Math.round(Double.parseDouble(currentValue)))));
                        valuesBar.addView(txtView);

                        // LIGHT
                    } else if (valueTmpKey.equals("0000") && clusterId.equals("0400")) {
                        ImageView lightImage = new ImageView(this.context);
                        lightImage.setImageResource(R.drawable.sunny18);
                        lightImage.setColorFilter(context.getResources().getColor(deviceProperty.getColorResource()));
                        valuesBar.addView(lightImage);
                        // The illuminance text is App.toLinearValue of the raw value followed by
                        // "lx".
                        txtView.setText(String.format("%slx", App.toLinearValue(currentValue)));
                        valuesBar.addView(txtView);

                        // POWER CONSUMPTION
                    } else if (valueTmpKey.equals("current_consumption") && clusterId.equals("0702")) {
                        // Current consumption goes to the header's consumption text, not the
                        // values bar, as App.roundTo of the value to one decimal followed by "W".
                        gridViewHolder.consumptionText.setText(String.format("%sW", String.valueOf(App.roundTo(Double.valueOf(currentValue), 1))));

                    } else if (valueTmpKey.equals("overall_consumption") && clusterId.equals("0702")) {

                        // PRESSURE
                    } else if (valueTmpKey.equals("pressure") && clusterId.equals("0403")) {
                        Log.d("DeviceGridAdapter", "renderActionValuesBar - " + clusterId + " - " + valueTmpKey + " - currentValue - TODO: " + currentValue);
                    } else {
                        if (currentValue != null) {
                            Log.d("DeviceGridAdapter", "renderActionValuesBar - " + clusterId + " - " + valueTmpKey + " - currentValue - TODO: " + currentValue);
                        }
                    }

                }

            }

            // For cluster "0500" with values present, the warning goes first when the bar
            // already holds exactly one control, and the icon starts blinking.
            if (clusterId.equals("0500") && values != null && ((values.containsKey("alarm1") && values.get("alarm1").equals("01")) ||
                    (endpoint.getAppId().equals("0402") && values.containsKey("alarm2") && values.get("alarm2").equals("01")))) {
                TextView warnLabel = new TextView(this.context);
                warnLabel.setTextColor(context.getResources().getColor(deviceProperty.getColorResource()));
                warnLabel.setTextSize(this.context.getResources().getDimension(R.dimen.device_measure_value));
                warnLabel.setText(this.context.getResources().getString(deviceProperty.getWarningText()));
                if (actionBar.getChildCount() == 1) {
                    actionBar.addView(warnLabel, 0);
                } else {
                    actionBar.addView(warnLabel);
                }
                // Blinking replaces any icon set earlier for this tile, including the active icon.
                this.blinkDeviceIcon(deviceProperty, gridViewHolder.deviceIcon);
            }

            // For cluster 0500 on app id 0402 with zone type 0115 or 002C, alarm1 "00" shows a
            // Home button and "01" an Away button, both white text on a transparent background.
            if (clusterId.equals("0500") && endpoint.getAppId().equals("0402") &&
                    (zoneType.equals("0115") || zoneType.equals("002C")) && values != null && values.containsKey("alarm1")) {
                if (values.get("alarm1").equals("00")) {
                    Button buttonHome = new Button(this.context);
                    buttonHome.setCompoundDrawablesWithIntrinsicBounds(null, this.context.getResources().getDrawable(R.drawable.sb_home), null, null);
                    buttonHome.setBackgroundColor(0x00000000);
                    buttonHome.setTextColor(Color.WHITE);
                    buttonHome.setText(this.context.getResources().getString(R.string.smart_button_home));
                    buttonHome.setTransformationMethod(null);
                    buttonHome.setTextSize(this.context.getResources().getDimension(R.dimen.device_measure_value));

                    actionBar.addView(buttonHome);
                } else if (values.get("alarm1").equals("01")) {
                    // The Away button takes weight 1 of the bar's free width.
                    LinearLayout.LayoutParams layoutParamsAway = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    Button buttonAway = new Button(this.context);
                    buttonAway.setLayoutParams(layoutParamsAway);
                    buttonAway.setCompoundDrawablesWithIntrinsicBounds(null, this.context.getResources().getDrawable(R.drawable.sb_away), null, null);
                    buttonAway.setBackgroundColor(0x00000000);
                    buttonAway.setTextColor(Color.WHITE);
                    buttonAway.setText(this.context.getResources().getString(R.string.smart_button_away));
                    buttonAway.setTransformationMethod(null);
                    buttonAway.setTextSize(this.context.getResources().getDimension(R.dimen.device_measure_value));
                    actionBar.addView(buttonAway);
                }
            }

            // Thermostat mode comes from attribute 0023 of FF69 on app id E001. "0" and "3" use
            // the off drawable, "1" the manual one and "2" the schedule one; manual and schedule
            // also switch to the active icon.
            if (clusterId.equals("FF69") && endpoint.getAppId().equals("E001") && values.containsKey("0023")) {
                Button modeButton = new Button(this.context);

                LinearLayout.LayoutParams layoutParamsModeButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                modeButton.setLayoutParams(layoutParamsModeButton);

                if (values.get("0023").equals("0")) {
                    modeButton.setCompoundDrawablesWithIntrinsicBounds(null, null, this.context.getResources().getDrawable(R.drawable.dp_thermostat_off), null);
                } else if (values.get("0023").equals("1")) {
                    modeButton.setCompoundDrawablesWithIntrinsicBounds(null, null, this.context.getResources().getDrawable(R.drawable.dp_thermostat_manual), null);

                    if (gridViewHolder.deviceIcon != null) {
                        gridViewHolder.deviceIcon.setImageResource(deviceProperty.getActiveIconResource());
                    } else {
                        Log.w("DeviceGridAdapter", "renderActionValuesBar - gridViewHolder.imageView == null");
                    }

                    // In manual mode, attribute 0011 is shown as a temperature in the gateway's
                    // unit. A missing or empty value, or an unknown unit, gives an empty text
                    // view.
                    if (values.containsKey("0011")) {
                        TextView txtView = new TextView(this.context);
                        txtView.setTextColor(context.getResources().getColor(deviceProperty.getColorResource()));
                        txtView.setTextSize(this.context.getResources().getDimension(R.dimen.device_measure_value));

                        String temperatureText = "";
                        if (values.get("0011") != null && !values.get("0011").isEmpty()) {
                            String currentValue = values.get("0011");
                            if (Account.getApiClient().getCurrentGateway() != null &&
                                    Account.getApiClient().getCurrentGateway().getTempUnit() != null &&
                                    Account.getApiClient().getCurrentGateway().getTempUnit().equalsIgnoreCase("C")) {
                                temperatureText = String.format("%s°C", App.convertTemperatureFloat(currentValue, "C"));
                            } else if (Account.getApiClient().getCurrentGateway() != null &&
                                    Account.getApiClient().getCurrentGateway().getTempUnit() != null &&
                                    Account.getApiClient().getCurrentGateway().getTempUnit().equalsIgnoreCase("F")) {
                                temperatureText = String.format("%s°F", App.convertTemperatureFloat(currentValue, "F"));
                            }
                        }

                        txtView.setText(temperatureText);
                        actionBar.addView(txtView);
                    }

                } else if (values.get("0023").equals("2")) {
                    modeButton.setCompoundDrawablesWithIntrinsicBounds(null, null, this.context.getResources().getDrawable(R.drawable.dp_thermostat_schedule), null);
                    if (gridViewHolder.deviceIcon != null) {
                        gridViewHolder.deviceIcon.setImageResource(deviceProperty.getActiveIconResource());
                    } else {
                        Log.w("DeviceGridAdapter", "renderActionValuesBar - gridViewHolder.imageView == null");
                    }
                } else if (values.get("0023").equals("3")) {
                    modeButton.setCompoundDrawablesWithIntrinsicBounds(null, null, this.context.getResources().getDrawable(R.drawable.dp_thermostat_off), null);
                }

                modeButton.setBackgroundColor(0x00000000);
                modeButton.setTextColor(Color.WHITE);
                modeButton.setText(this.context.getResources().getString(R.string.thermostatModeLabel));
                modeButton.setTransformationMethod(null);
                modeButton.setTextSize(this.context.getResources().getDimension(R.dimen.device_measure_value));
                // Index 0 puts the mode button before the temperature text added above.
                actionBar.addView(modeButton, 0);
            }
        }

        // For app id B0A2, a non-empty decimal from the device's 0006 onoff lookup adds a label
        // with the warning text, a space and that value. The label goes first when the bar holds
        // exactly one view, and the icon blinks.
        if ("B0A2".equals(endpoint.getAppId())){
            String tmpValue = device.getAttributeDecimal("0006", "onoff", "01");
            if (tmpValue != null && !tmpValue.isEmpty()){
                TextView warnLabel = new TextView(this.context);
                warnLabel.setTextColor(context.getResources().getColor(deviceProperty.getColorResource()));
                warnLabel.setTextSize(this.context.getResources().getDimension(R.dimen.device_measure_value));
                warnLabel.setText(String.format("%s %s", this.context.getResources().getString(deviceProperty.getWarningText()), tmpValue));
                if (actionBar.getChildCount() == 1) {
                    actionBar.addView(warnLabel, 0);
                } else {
                    actionBar.addView(warnLabel);
                }
                this.blinkDeviceIcon(deviceProperty, gridViewHolder.deviceIcon);
            }
        }

        // App id 0006 does the same but shows only the warning text. Both checks run after the
        // cluster loop, so the child count they test includes every control the loop added.
        if ("0006".equals(endpoint.getAppId())){
            String tmpValue = device.getAttributeDecimal("0006", "onoff", "01");
            if (tmpValue != null && !tmpValue.isEmpty()){
                TextView warnLabel = new TextView(this.context);
                warnLabel.setTextColor(context.getResources().getColor(deviceProperty.getColorResource()));
                warnLabel.setTextSize(this.context.getResources().getDimension(R.dimen.device_measure_value));
                warnLabel.setText(String.format("%s", this.context.getResources().getString(deviceProperty.getWarningText())));
                if (actionBar.getChildCount() == 1) {
                    actionBar.addView(warnLabel, 0);
                } else {
                    actionBar.addView(warnLabel);
                }
                this.blinkDeviceIcon(deviceProperty, gridViewHolder.deviceIcon);
            }
        }

        if (gridViewHolder.batteryIcon != null) {
            // The low-battery icon shows only when cluster 0500's low_bat attribute is "01".
            // Otherwise it is GONE, so it takes no space in the header.
            if (endpoint.hasAttributeValue("0500", "low_bat",  "01")) {
                gridViewHolder.batteryIcon.setImageResource(R.drawable.battery);
                gridViewHolder.batteryIcon.setVisibility(View.VISIBLE);
            } else {
                gridViewHolder.batteryIcon.setVisibility(View.GONE);
            }
        } else {
            Log.w("DeviceGridAdapter", "renderActionValuesBar - gridViewHolder.imageViewBattery == null");
        }

        return actionBar;
    }


    /**
     * Fills a smart-modes tile for the selected smart rule. If the device's main rule has actions,
     * the bar shows a description and alert, snapshot and siren toggles, each lit white when the
     * rule holds that action. Otherwise it shows a description and a button that saves newly built
     * rules. SmartButton and KeyFob endpoints also handle the is_present and is_absent variants.
     */
    public LinearLayout renderSmartModeBar(GridViewHolder gridViewHolder, final Device device) {
        LinearLayout actionBar = gridViewHolder.actionBar;
        // The values bar is emptied and hidden, so dashboard readings from a recycled tile
        // disappear and the bar takes no space.
        gridViewHolder.valuesBar.removeAllViews();
        if (gridViewHolder.valuesBar.getVisibility() != View.GONE) {
            gridViewHolder.valuesBar.setVisibility(View.GONE);
        }
        // With no smart rule id, only the values bar is reset and the action bar stays as getView
        // cleared it.
        if (this.getSmartRuleId() != null) {
            // Rules come from the current gateway for this device and smart rule, so a current
            // gateway must exist.
            ArrayList<Rule> rules = Account.getApiClient().getCurrentGateway().getModeRules(device.getId(), this.getSmartRuleId());

            // The main rule id is built from the device id, its control endpoint id and the smart
            // rule id. The presence variants append "is_present" and "is_absent" to it. An empty
            // id is only logged, and the lookups still run.
            String mainSmartRuleId = DeviceManager.getGatewayCache().createRuleId(device.getId(), device.getControlEndpoint().endpoint, this.getSmartRuleId());
            if (mainSmartRuleId == null || mainSmartRuleId.isEmpty()) {
                Log.w("DeviceGridAdapter", "renderSmartModeBar - mainSmartRuleId null or empty");
            }

            // Present and absent rules are null-checked before every use further down.
            final Rule mainRule = DeviceManager.getGatewayCache().findRule(rules, mainSmartRuleId);
            final Rule presentRule = DeviceManager.getGatewayCache().findRule(rules, mainSmartRuleId + "is_present");
            final Rule absentRule = DeviceManager.getGatewayCache().findRule(rules, mainSmartRuleId + "is_absent");

            // A main rule with at least one action counts as active. A missing rule, or one
            // without actions, takes the activate branch.
            if (mainRule != null && mainRule.getActions().size() != 0) {
                // A lone activate button left from the inactive layout is removed before the
                // active layout is built.
                if (actionBar.getChildCount() == 1 && actionBar.getChildAt(0).getId() == R.id.btn_activate_smartrules) {
                    actionBar.removeAllViews();
                }
                // Dividers are switched off; the method exists from API 11.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    actionBar.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
                }

                // The description and the three buttons share one params object with zero width
                // and weight 1, so each takes a quarter of the bar.
                LinearLayout.LayoutParams layoutParamsSmartAction = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

                // The description comes from the device property's notification text resource.
                TextView deactivateDescriptionTextView = new TextView(this.context);
                deactivateDescriptionTextView.setLayoutParams(layoutParamsSmartAction);
                deactivateDescriptionTextView.setTextColor(this.context.getResources().getColor(R.color.white));
                deactivateDescriptionTextView.setTextSize(this.context.getResources().getDimension(R.dimen.alert_description_font_size));
                deactivateDescriptionTextView.setGravity(Gravity.CENTER_VERTICAL);
                deactivateDescriptionTextView.setText(context.getResources().getString(device.getDeviceProperty().getNotificationTextResource()));
                actionBar.addView(deactivateDescriptionTextView);

                Button buttonSmartModeAlert = new Button(this.context);
                buttonSmartModeAlert.setLayoutParams(layoutParamsSmartAction);
                // mutate gives this button its own drawable state, so the colour filter set here,
                // and again in the highlight loop, does not tint other users of the same resource.
                // Black is the inactive look.
                Drawable image = context.getResources().getDrawable(R.drawable.br_alert_button).mutate();
                image.setColorFilter(this.context.getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
                buttonSmartModeAlert.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
                buttonSmartModeAlert.setBackgroundColor(0x00000000);
                buttonSmartModeAlert.setId(R.id.btn_smart_mode_alert);

                final Endpoint endpoint = device.getControlEndpoint();
                // Tapping flips notifications for the main rule through sendSmartRule. For
                // SmartButton and KeyFob endpoints the present and absent rules follow, when they
                // exist. A cached gateway shows the unavailable popup instead.
                buttonSmartModeAlert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity mainActivity = (MainActivity) App.currentActivity;
                        mainActivity.trackEvent(R.string.google_analytics_action_smart_modes_deactivate_alert, R.string.google_analytics_category_smart_modes);
                        if ((Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getCached())) {
                            App.showInfoPopup(DeviceGridAdapter.this.context.getString(R.string.info_message_function_not_available_title), DeviceGridAdapter.this.context.getString(R.string.info_message_function_not_available_message), v);
                        } else {
                            sendSmartRule(Constants.byAppMethod, mainRule, device, "");

                            if (endpoint.label.equals("SmartButton") ||
                                    endpoint.label.equals("KeyFob")) {
                                if (presentRule != null) {
                                    sendSmartRule(Constants.byAppMethod, presentRule, device, "is_present");
                                }

                                if (absentRule != null) {
                                    sendSmartRule(Constants.byAppMethod, absentRule, device, "is_absent");
                                }
                            }
                        }
                    }
                });

                // Black text with the "off" string is the default; the highlight loop below
                // switches to white and the "on" string.
                buttonSmartModeAlert.setTextColor(Color.BLACK);
                buttonSmartModeAlert.setText(context.getResources().getString(R.string.alert_send_notification_off));
                buttonSmartModeAlert.setTextSize(this.context.getResources().getDimension(R.dimen.alert_description_font_size));
                buttonSmartModeAlert.setPadding(0, 0, 0, 0);
                buttonSmartModeAlert.setTransformationMethod(null);
                actionBar.addView(buttonSmartModeAlert);

                Button buttonSmartModeSnapshot = new Button(this.context);
                buttonSmartModeSnapshot.setLayoutParams(layoutParamsSmartAction);
                Drawable snapshotImage = this.context.getResources().getDrawable(R.drawable.br_camera_button).mutate();
                snapshotImage.setColorFilter(this.context.getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
                buttonSmartModeSnapshot.setCompoundDrawablesWithIntrinsicBounds(null, snapshotImage, null, null);
                buttonSmartModeSnapshot.setBackgroundColor(0x00000000);
                buttonSmartModeSnapshot.setId(R.id.btn_smart_mode_camera);
                // Same flow as the alert button, using the snapshot action type.
                buttonSmartModeSnapshot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ((Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getCached())) {
                            App.showInfoPopup(DeviceGridAdapter.this.context.getString(R.string.info_message_function_not_available_title), DeviceGridAdapter.this.context.getString(R.string.info_message_function_not_available_message), v);
                        } else {
                            sendSmartRule(Constants.snapshotType, mainRule, device, "");

                            if (endpoint.label.equals("SmartButton") ||
                                    endpoint.label.equals("KeyFob")) {
                                if (presentRule != null) {
                                    sendSmartRule(Constants.snapshotType, presentRule, device, "is_present");
                                }

                                if (absentRule != null) {
                                    sendSmartRule(Constants.snapshotType, absentRule, device, "is_absent");
                                }
                            }
                        }
                    }
                });
                buttonSmartModeSnapshot.setTextColor(Color.BLACK);
                buttonSmartModeSnapshot.setText(context.getResources().getString(R.string.alert_send_snapshot_off));
                buttonSmartModeSnapshot.setTextSize(this.context.getResources().getDimension(R.dimen.alert_description_font_size));
                buttonSmartModeSnapshot.setPadding(0, 0, 0, 0);
                buttonSmartModeSnapshot.setTransformationMethod(null);
                actionBar.addView(buttonSmartModeSnapshot);

                Button buttonSmartModeSiren = new Button(this.context);
                buttonSmartModeSiren.setLayoutParams(layoutParamsSmartAction);
                Drawable sirenImage = context.getResources().getDrawable(R.drawable.br_siren_button).mutate();
                sirenImage.setColorFilter(this.context.getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
                buttonSmartModeSiren.setCompoundDrawablesWithIntrinsicBounds(null, sirenImage, null, null);
                buttonSmartModeSiren.setBackgroundColor(0x00000000);
                buttonSmartModeSiren.setId(R.id.btn_smart_mode_siren);
                // Same flow as the alert button, using the warn-level action type.
                buttonSmartModeSiren.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ((Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getCached())) {
                            App.showInfoPopup(DeviceGridAdapter.this.context.getString(R.string.info_message_function_not_available_title), DeviceGridAdapter.this.context.getString(R.string.info_message_function_not_available_message), v);
                        } else {
                            sendSmartRule(Constants.warnLevel, mainRule, device, "");

                            if (endpoint.label.equals("SmartButton") ||
                                    endpoint.label.equals("KeyFob")) {
                                if (presentRule != null) {
                                    sendSmartRule(Constants.warnLevel, presentRule, device, "is_present");
                                }

                                if (absentRule != null) {
                                    sendSmartRule(Constants.warnLevel, absentRule, device, "is_absent");
                                }
                            }
                        }
                    }
                });
                buttonSmartModeSiren.setTextColor(Color.BLACK);
                buttonSmartModeSiren.setText(context.getResources().getString(R.string.alert_sound_siren_off));
                buttonSmartModeSiren.setTextSize(this.context.getResources().getDimension(R.dimen.alert_description_font_size));
                buttonSmartModeSiren.setPadding(0, 0, 0, 0);
                buttonSmartModeSiren.setTransformationMethod(null);
                actionBar.addView(buttonSmartModeSiren);

                // highlight the buttons whose action is active in the main rule
                for (int i = 0; i < mainRule.getActions().size(); i++) {
                    DeviceCommand deviceCommand = mainRule.getActions().get(i);
                    if (deviceCommand.getAction().equals(Constants.byEmailMethod) ||
                            deviceCommand.getAction().equals(Constants.byAppMethod)) {
                        image.setColorFilter(this.context.getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                        buttonSmartModeAlert.setTextColor(Color.WHITE);
                        buttonSmartModeAlert.setText(context.getResources().getString(R.string.alert_send_notification_on));
                    }

                    if (deviceCommand.getAction().equals(Constants.warnLevel)) {
                        sirenImage.setColorFilter(this.context.getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                        buttonSmartModeSiren.setTextColor(Color.WHITE);
                        buttonSmartModeSiren.setText(context.getResources().getString(R.string.alert_sound_siren_on));
                    }

                    if (deviceCommand.getAction().equals(Constants.snapshotType)){
                        snapshotImage.setColorFilter(this.context.getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                        buttonSmartModeSnapshot.setTextColor(Color.WHITE);
                        buttonSmartModeSnapshot.setText(context.getResources().getString(R.string.alert_send_snapshot_on));
                    }
                }
            } else {
                // Leftover views are cleared when the bar holds three views and the first is the
                // alert button.
                if (actionBar.getChildCount() == 3 && actionBar.getChildAt(0).getId() == R.id.btn_smart_mode_alert) {
                    actionBar.removeAllViews();
                }
                // Inactive layout: a description on the left, taking weight 1 and centred
                // vertically.
                TextView activateDescriptionTextView = new TextView(this.context);
                LinearLayout.LayoutParams activateDescriptionLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                activateDescriptionLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                activateDescriptionTextView.setLayoutParams(activateDescriptionLayoutParams);
                activateDescriptionTextView.setTextColor(this.context.getResources().getColor(R.color.white));
                activateDescriptionTextView.setTextSize(this.context.getResources().getDimension(R.dimen.alert_description_font_size));
                activateDescriptionTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                activateDescriptionTextView.setText(context.getResources().getString(R.string.smart_mode_activate_alert_description));
                actionBar.addView(activateDescriptionTextView);

                Button buttonSmartModeActivate = new Button(this.context);
                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                // setMargins and setPadding take raw pixel values here.
                buttonLayoutParams.setMargins(40, 0, 40, 0);

                buttonSmartModeActivate.setLayoutParams(buttonLayoutParams);
                buttonSmartModeActivate.setBackgroundColor(0x00000000);
                buttonSmartModeActivate.setBackgroundResource(R.drawable.uib_white);
                buttonSmartModeActivate.setId(R.id.btn_activate_smartrules);
                buttonSmartModeActivate.setTextColor(this.context.getResources().getColor(R.color.white));
                buttonSmartModeActivate.setTextSize(this.context.getResources().getDimension(R.dimen.device_measure_value));
                buttonSmartModeActivate.setText(this.context.getResources().getText(R.string.smart_rule_device_activate));
                buttonSmartModeActivate.setTransformationMethod(null);
                buttonSmartModeActivate.setPadding(30, 10, 30, 10);

                // The rule to save is built while rendering, not on click, with only the notify
                // flag on. Without a main rule, a new rule is built from the smart rule id and the
                // device; an existing main rule is rebuilt from its own data.
                org.json.simple.JSONObject jsonObjectRule = new org.json.simple.JSONObject();
                // Without a main rule, a new rule is built from the smart rule id and the device
                if (mainRule == null) {
                    jsonObjectRule = DeviceManager.getGatewayCache().buildSmartRule(this.getSmartRuleId(), device, true, false, false);
                } else {
                    jsonObjectRule = DeviceManager.getGatewayCache().buildRuleJson(mainRule, true, false, false, device, "");
                }

                // If no rule JSON results, the case is logged and the activate button is still
                // added, without a click action.
                if (jsonObjectRule != null && !jsonObjectRule.isEmpty()) {
                    final HashMap<String, Object> activateMainForSmartRuleData = new HashMap<String, Object>();
                    activateMainForSmartRuleData.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());
                    activateMainForSmartRuleData.put("rule", jsonObjectRule);

                    // SmartButton and KeyFob also prepare present and absent rules. Each is
                    // rebuilt from an existing rule that has actions, or otherwise built from the
                    // smart rule id with the matching suffix.
                    if (device.getControlEndpoint().label.equals("SmartButton") ||
                            device.getControlEndpoint().label.equals("KeyFob")) {
                        jsonObjectRule = new org.json.simple.JSONObject();
                        if (presentRule != null && presentRule.getActions().size() != 0) {
                            jsonObjectRule = DeviceManager.getGatewayCache().buildRuleJson(presentRule, true, false, false, device, "is_present");
                        } else {
                            jsonObjectRule = DeviceManager.getGatewayCache().buildSmartRuleWithSuffix(this.getSmartRuleId(), device, true, false, false, "is_present");
                        }

                        // The map stays empty, with no "rule" key, when the JSON is empty; the
                        // click handler then skips it.
                        final HashMap<String, Object> activatePresentForSmartRuleData = new HashMap<String, Object>();
                        if (jsonObjectRule != null && !jsonObjectRule.isEmpty()) {
                            activatePresentForSmartRuleData.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());
                            activatePresentForSmartRuleData.put("rule", jsonObjectRule);
                        }

                        jsonObjectRule = new org.json.simple.JSONObject();
                        if (absentRule != null && absentRule.getActions().size() != 0) {
                            jsonObjectRule = DeviceManager.getGatewayCache().buildRuleJson(absentRule, true, false, false, device, "is_absent");
                        } else {
                            jsonObjectRule = DeviceManager.getGatewayCache().buildSmartRuleWithSuffix(this.getSmartRuleId(), device, true, false, false, "is_absent");
                        }

                        final HashMap<String, Object> activateAbsentForSmartRuleData = new HashMap<String, Object>();
                        if (jsonObjectRule != null && !jsonObjectRule.isEmpty()) {
                            activateAbsentForSmartRuleData.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());
                            activateAbsentForSmartRuleData.put("rule", jsonObjectRule);
                        }

                        // On click the main rule is saved first, then each presence rule that has
                        // a payload. A cached gateway shows the unavailable popup instead.
                        buttonSmartModeActivate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MainActivity mainActivity = (MainActivity) App.currentActivity;
                                mainActivity.trackEvent(R.string.google_analytics_action_smart_modes_activate_alert, R.string.google_analytics_category_smart_modes);
                                if ((Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getCached())) {
                                    App.showInfoPopup(DeviceGridAdapter.this.context.getString(R.string.info_message_function_not_available_title), DeviceGridAdapter.this.context.getString(R.string.info_message_function_not_available_message), v);
                                } else {
                                    Account.getSession().saveRule(activateMainForSmartRuleData);

                                    if (activatePresentForSmartRuleData.containsKey("rule")) {
                                        Account.getSession().saveRule(activatePresentForSmartRuleData);
                                    }

                                    if (activateAbsentForSmartRuleData.containsKey("rule")) {
                                        Account.getSession().saveRule(activateAbsentForSmartRuleData);
                                    }
                                }
                            }
                        });


                    } else {
                        // Other endpoints save only the main rule.
                        buttonSmartModeActivate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MainActivity mainActivity = (MainActivity) App.currentActivity;
                                mainActivity.trackEvent(R.string.google_analytics_action_smart_modes_activate_alert, R.string.google_analytics_category_smart_modes);
                                if ((Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getCached())) {
                                    App.showInfoPopup(DeviceGridAdapter.this.context.getString(R.string.info_message_function_not_available_title), DeviceGridAdapter.this.context.getString(R.string.info_message_function_not_available_message), v);
                                } else {
                                    Account.getSession().saveRule(activateMainForSmartRuleData);
                                }
                            }
                        });
                    }
                } else {
                    Log.d("DeviceGridAdapter", "renderSmartModeBar - rule is empty or null - deviceId: " + device.getId());
                }

                actionBar.addView(buttonSmartModeActivate);

            }

        }

        return actionBar;
    }

    /**
     * Works out a rule's new alert state from its current actions and one toggled action type,
     * then saves the rebuilt rule. Example: a rule with app notification and warn level, toggled
     * with the app method, turns notify off, which forces warn and snapshot off, so all three are
     * saved off. Toggling warn level on a rule with no actions also saves all off. Callers pass
     * "", "is_present" or "is_absent" as endpoint, forwarded to buildRuleJson.
     */
    public void sendSmartRule(String actionType, Rule rule, Device device, String endpoint) {
        // Each flag starts false and becomes true when any action in the rule matches it.
        boolean notifyAlertPrevious = false;
        boolean warnAlertPrevious = false;
        boolean snapshotAlertPrevious = false;

        // retrieving previous notifyAlert, warnAlert and snapshotAlert status
        for (int i = 0; i < rule.getActions().size(); i++) {
            DeviceCommand deviceCommand = rule.getActions().get(i);
            // Email and app notification both count as the notify alert.
            if (deviceCommand.getAction().equals(Constants.byEmailMethod) || deviceCommand.getAction().equals(Constants.byAppMethod)) {
                notifyAlertPrevious = true;
            }

            if (deviceCommand.getAction().equals(Constants.warnLevel)) {
                warnAlertPrevious = true;
            }

            if (deviceCommand.getAction().equals(Constants.snapshotType)){
                snapshotAlertPrevious = true;
            }
        }

        // Toggle notifyAlert, warnAlert and snapshotAlert
        if (actionType.equals(Constants.byEmailMethod) || actionType.equals(Constants.byAppMethod)) {
            // toggle notifyAlert status
            notifyAlertPrevious = (notifyAlertPrevious) ? false : true;
        } else if (actionType.equals(Constants.warnLevel)) {
            // toggle warnAlert status
            warnAlertPrevious = (warnAlertPrevious) ? false : true;
        } else if (actionType.equals(Constants.snapshotType)){
            // toggle snapshotAlert status
            snapshotAlertPrevious = (snapshotAlertPrevious) ? false : true;
        }

        // warnAlert and snapshotAlert are only sent together with notifyAlert
        if (!notifyAlertPrevious) {
            warnAlertPrevious = false;
            snapshotAlertPrevious = false;
        }

        HashMap<String, Object> changeRuleStateData = new HashMap<>();
        // A current gateway must exist; its id travels with the rule.
        changeRuleStateData.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());

        org.json.simple.JSONObject jsonObjectRule = DeviceManager.getGatewayCache().buildRuleJson(rule, notifyAlertPrevious, warnAlertPrevious, snapshotAlertPrevious, device, endpoint);
        // An empty JSON result saves nothing.
        if (!jsonObjectRule.isEmpty()) {
            changeRuleStateData.put("rule", jsonObjectRule);
            Account.getSession().saveRule(changeRuleStateData);
        }
    }

    public String getMode() {
        return mode;
    }

    /**
     * Only stores the mode. applyMode has to be called to re-filter, and tiles redraw on the next
     * data-set notification.
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getSmartRuleId() {
        return smartRuleId;
    }

    /**
     * Redraws so the smart-mode bars render for the new rule.
     */
    public void setSmartRuleId(String smartRuleId) {
        this.smartRuleId = smartRuleId;
        this.notifyDataSetChanged();
    }

    public String getSearchText() {
        return searchText;
    }

    /**
     * Re-filters only when the text changes. The comparison calls equals on the current text,
     * which starts as the all-devices label.
     */
    public void setSearchText(String searchText) {
        if (!this.searchText.equals(searchText)) {
            this.searchText = searchText;
            getFilter().filter(this.searchText);
        }
    }

    public boolean isEditing() {
        return this.editing;
    }

    /**
     * Sets only the flag; changeEditing also moves editPosition and redraws.
     */
    public void setEditing(boolean newStatus) {
        this.editing = newStatus;
    }

    /**
     * Forwards to changeEditing for the tile in edit mode, but only when that tile is on screen.
     * If it has scrolled out of view, getChildAt returns null and nothing changes.
     */
    public void changeEditingInGrid(boolean toEdit, GridView grid) {
        if (grid != null && this.isEditing() && this.editPosition > -1) {
            // getChildAt indexes the grid's visible children, while editPosition is an adapter
            // position, so the first visible position is subtracted.
            View child = grid.getChildAt(this.editPosition - grid.getFirstVisiblePosition());
            if (child != null) {
                this.changeEditing(toEdit, ((ViewSwitcher) child));
            }
        }
    }

    /**
     * Enters edit mode by flipping a tile to its second face and locking the grid, or leaves it by
     * flipping back. Entering requires that no tile is already in edit mode; otherwise only a log
     * line is written. The tile's parent must be the GridView.
     */
    public void changeEditing(boolean toEdit, ViewSwitcher child) {
        GridView gridView = (GridView) child.getParent();
        // This adapter position, not a child index, becomes editPosition.
        int position = gridView.getPositionForView(child);

        if (toEdit && !this.isEditing() && this.editPosition == -1) {
            child.showNext();
            // While a tile is in edit mode, the grid is disabled and its scroll bars hidden.
            gridView.setEnabled(false);
            gridView.setHorizontalScrollBarEnabled(false);
            gridView.setVerticalScrollBarEnabled(false);
            this.setEditing(true);
            this.editPosition = position;
            // The redraw dims every other tile and disables their controls, because getView reads
            // isEnabled and the editing flag.
            this.notifyDataSetChanged();
            Log.d("DeviceGridAdapter", "changeEditing - toEdit: " + String.valueOf(toEdit) + " , isEditing(): " + this.isEditing() + " , this.editPosition:" + this.editPosition);
        } else if (!toEdit) {
            // Any soft keyboard attached to the tile's window is hidden before the tile flips
            // back.
            InputMethodManager imm2 = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm2.hideSoftInputFromWindow(child.getWindowToken(), 0);
            child.showPrevious();
            gridView.setEnabled(true);
            this.setEditing(false);
            // Clearing the position re-enables every tile on the following redraw.
            this.editPosition = -1;
            this.notifyDataSetChanged();
            Log.d("DeviceGridAdapter", "changeEditing - toEdit: " + String.valueOf(toEdit) + " , isEditing(): " + this.isEditing() + " , this.editPosition:" + this.editPosition);
        } else {
            Log.d("DeviceGridAdapter", "changeEditing - toEdit: " + String.valueOf(toEdit) + " , isEditing(): " + this.isEditing() + " , this.editPosition:" + this.editPosition);
        }
    }

    public boolean isFooterVisible() {
        return footerVisible;
    }

    /**
     * Only stores the flag; it takes effect on the next data-set notification or redraw.
     */
    public void setFooterVisible(boolean footerVisible) {
        this.footerVisible = footerVisible;
    }

    /**
     * Re-applies the stored search text through the filter.
     */
    public void refreshFilter(String filterText) {
        getFilter().filter(this.searchText);
    }

    /**
     * Counts the visible devices plus one for the footer. For example, 4 devices with the footer
     * visible give 5, and 0 devices with it give 1, the footer alone at position 0. A null list
     * counts as zero devices.
     */
    @Override
    public int getCount() {
        int footerCount = 0;
        if (this.devices != null) {
            footerCount += this.devices.size();
        } else {
            Log.d("DeviceGridAdapter", "getCount - this.devices - null");
        }

        return (this.isFooterVisible()) ? footerCount + 1 : footerCount;
    }
}
