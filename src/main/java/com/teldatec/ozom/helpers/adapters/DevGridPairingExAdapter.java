/*
 * Shows pairing progress for a list of TempDevice entries, each in a grid_new_device_progress cell
 * whose NewDeviceViewHolder sits in the view tag. An entry's name field carries either a number,
 * shown as a percentage and on the progress bar, or one of three status keywords, which clear the
 * bar and show a matching message. When the entry's id matches a device already on the current
 * gateway, the label is replaced with that device's name resource. The list belongs to the caller
 * and is held by reference.
 */
package com.teldatec.ozom.helpers.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldatec.ozom.app.R;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.TempDevice;

import java.util.ArrayList;

public class DevGridPairingExAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<TempDevice> devices;
    private WindowManager windowManager;
    private LayoutInflater inflater;

    /**
     * Our constructor.
     *
     * @param context the context used for resources and views
     * @param objects the devices being paired
     */
    public DevGridPairingExAdapter(Context context, ArrayList<TempDevice> objects) {

        this.context = context;
        this.devices = objects;
        // The inflater is obtained once here and reused for every new cell.
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


    }

    /**
     * Empties the caller's list under a lock on that list; it does not notify observers, so the
     * grid keeps its old cells until something else refreshes it.
     */
    public void clearDevices() {
        synchronized (this.devices) {
            this.devices.clear();

        }
        Log.d("DevGridPairingExAdapter", "this.devices - clear - cleared");
    }

    /**
     * Returns the size of our data set.
     */
    @Override
    public int getCount() {
        // A null list counts as zero items.
        int result = 0;

        if (this.devices != null) {
            result = this.devices.size();
        } else {
            Log.d("DevGridPairingExAdapter", "getCount - this.devices - null");
        }
        return result;

    }

    /**
     * Returns the data item at a specified position.
     */
    @Override
    public Object getItem(int position) {
        // Positions greater than the size, or a null list, log and return null instead of an item.
        Object result = null;
        if ((this.devices != null) && (this.devices.size() >= position)) {
            result = this.devices.get(position);

        } else {
            if (this.devices != null) {
                Log.d("DevGridPairingExAdapter", "getItem - size < position - position: " + position + "; devicessize: " + this.devices.size());
            } else {
                Log.d("DevGridPairingExAdapter", "getItem - devices is null");
            }
        }
        return result;
    }

    /**
     * Returns the view ID of our data at a specified position.
     */
    @Override
    public long getItemId(int position) {
        // The id is the position itself, or -1 when there is no list.
        long result = -1;
        if (this.devices != null) {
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
        // Error cases return an empty RelativeLayout, and a null entry returns one at once.
        // Otherwise the recycled cell, if given, is reused and bound again from the entry's name
        // and id.
        View result = null;

        if ((this.devices != null) && (this.devices.size() > 0)) {
            if (this.devices.size() < position){
                Log.d("DevGridPairingExAdapter","getView - Problem - devices size < position");
                result = new RelativeLayout(this.context);
            } else {

                final TempDevice device = this.devices.get(position);

                if ( device == null) {
                    Log.d("DevGridPairingExAdapter", "getView - Problem - device == null");
                    return new RelativeLayout(this.context);
                }

                final NewDeviceViewHolder gridViewHolder;

                if (grid == null) {
                    grid = inflater.inflate(R.layout.grid_new_device_progress, parent, false);
                    gridViewHolder = new NewDeviceViewHolder(grid);
                    grid.setTag(gridViewHolder);

                } else {
                    gridViewHolder = (NewDeviceViewHolder) grid.getTag();

                }
                // A null name skips every progress field, so a recycled cell keeps the texts and
                // the bar of the entry it showed before.
                if (device.getName() != null ) {

                    if ((!device.getName().isEmpty()) && (device.getName().equalsIgnoreCase("error") == false) && (!device.getName().equalsIgnoreCase("not_ozom")) &&
                            (!device.getName().equalsIgnoreCase("not_approved"))) {
                        // "%%" in the format prints a literal percent sign, so "45" shows "45 %"
                        // and sets the bar to 45. "100" also switches the label to the completed
                        // text. A name that is not an integer still appears as text;
                        // Integer.valueOf throws, the exception is logged, and the bar keeps its
                        // earlier value.
                        gridViewHolder.progressValue.setText(String.format("%s %%",device.getName()));
                        gridViewHolder.progressLabel.setText(this.context.getResources().getString(R.string.grid_new_device_progress_label));
                        try {
                            gridViewHolder.progressBar.setProgress(Integer.valueOf(device.getName()));
                        } catch (Exception e) { Log.d("DevGridPairingExAdapter","exception" + e.toString());}
                        if (device.getName().equals("100"))
                            gridViewHolder.progressLabel.setText(this.context.getResources().getString(R.string.grid_new_device_progress_completed));
                    } else {
                        // "error" writes to the value field, while the other two keywords write to
                        // the label. The other field and the bar are cleared first.
                        gridViewHolder.progressValue.setText("");
                        gridViewHolder.progressLabel.setText("");
                        gridViewHolder.progressBar.setProgress(0);
                        if (device.getName().equalsIgnoreCase("error"))
                            gridViewHolder.progressValue.setText(this.context.getResources().getString(R.string.grid_new_device_progress_error));
                        else if (device.getName().equalsIgnoreCase("not_ozom"))
                            gridViewHolder.progressLabel.setText(this.context.getResources().getString(R.string.grid_new_device_progress_not_ozom));
                        else if (device.getName().equalsIgnoreCase("not_approved"))
                            gridViewHolder.progressLabel.setText(this.context.getResources().getString(R.string.grid_new_device_progress_not_approved));

                    }

                }
                // The label is overridden only when the id is non-null, a current gateway exists,
                // and the matching device has a property with a non-zero name resource. findDevice
                // is called again for each of these checks and for the text itself.
                if (device.getId() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().findDevice(device.getId()) != null
                         && Account.getApiClient().getCurrentGateway().findDevice(device.getId()).getDeviceProperty() != null
                        && Account.getApiClient().getCurrentGateway().findDevice(device.getId()).getDeviceProperty().getNameResource() != 0 ) {

                    Log.i("DevGridPairingExAdapter", "getView - getDeviceLabelResource found");
                    gridViewHolder.progressLabel.setText(this.context.getResources().getString(Account.getApiClient().getCurrentGateway().findDevice(device.getId()).getDeviceProperty().getNameResource()));
                } else {
                    Log.i("DevGridPairingExAdapter", "getView - getDeviceLabelResource not found");
                }
                result = grid;

            }
        } else {
            Log.d("DevGridPairingExAdapter","getView - Problem - devices size" + String.valueOf(this.devices.size()));
            result = new RelativeLayout(this.context);
        }
        return result;
    }


    /**
     * The field initializers create throwaway views with the adapter's context; the constructor
     * replaces each with the matching view from the inflated layout, which is null when the id is
     * absent.
     */
    public class NewDeviceViewHolder {
        ImageView iconView = new ImageView(context);
        TextView progressLabel = new TextView(context);
        TextView progressValue = new TextView(context);
        ProgressBar progressBar = new ProgressBar(context);

        public NewDeviceViewHolder(View view) {
            this.iconView = (ImageView) view.findViewById(R.id.imageView_new_device_icon);
            this.progressLabel = (TextView) view.findViewById(R.id.textView_new_device_progress_label);
            this.progressValue = (TextView) view.findViewById(R.id.textView_new_device_progress_value);
            this.progressBar = (ProgressBar) view.findViewById(R.id.new_device_progress_progressBar);
        }
    }
}
