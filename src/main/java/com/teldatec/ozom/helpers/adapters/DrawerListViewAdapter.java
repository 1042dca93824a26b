/*
 * Feeds a navigation drawer list with two kinds of rows, section headers and clickable entries,
 * built from DrawerItem objects added in order through addHeader and addItem. getView inflates a
 * row layout by kind and keeps a holder in the view's tag, which it reads back when the list
 * recycles the row. It then fills the title, replacing two special title ids with data from the
 * current gateway of Account's API client. Entry rows are coloured by checked, enabled or disabled
 * state, and positions listed as hidden are collapsed. isEnabled, getItemViewType and
 * getViewTypeCount keep header rows unselectable and stop the list recycling a header row into an
 * entry slot or the reverse.
 */
package com.teldatec.ozom.helpers.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldatec.ozom.app.R;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Constants;
import com.teldatec.ozom.model.DrawerItem;

import java.util.ArrayList;

public class DrawerListViewAdapter extends ArrayAdapter<DrawerItem> {
    private static String TAG = "DrawerListViewAdapter";
    /**
     * Stays null until setHiddenPositions is called. While it is null or empty, getView gives
     * every row full height.
     */
    private ArrayList<Integer> hiddenPositions;
    /**
     * Starts empty. getDisabledPositions returns this same list, so callers can add positions to
     * it directly, and isEnabled reads it on every call.
     */
    private ArrayList<Integer> disabledPositions = new ArrayList();

    public DrawerListViewAdapter(Context context) {
        super(context, 0);
    }

    public static class DrawerHeaderViewHolder {
        public final TextView titleView;

        public DrawerHeaderViewHolder(TextView titleView) {
            this.titleView = titleView;
        }
    }

    public static class DrawerItemViewHolder {
        public final TextView titleView;
        public final ImageView iconView;

        public DrawerItemViewHolder(TextView titleView, ImageView iconView) {
            this.titleView = titleView;
            this.iconView = iconView;
        }
    }

    public ArrayList<Integer> getDisabledPositions() {
        return this.disabledPositions;
    }

    /**
     * The title is a string resource id. getView shows it as text unless it is one of the two ids
     * that getView replaces with gateway data.
     */
    public void addHeader(int title) {
        add(new DrawerItem(title, -1, true));
    }

    public void addItem(DrawerItem drawerItem) {
        add(drawerItem);
    }

    public void setHiddenPositions(ArrayList<Integer> hiddenPositions) {
        this.hiddenPositions = hiddenPositions;
    }

    /**
     * Returning false makes the ListView ask isEnabled for each position, which lets header rows
     * and disabled positions ignore clicks.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are type 0 and entries are type 1. Both values must stay below getViewTypeCount,
        // which is 2, so that a recycled view always comes from a row of the same kind.
        return ((DrawerItem) getItem(position)).header ? 0 : 1;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        DrawerHeaderViewHolder drawerHeaderViewHolder;
        DrawerItemViewHolder drawerItemViewHolder;
        DrawerItem drawerItem = (DrawerItem) getItem(position);
        // A new row is inflated from the layout for its kind, and its holder is stored as the tag
        // for later reuse. Only one of the two holders is non-null.
        if (view == null) {
            int layoutId = drawerItem.header ? R.layout.drawer_list_view_row_header : R.layout.drawer_list_view_row;
            view = LayoutInflater.from(getContext()).inflate(layoutId, null);
            if (drawerItem.header) {
                drawerItemViewHolder = null;
                drawerHeaderViewHolder = new DrawerHeaderViewHolder((TextView) view.findViewById(R.id.drawer_list_item_title));
            } else {
                TextView titleView = (TextView) view.findViewById(R.id.drawer_list_item_title);
                ImageView iconView = (ImageView) view.findViewById(R.id.imageView_settings_icon);
                drawerItemViewHolder = new DrawerItemViewHolder(titleView, iconView);
                drawerHeaderViewHolder = null;
            }
            view.setTag(drawerItem.header ? drawerHeaderViewHolder : drawerItemViewHolder);
        } else {
            // For a recycled view, the tag decides which holder applies. A tag of neither type
            // leaves both holders null, so neither fill block runs and the recycled content stays
            // as it was.
            Object tag = view.getTag();
            if (tag instanceof DrawerItemViewHolder) {
                drawerHeaderViewHolder = null;
                drawerItemViewHolder = (DrawerItemViewHolder) tag;
            } else {
                drawerItemViewHolder = null;
                drawerHeaderViewHolder = tag instanceof DrawerHeaderViewHolder ? (DrawerHeaderViewHolder) tag : null;
            }
        }
        // For the gateway header id, the title shows the current gateway's name. If the client,
        // the gateway or the name is null, it logs instead, and a recycled view keeps its old
        // text.
        if (!(drawerItem == null || drawerHeaderViewHolder == null)) {
            if (drawerHeaderViewHolder.titleView != null) {
                if (drawerItem.title == R.string.title_section_header_gateway) {
                    if (!(Account.getApiClient() == null || Account.getApiClient().getCurrentGateway() == null || Account.getApiClient().getCurrentGateway().getName() == null)) {
                        drawerHeaderViewHolder.titleView.setText(Account.getApiClient().getCurrentGateway().getName());
                    } else {
                        Log.wtf(TAG, "getView - App.account.getDeviceManager().getCurrentGateway().getName() is null");
                    }
                } else {
                    drawerHeaderViewHolder.titleView.setText(drawerItem.title);
                }
                // Shows the user-level description in gray only when a current gateway has a level
                // that is not the owner role. With no client, no gateway, a null level or the
                // owner level, it shows the empty description in white.
                if (drawerItem.title == R.string.drawer_description_empty) {
                    if (!(Account.getApiClient() == null || Account.getApiClient().getCurrentGateway() == null || Account.getApiClient().getCurrentGateway().getLevel() == null || Account.getApiClient().getCurrentGateway().getLevel().equals(Constants.ownerRole))) {
                        drawerHeaderViewHolder.titleView.setText(getContext().getString(R.string.drawer_level_description_user));
                        drawerHeaderViewHolder.titleView.setTextColor(getContext().getResources().getColor(R.color.gray));
                    } else {
                        drawerHeaderViewHolder.titleView.setText(getContext().getString(R.string.drawer_description_empty));
                        drawerHeaderViewHolder.titleView.setTextColor(getContext().getResources().getColor(R.color.white));
                    }
                }
            }
        }
        // Entry rows get the same title substitution as headers. The colour set here can be
        // overridden by the state colouring below.
        if (!(drawerItem == null || drawerItemViewHolder == null)) {
            if (drawerItemViewHolder.titleView != null) {
                if (drawerItem.title == R.string.title_section_header_gateway) {
                    if (!(Account.getApiClient() == null || Account.getApiClient().getCurrentGateway() == null || Account.getApiClient().getCurrentGateway().getName() == null)) {
                        drawerItemViewHolder.titleView.setText(Account.getApiClient().getCurrentGateway().getName());
                    } else {
                        Log.wtf(TAG, "getView - App.account.getDeviceManager().getCurrentGateway().getName() is null");
                    }
                } else {
                    drawerItemViewHolder.titleView.setText(drawerItem.title);
                }
                if (drawerItem.title == R.string.drawer_description_empty) {
                    if (!(Account.getApiClient() == null || Account.getApiClient().getCurrentGateway() == null || Account.getApiClient().getCurrentGateway().getLevel() == null || Account.getApiClient().getCurrentGateway().getLevel().equals(Constants.ownerRole))) {
                        drawerItemViewHolder.titleView.setText(getContext().getString(R.string.drawer_level_description_user));
                        drawerItemViewHolder.titleView.setTextColor(getContext().getResources().getColor(R.color.gray));
                    } else {
                        drawerItemViewHolder.titleView.setText(getContext().getString(R.string.drawer_description_empty));
                        drawerItemViewHolder.titleView.setTextColor(getContext().getResources().getColor(R.color.white));
                    }
                }
            }
            if (drawerItemViewHolder.iconView != null) {
                // Only a positive resource id shows an icon. Zero or a negative id uses GONE, so
                // the icon takes up no space.
                if (drawerItem.iconResource > 0) {
                    drawerItemViewHolder.iconView.setVisibility(View.VISIBLE);
                    drawerItemViewHolder.iconView.setImageResource(drawerItem.iconResource);
                } else {
                    drawerItemViewHolder.iconView.setVisibility(View.GONE);
                }
            }
            // State colours apply only when the parent is a ListView and both views exist. The
            // checked position wins over enabled, so a checked row is blue even if it is also
            // listed as disabled.
            if (!(viewGroup == null || !(viewGroup instanceof ListView) || drawerItemViewHolder.titleView == null || drawerItemViewHolder.iconView == null)) {
                if (((ListView) viewGroup).getCheckedItemPosition() == position) {
                    drawerItemViewHolder.titleView.setTextColor(getContext().getResources().getColor(R.color.blue_corp));
                    drawerItemViewHolder.iconView.setColorFilter(getContext().getResources().getColor(R.color.blue_corp));
                } else if (isEnabled(position)) {
                    drawerItemViewHolder.titleView.setTextColor(getContext().getResources().getColor(R.color.white));
                    drawerItemViewHolder.iconView.setColorFilter(getContext().getResources().getColor(R.color.white));
                } else {
                    drawerItemViewHolder.titleView.setTextColor(getContext().getResources().getColor(R.color.gray));
                    drawerItemViewHolder.iconView.setColorFilter(getContext().getResources().getColor(R.color.gray));
                }
            }
        }
        // Hidden rows are collapsed to a height of 1 and made invisible
        if (this.hiddenPositions == null || this.hiddenPositions.size() <= 0) {
            view.setVisibility(View.VISIBLE);
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        } else {
            // The row is reset to visible and full height first, because a recycled view may come
            // from a row that was hidden.
            view.setVisibility(View.VISIBLE);
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            // Each hidden entry equal to this position collapses the row to a height of 1 and sets
            // it to GONE.
            for (Integer position2 : this.hiddenPositions) {
                if (position2 == position) {
                    view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
                    view.setVisibility(View.GONE);
                }
            }
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // A position is enabled only when it is not in the disabled list and its item is not a
        // header.
        return !getDisabledPositions().contains(position) && !((DrawerItem) getItem(position)).header;
    }
}
