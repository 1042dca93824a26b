/*
 * A RecyclerView adapter that lists Alert2 snapshots as rows, each with a thumbnail loaded through
 * Picasso and the device name. Tapping a row asks the current MainActivity to play that alert's
 * video URL. onCreateViewHolder inflates item_alert_snapshot into a SnapshotViewHolder, and
 * onBindViewHolder casts the holder and hands it to bindSnapshot. The list given to the
 * constructor is the adapter's only data store: updateSnapshots clears and refills that same
 * object while holding a lock on it, then tells the RecyclerView to redraw.
 */
package com.teldatec.ozom.helpers.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.MainActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.model.Alert2;

import java.util.List;

public class AlertSnapshotAdapter extends RecyclerView.Adapter {

    private static final String logTag = AlertSnapshotAdapter.class.getSimpleName();
    /**
     * Held by reference and never replaced, so updateSnapshots changes the caller's list too, and
     * outside changes to that list show up here once the adapter is notified.
     */
    private final List<Alert2> snapshots;

    public AlertSnapshotAdapter(List<Alert2> snapshots) {
        this.snapshots = snapshots;
    }

    @Override
    public int getItemCount() {
        return snapshots.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSnapshotViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because createSnapshotViewHolder is the only place holders are made, and
        // it ignores viewType.
        SnapshotViewHolder snapshotViewHolder = (SnapshotViewHolder) viewHolder;
        bindSnapshot(snapshotViewHolder, position);
    }

    /**
     * The click listener reads snapshots.get(position) when the click happens, not when the row is
     * bound, so a click after updateSnapshots uses whatever item then sits at that position.
     */
    public void bindSnapshot(SnapshotViewHolder holder, final int position) {
        // Records which alert the holder currently shows; nothing in this adapter reads it back.
        holder.snapshot = snapshots.get(position);

        // The placeholder is set before the chained call with the thumbnail URL. With no thumbnail
        // URL or no app context, any pending load is cancelled and the icon is reset to the
        // placeholder.
        if((App.appContext != null) && (snapshots.get(position).getThumbnailUrl() != null)) {
            holder.iconView.setImageResource(R.drawable.di_camera_state_a);
            Picasso.with(App.appContext)
                    .load(snapshots.get(position).getThumbnailUrl())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.di_camera_state_a)
                    .error(R.drawable.under_construction)
                    .into(holder.iconView);
        } else {
            Picasso.with(holder.iconView.getContext()).cancelRequest(holder.iconView);
            holder.iconView.setImageResource(R.drawable.di_camera_state_a);
        }
        holder.titleView.setText(snapshots.get(position).getDeviceName());

        // A new listener replaces the one left by an earlier bind of the same recycled holder.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the current activity is not a MainActivity, or is null, the click does
                // nothing.
                if ((App.currentActivity != null) && (App.currentActivity instanceof MainActivity)) {
                    ((MainActivity) App.currentActivity).playVideo(snapshots.get(position).getVideoUrl());
                }
            }
        });


    }

    public void updateSnapshots(List<Alert2> alertSnapshots) {
        // Locks on the list object itself, which is why the field is final and is refilled rather
        // than reassigned.
        synchronized (snapshots) {
            snapshots.clear();

            // A null input empties the adapter instead of keeping the old items.
            if (alertSnapshots == null) {
                Log.w(logTag, "updateSnapshots - alertSnapshots is null");
            } else {
                snapshots.addAll(alertSnapshots);
            }
        }

        // Called after the lock is released, so the redraw sees the new contents.
        notifyDataSetChanged();
    }

    public SnapshotViewHolder createSnapshotViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; parent is passed
        // only so the layout params are resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alert_snapshot, parent, false);
        return new SnapshotViewHolder(view);
    }

    public class SnapshotViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final ImageView iconView;
        public final TextView titleView;
        public final ImageView nextIconView;
        public Alert2 snapshot;

        public SnapshotViewHolder(View view) {
            super(view);
            rootView = view;
            iconView = (ImageView) view.findViewById(R.id.add_item_icon);
            titleView = (TextView) view.findViewById(R.id.category_title);
            nextIconView = (ImageView) view.findViewById(R.id.next_icon);
        }


        @Override
        public String toString() {
            // Adds the shown title to the default holder text, which makes holders easy to tell
            // apart in logs.
            return super.toString() + " '" + titleView.getText() + "'";
        }
    }
}
