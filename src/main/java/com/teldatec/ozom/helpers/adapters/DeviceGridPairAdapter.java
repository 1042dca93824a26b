/*
 * Fills a grid with two kinds of cells from a list of PairingDevice entries. Entries whose type
 * contains "Category" become header cells; the rest become device cells whose DeviceProperty is
 * looked up by type in the device store's map. Each kind has its own layout and holder class, kept
 * in the view tag, and a recycled cell of the other kind is replaced by a fresh inflation. Tapping
 * a device cell's title or instructions button asks the current MainActivity to show pairing
 * instructions for that entry and its property. The list belongs to the caller and is held by
 * reference.
 */
package com.teldatec.ozom.helpers.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.MainActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.DeviceProperty;
import com.teldatec.ozom.model.PairingDevice;

import java.util.ArrayList;

public class DeviceGridPairAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<PairingDevice> pairingProperties;
    private WindowManager windowManager;
    private LayoutInflater inflater;
    private boolean enabled;

    /**
     * Our constructor.
     *
     * @param context the context used for resources and views
     * @param objects the pairing properties to display
     */
    public DeviceGridPairAdapter(Context context, ArrayList<PairingDevice> objects) {

        this.context = context;
        this.pairingProperties = objects;
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        // The inflater is obtained once here and reused for every new cell of either kind.
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


    }

    /**
     * Empties the caller's list under a lock on that list, without notifying observers.
     */
    public void clearPairingProperties() {
        synchronized (this.pairingProperties) {
            this.pairingProperties.clear();

        }
        Log.d("DeviceGridPairAdapter", "this.pairingProperties - clear - cleared");
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the size of our data set.
     */
    @Override
    public int getCount() {
        int result = 0;

        // A null list counts as zero items.
        if (this.pairingProperties != null) {
            result = this.pairingProperties.size();
        } else {
            Log.d("DeviceGridPairAdapter", "getCount - this.pairingProperties - null");
        }
        return result;

    }

    /**
     * Returns the data item at a specified position.
     */
    @Override
    public Object getItem(int position) {
        Object result = null;
        // Positions greater than the size, or a null list, log and return null instead of an item.
        if ((this.pairingProperties != null) && (this.pairingProperties.size() >= position)) {
            result = this.pairingProperties.get(position);

        } else {
            if (this.pairingProperties != null) {
                Log.d("DeviceGridPairAdapter", "getItem - size < position - position: " + position + "; pairingPropertiessize: " + this.pairingProperties.size());
            } else {
                Log.d("DeviceGridPairAdapter", "getItem - pairingProperties is null");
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
        if (this.pairingProperties != null) {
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
        // Error cases return an empty RelativeLayout. Both cell kinds may reuse the recycled view,
        // and any path that leaves result null falls back to an empty layout at the end.
        View result = null;

        if (this.pairingProperties.size() <= 0) {
            Log.w("DeviceGridPairAdapter","getView - Problem - pairingProperties size" + String.valueOf(this.pairingProperties.size()));
            result = new RelativeLayout(this.context);
        } else if (this.pairingProperties.size() < position) {
            Log.w("DeviceGridPairAdapter","getView - Problem - pairingProperties size < position");
            result = new RelativeLayout(this.context);
        } else {
            final PairingDevice pairingProperty = this.pairingProperties.get(position);
            final DeviceProperty deviceProperty;


            if (pairingProperty == null) {
                Log.w("DeviceGridPairAdapter", "getView - Problem - pairingProperty is null");
                result = new RelativeLayout(this.context);
            } else if (Account.getApiClient().getDeviceStore().deviceProperties == null) {
                Log.w("DeviceGridPairAdapter", "getView - Problem - Account.getDeviceManager().getDeviceDictionary().deviceProperties == null");
                result = new RelativeLayout(this.context);
            } else {

                // This is a substring match, so any type containing "Category" gets a header cell.
                // A null type goes to the device branch, where the map lookup decides what
                // happens.
                if ((pairingProperty.getType() != null) && (pairingProperty.getType().contains("Category"))) {
                    // fill CategoryCell

                    final CategoryViewHolder catViewHolder;
                    if (grid == null) {
                        grid = inflater.inflate(R.layout.grid_device_pairing_category, parent, false);
                        catViewHolder = new CategoryViewHolder(grid);
                        grid.setTag(catViewHolder);

                    } else {
                        // Cells are recycled across both kinds, so the tag's class decides: a
                        // matching holder is reused, while a missing tag or the other kind's
                        // holder leads to a fresh inflation. Any other tag leaves the holder null
                        // and is logged.
                        if (grid.getTag() instanceof CategoryViewHolder) {
                            catViewHolder = (CategoryViewHolder) grid.getTag();

                        } else if ((grid.getTag() == null) || (grid.getTag() instanceof DeviceViewHolder)){
                            grid = inflater.inflate(R.layout.grid_device_pairing_category, parent, false);
                            catViewHolder = new CategoryViewHolder(grid);
                            grid.setTag(catViewHolder);
                        } else {
                            catViewHolder = null;
                            Log.wtf("DeviceGridPairAdapter", "getView - grid.getTag() is not instanceof GridViewHolderCategory but: " + String.valueOf(grid.getTag().getClass()));
                        }
                    }

                    if (catViewHolder.categoryTitleView != null) {
                        // getCategoryTitleResource is used as a string resource id for the header
                        // text.
                        catViewHolder.categoryTitleView.setText(this.context.getResources().getString(pairingProperty.getCategoryTitleResource()));
                    }
                    result = grid;

                } else {
                    // A device cell needs a property for the entry's type; without one, an empty
                    // layout is returned right away.
                    deviceProperty = Account.getApiClient().getDeviceStore().deviceProperties.get(pairingProperty.getType());

                    if (deviceProperty == null) {
                        Log.w("DeviceGridPairAdapter", "getView - Problem - deviceProperty is null");
                        return new RelativeLayout(this.context);
                    }

                    final DeviceViewHolder gridViewHolder;

                    if (grid == null) {
                        grid = inflater.inflate(R.layout.grid_device_pairing, parent, false);
                        gridViewHolder = new DeviceViewHolder(grid);
                        grid.setTag(gridViewHolder);

                    } else {
                        if (grid.getTag() instanceof DeviceViewHolder) {
                            gridViewHolder = (DeviceViewHolder) grid.getTag();

                        } else if ((grid.getTag() == null) || (grid.getTag() instanceof CategoryViewHolder)){
                            grid = inflater.inflate(R.layout.grid_device_pairing, parent, false);
                            gridViewHolder = new DeviceViewHolder(grid);
                            grid.setTag(gridViewHolder);
                        } else {
                            gridViewHolder = null;
                            Log.wtf("DeviceGridPairAdapter", "getView - grid.getTag() is not instanceof GridViewHolder but: " + String.valueOf(grid.getTag().getClass()));
                        }
                    }


                    if (gridViewHolder == null) {
                        Log.d("DeviceGridPairAdapter", "getView - gridViewHolder is null");
                    }

                    // Background and title colours are set only when the property supplies a
                    // non-zero resource, so otherwise a recycled cell keeps its earlier colours.
                    if (deviceProperty.getBackgroundColorResource() != 0) {
                        grid.setBackgroundColor(this.context.getResources().getColor(deviceProperty.getBackgroundColorResource()));
                    }

                    // setup icon:
                    if ((gridViewHolder.iconView != null) && (deviceProperty.getActiveIconResource() != 0)) {
                        gridViewHolder.iconView.setImageResource(pairingProperty.getIconResource());
                    }


                    // fill device title cell
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MainActivity) App.currentActivity).showPairingInstructions(deviceProperty, pairingProperty);
                        }
                    };

                    if (gridViewHolder.deviceTitleView != null) {
                        if (deviceProperty.getColorResource() != 0) {
                            gridViewHolder.deviceTitleView.setTextColor(this.context.getResources().getColor(deviceProperty.getColorResource()));
                        }
                        // The title comes from the pairing entry's title resource, not from the
                        // device property.
                        gridViewHolder.deviceTitleView.setText(this.context.getResources().getString(pairingProperty.getTitleResource()));
                        gridViewHolder.deviceTitleView.setOnClickListener(onClickListener);
                    }

                    if (gridViewHolder.instructionsButton != null) {
                        gridViewHolder.instructionsButton.setOnClickListener(onClickListener);
                    }
                    result = grid;
                }

                // Guarantees the grid never receives null from the non-error paths above.
                if (result == null) result = new RelativeLayout(this.context);
            }
        }
        return result;
    }


    /**
     * The child views are looked up inside the gridLayout view rather than the whole cell, so
     * grid_device_pairing must contain that view for the constructor to work.
     */
    public class DeviceViewHolder {
        RelativeLayout layout = null;
        ImageView iconView = new ImageView(context);
        TextView deviceTitleView = new TextView(context);
        Button instructionsButton = new Button(context);

        public DeviceViewHolder(View view) {
            this.layout = (RelativeLayout) view.findViewById(R.id.gridLayout);
            this.iconView = (ImageView) layout.findViewById(R.id.imageView_device_icon);
            this.deviceTitleView = (TextView) layout.findViewById(R.id.textView_device_title);
            this.instructionsButton = (Button) layout.findViewById(R.id.btn_device_pairing_instructions);
        }
    }

    /**
     * Holds only the header's title view, which getView skips when the layout lacks it.
     */
    public class CategoryViewHolder {
        TextView categoryTitleView = new TextView(context);

        public CategoryViewHolder(View view) {
            this.categoryTitleView = (TextView) view.findViewById(R.id.textView_category_title);
        }
    }
}
