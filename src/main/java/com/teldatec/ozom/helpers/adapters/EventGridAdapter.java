/*
 * Adapts a caller-owned list of Event objects for a grid. Each cell shows the event's device icon
 * and colour, its device name, time, description and smart mode. The same list is handed to
 * ArrayAdapter and kept in events, so getCount, getItem and clear all work on one shared list.
 * getView looks up the event's device through the current gateway of Account's API client and
 * takes the icons and colour from the device's DeviceProperty. When any link in that chain is
 * missing, getView returns an empty placeholder view instead of a filled cell.
 */
package com.teldatec.ozom.helpers.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldatec.ozom.app.R;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Device;
import com.teldatec.ozom.model.DeviceProperty;
import com.teldatec.ozom.model.Event;

import java.util.ArrayList;

public class EventGridAdapter extends ArrayAdapter {

    private Context context;
    private ArrayList<Event> events;
    private WindowManager windowManager;
    private LayoutInflater inflater;

    /**
     * An inner, non-static class so the field initializers can reach the adapter's context. The
     * constructor overwrites each field with the view found in the inflated layout, and that view
     * may be null, which is why getView checks each field before use.
     */
    public class EventViewHolder {
        ImageView deviceIcon = new ImageView(EventGridAdapter.this.context);
        TextView titleView = new TextView(EventGridAdapter.this.context);
        TextView dateView = new TextView(EventGridAdapter.this.context);
        TextView descriptionView = new TextView(EventGridAdapter.this.context);
        TextView modeView = new TextView(EventGridAdapter.this.context);

        public EventViewHolder(View itemView) {
            this.deviceIcon = (ImageView) itemView.findViewById(R.id.imageView_device_icon);
            this.titleView = (TextView) itemView.findViewById(R.id.textView_event_title);
            this.dateView = (TextView) itemView.findViewById(R.id.textView_event_date);
            this.descriptionView = (TextView) itemView.findViewById(R.id.textView_event_description);
            this.modeView = (TextView) itemView.findViewById(R.id.textView_event_mode);
        }
    }

    /**
     * The list is not copied, so later changes the caller makes to eventList show up in this
     * adapter once it is notified.
     */
    public EventGridAdapter(Context context, int layoutResourceId, ArrayList<Event> eventList) {
        super(context, layoutResourceId, eventList);
        this.context = context;
        this.events = eventList;
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        this.inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
    }

    /**
     * Returns null when there is no list or when location is at or past the end, for example
     * location 5 with 5 events.
     */
    public Event getEvent(int location) {
        if (this.events == null || this.events.size() <= location) {
            if (this.events != null) {
            }
            return null;
        }
        return this.events.get(location);
    }

    @Override
    public void clear() {
        if (this.events != null) {
            synchronized (this.events) {
                this.events.clear();
            }
            return;
        }
        Log.w("EventGridAdapter", "clear - this.eventList is null");
    }

    @Override
    public int getCount() {
        if (this.events != null) {
            return this.events.size();
        }
        Log.w("EventGridAdapter", "getCount - this.eventList - null");
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return getEvent(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, or -1 when there is no list.
        return this.events != null ? (long) position : -1L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Placeholders are bare views with no tag. If the grid later hands one back as
        // convertView, the null-holder check further down inflates a proper cell.
        if (this.events == null) {
            Log.w("EventGridAdapter", "getView - this.eventList is null");
            return new View(this.context);
        } else if (this.events.size() <= 0) {
            return new RelativeLayout(this.context);
        } else {
            if (this.events.size() < position) {
                return new RelativeLayout(this.context);
            }
            Event event = (Event) this.events.get(position);
            if (event == null) {
                return new RelativeLayout(this.context);
            }
            // Requires Account.getApiClient() to return a client. It checks only the current
            // gateway, the device found for the event's device id, and that device's property.
            if (Account.getApiClient().getCurrentGateway() == null) {
                return new RelativeLayout(this.context);
            }
            Device device = Account.getApiClient().getCurrentGateway().findDevice(event.getDeviceId());
            if (device == null) {
                return new RelativeLayout(this.context);
            }
            DeviceProperty deviceProperty = device.getDeviceProperty();
            if (deviceProperty == null) {
                return new RelativeLayout(this.context);
            }
            EventViewHolder eventViewHolder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.grid_event, parent, false);
                eventViewHolder = new EventViewHolder(convertView);
                convertView.setTag(eventViewHolder);
            } else {
                eventViewHolder = (EventViewHolder) convertView.getTag();
            }
            // A tagless placeholder handed back as convertView yields a null holder. A new
            // layout is inflated afresh rather than filling a view with the wrong layout.
            if (eventViewHolder == null) {
                convertView = this.inflater.inflate(R.layout.grid_event, parent, false);
                eventViewHolder = new EventViewHolder(convertView);
                convertView.setTag(eventViewHolder);
            }
            if (eventViewHolder.descriptionView != null) {
                String description = event.determineDescriptionText();
                if (description != null) {
                    eventViewHolder.descriptionView.setText(description);
                }
            }
            // When the cached active state is null, it is computed before the icon is chosen.
            if (event.getStateActive() == null) {
                event.determineStateActive();
            }
            if (!(eventViewHolder.deviceIcon == null || deviceProperty == null)) {
                // A null or false state picks the inactive icon and true picks the active one.
                // Either way, the icon is tinted with the colour resource from the device
                // property.
                if (event.determineStateActive() == null || !event.determineStateActive().booleanValue()) {
                    eventViewHolder.deviceIcon.setImageResource(deviceProperty.getInactiveIconResource());
                } else {
                    eventViewHolder.deviceIcon.setImageResource(deviceProperty.getActiveIconResource());
                }
                eventViewHolder.deviceIcon.setColorFilter(this.context.getResources().getColor(deviceProperty.getColorResource()));
            }
            if (!(eventViewHolder.titleView == null || event == null)) {
                eventViewHolder.titleView.setText(event.getDeviceName());
            }
            if (!(eventViewHolder.dateView == null || event == null)) {
                eventViewHolder.dateView.setText(event.getTimeText());
                // Builds the mode line as the event_mode_text string, a colon and space, then the
                // event's smart mode text. It is set only when the date view exists.
                String modeText = this.context.getResources().getString(R.string.event_mode_text) + ": " + event.getSmartModeText();
                if (eventViewHolder.modeView != null) {
                    eventViewHolder.modeView.setText(modeText);
                }
            }
            return convertView;
        }
    }
}
