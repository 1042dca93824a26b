/*
 * Adapts a caller-owned list of Gateway objects for a list from which the user picks a gateway.
 * Each row shows a kind icon, the name, the gateway id, an unreachable notice, a local-connection
 * label and owner details. getView compares each gateway's id with the current gateway from
 * Account's API client to pick the highlighted row and to decide the connection label. New rows
 * get a fixed height taken from the screen height, and recycled rows reuse the holder stored in
 * their tag. Fields that hold per-gateway content are reset on every bind so that recycled rows
 * show nothing left over from a previous gateway.
 */
package com.teldatec.ozom.helpers.adapters;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldatec.ozom.app.R;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Constants;
import com.teldatec.ozom.model.Gateway;

import java.util.ArrayList;

public class GatewayListAdapter extends ArrayAdapter {

    private Context context;
    private ArrayList<Gateway> gateways;

    /**
     * Each initializer view is replaced in the constructor by the matching view from the inflated
     * row. listLayout has no initializer, so it is whatever findViewById returns.
     */
    public class GatewayViewHolder {
        ImageView iconView = new ImageView(GatewayListAdapter.this.context);
        ImageView ownerIconView = new ImageView(GatewayListAdapter.this.context);
        RelativeLayout listLayout;
        TextView ownerView = new TextView(GatewayListAdapter.this.context);
        TextView titleView = new TextView(GatewayListAdapter.this.context);
        TextView descriptionView = new TextView(GatewayListAdapter.this.context);
        TextView statusView = new TextView(GatewayListAdapter.this.context);
        TextView connectionTypeView = new TextView(GatewayListAdapter.this.context);

        public GatewayViewHolder(View view) {
            this.listLayout = (RelativeLayout) view.findViewById(R.id.listLayout_gateway);
            this.iconView = (ImageView) view.findViewById(R.id.imageView_gateway_icon);
            this.ownerIconView = (ImageView) view.findViewById(R.id.imageView_gateway_owner_icon);
            this.ownerView = (TextView) view.findViewById(R.id.textView_gateway_owner);
            this.titleView = (TextView) view.findViewById(R.id.textView_gateway_title);
            this.descriptionView = (TextView) view.findViewById(R.id.textView_gateway_description);
            this.statusView = (TextView) view.findViewById(R.id.textView_gateway_status);
            this.connectionTypeView = (TextView) view.findViewById(R.id.textView_connection_type);
        }
    }

    public GatewayListAdapter(Context context, int layoutResourceId, ArrayList<Gateway> gatewayList) {
        super(context, layoutResourceId, gatewayList);
        this.context = context;
        this.gateways = gatewayList;
    }

    /**
     * Returns null and logs at debug level when location is at or past the end of the list.
     */
    public Gateway getGateway(int location) {
        if (this.gateways == null || this.gateways.size() <= location) {
            if (this.gateways != null) {
                Log.d("GatewayListAdapter", "getItem - size < position - position: " + location + "; gatewayssize: " + this.gateways.size());
            }
            return null;
        }
        return (Gateway) this.gateways.get(location);
    }

    @Override
    public void clear() {
        ArrayList<Gateway> tempMGatewayArrayList = Account.getApiClient().getGateways();
        if (this.gateways.equals(tempMGatewayArrayList)) {
            Log.d("GatewayListAdapter", "this.gateways - equals - App.account.getDeviceManager().getGatewayArrayList()");
        }
        synchronized (this.gateways) {
            this.gateways.clear();
        }
        Log.d("GatewayListAdapter", "this.gateways - clear - cleared");
    }

    @Override
    public int getCount() {
        if (this.gateways != null) {
            return this.gateways.size();
        }
        Log.d("GatewayListAdapter", "getCount - this.gateways - null");
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return getGateway(position);
    }

    @Override
    public long getItemId(int position) {
        return this.gateways != null ? (long) position : -1L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each of these problem cases returns an empty RelativeLayout instead of a bound row.
        if (this.gateways == null) {
            Log.wtf("GatewayListAdapter", "getView - Problem - gateways is null");
            return new RelativeLayout(this.context);
        } else if (this.gateways.size() <= 0) {
            Log.w("GatewayListAdapter", "getView - Problem - gateways size" + String.valueOf(this.gateways.size()));
            return new RelativeLayout(this.context);
        } else if (this.gateways.size() < position) {
            Log.d("GatewayListAdapter", "getView - Problem - gateways size < position");
            return new RelativeLayout(this.context);
        } else {
            Gateway gateway = (Gateway) this.gateways.get(position);
            if (gateway == null) {
                Log.d("GatewayListAdapter", "getView - Problem - gateway is null - ? deleted");
                return new RelativeLayout(this.context);
            }
            WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
            GatewayViewHolder gatewayViewHolder;
            View view;
            // Row height is set only when a row is first inflated. For example, a height of 1918
            // pixels gives 1918/4 = 479 by integer division, then 479 × 0.8 = 383.2, truncated to
            // 383.
            if (convertView == null) {
                Display display = windowManager.getDefaultDisplay();
                Point point = new Point();
                DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
                display.getMetrics(metrics);
                float density = this.context.getResources().getDisplayMetrics().density;
                // Each row takes 80% of a quarter of the screen height
                int dimension = (int) (metrics.heightPixels / 4 * 0.8);
                view = inflater.inflate(R.layout.list_gateway, parent, false);
                view.setLayoutParams(new AbsListView.LayoutParams(-1, dimension));
                gatewayViewHolder = new GatewayViewHolder(view);
                view.setTag(gatewayViewHolder);
            } else {
                gatewayViewHolder = (GatewayViewHolder) convertView.getTag();
                view = convertView;
            }
            // A kind equal to "gps" gets the steering wheel icon. Any other kind, or a null kind,
            // gets the box icon.
            if (gateway == null || gateway.getKind() == null || !gateway.getKind().equals("gps")) {
                gatewayViewHolder.iconView.setImageResource(R.drawable.box_icon);
            } else {
                gatewayViewHolder.iconView.setImageResource(R.drawable.steering_wheel_white);
            }
            gatewayViewHolder.titleView.setTextColor(this.context.getResources().getColor(R.color.COLOR_SMART_PLUG));
            gatewayViewHolder.titleView.setText(gateway.getName());
            gatewayViewHolder.descriptionView.setTextColor(this.context.getResources().getColor(R.color.COLOR_SMART_PLUG));
            gatewayViewHolder.descriptionView.setText(gateway.getGatewayId());
            // The unreachable notice appears when the status equals either the unreachable state
            // or the unreachable label constant. Otherwise the text is cleared so a recycled row
            // does not keep an old notice.
            if (gateway.getStatus() == null || (!gateway.getStatus().equals(Constants.unreachableState) && !gateway.getStatus().equals(Constants.unreachableLabel))) {
                gatewayViewHolder.statusView.setText("");
            } else {
                gatewayViewHolder.statusView.setText(this.context.getResources().getString(R.string.gateway_is_unreachable));
            }
            // When the gateway is connected but is not the current one, this text is cleared.
            if (Account.getApiClient().getCurrentGateway() == null || gateway.getConnection() == null || !gateway.getConnection().isConnected()) {
                gatewayViewHolder.connectionTypeView.setText("");
            } else if (gateway.getGatewayId().equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                gatewayViewHolder.connectionTypeView.setText(this.context.getResources().getString(R.string.gateway_is_locally_connected));
            } else {
                gatewayViewHolder.connectionTypeView.setText("");
            }
            // The owner name is resolved on demand when it is missing. If it is still null
            // afterwards, the owner text is blanked.
            if (gateway.getOwnerName() == null) {
                gateway.determineGatewayOwner();
            }
            if (gateway.getOwnerName() != null) {
                // "%s%s" joins the label and the name with no separator, so any spacing must come
                // from the label string itself.
                gatewayViewHolder.ownerView.setText(String.format("%s%s", new Object[]{this.context.getResources().getString(R.string.ozom_box_owner_label), gateway.getOwnerName()}));
                gatewayViewHolder.ownerView.setTextColor(this.context.getResources().getColor(R.color.COLOR_SMART_PLUG));
            } else {
                gatewayViewHolder.ownerView.setText("");
            }
            // Only "female" and "male" set an icon. Other or empty values leave the icon cleared.
            gatewayViewHolder.ownerIconView.setImageDrawable(null);
            if (!(gateway.getOwnerGender() == null || gateway.getOwnerGender().isEmpty())) {
                if (gateway.getOwnerGender().equals("female")) {
                    gatewayViewHolder.ownerIconView.setImageResource(R.drawable.owner_woman);
                } else if (gateway.getOwnerGender().equals("male")) {
                    gatewayViewHolder.ownerIconView.setImageResource(R.drawable.owner_man);
                }
            }
            // Only the current gateway's row is marked selected and outlined. Other rows get
            // background resource 0, which removes any outline a recycled row carried.
            if (Account.getApiClient().getCurrentGateway() == null || !gateway.getGatewayId().equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                gatewayViewHolder.listLayout.setSelected(false);
                gatewayViewHolder.listLayout.setBackgroundResource(0);
            } else {
                gatewayViewHolder.listLayout.setSelected(true);
                gatewayViewHolder.listLayout.setBackgroundResource(R.drawable.selected_box_outline);
            }
            return view;
        }
    }
}
