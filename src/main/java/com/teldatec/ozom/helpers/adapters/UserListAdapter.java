/*
 * Backs a list of gateway users: it keeps the full list it was given plus a displayed list that
 * its filter replaces, and renders each displayed user as a row with a gender icon, a name, a join
 * date and a delete button. The constructor runs the filter with "true", so rows show only users
 * whose active value does not print as "true"; applyFilter with an empty string shows everyone
 * again. Android runs filtering on a worker thread and publishes the result back, and the count,
 * item and view methods all read the displayed list. Confirming a delete sends an uninvite request
 * and flags the user active, so the next "true" filter drops it.
 */
package com.teldatec.ozom.helpers.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.helpers.PhoneCheck;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Constants;
import com.teldatec.ozom.model.GatewayUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The base ArrayAdapter is built without a list, and count, item and view are all overridden to
 * read gatewayUsers, so the base adapter's own storage stays empty.
 */
public class UserListAdapter extends ArrayAdapter {

    private Context context;
    /**
     * Displayed list; it starts as the same object as allUsers and is replaced by each published
     * filter result.
     */
    private ArrayList<GatewayUser> gatewayUsers;
    private WindowManager windowManager;
    private LayoutInflater layoutInflater;
    /**
     * Unfiltered source that the filter reads from; only the constructor assigns it, so an empty
     * constraint restores every user passed in.
     */
    private ArrayList<GatewayUser> allUsers;

    public UserListAdapter(Context context, int resource, ArrayList<GatewayUser> gatewayUsers) {
        super(context, resource);

        this.context = context;
        this.gatewayUsers = gatewayUsers;
        // Both fields share one list object until the first filter result is published, so until
        // then a change through either field is seen by both.
        this.allUsers = gatewayUsers;
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        this.layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Hide users whose deleted flag is "true"
        this.getFilter().filter("true");
    }

    /**
     * Returns null rather than throwing when the list is null or position is at or past its end,
     * and logs the out-of-range case.
     */
    public GatewayUser getUser(int position) {
        GatewayUser gatewayUser = null;
        if (gatewayUsers != null && gatewayUsers.size() > position) {
            gatewayUser = gatewayUsers.get(position);
        } else if (gatewayUsers != null) {
            Log.d("UserListAdapter", "getItem - size < position - position: " + position + "; gatewayssize: " + gatewayUsers.size());
        }
        return gatewayUser;
    }

    /**
     * Passing "true" hides users whose active value is true, while null or "" shows all users.
     */
    public void applyFilter(String type) {
        this.getFilter().filter(type);
    }

    @Override
    public void clear() {
        // This check only logs whether the displayed list equals the current gateway's user list;
        // it does not change what gets cleared.
        if (Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null
                && gatewayUsers.equals(Account.getApiClient().getCurrentGateway().getGatewayUsers())) {
            Log.d("UserListAdapter", "this.gatewayUsers - equals - App.account.getDeviceManager().getCurrentGateway().getGatewayUsers()");
        }
        // Clears in place, so every holder of this list object sees it emptied. The list view is
        // then notified of the change.
        synchronized (gatewayUsers) {
            gatewayUsers.clear();
        }
        notifyDataSetChanged();
        Log.d("UserListAdapter", "this.gatewayUsers - clear - cleared");
    }

    @Override
    public int getCount() {
        if (gatewayUsers != null)
            return gatewayUsers.size();
        Log.d("UserListAdapter", "getCount - this.gatewayUsers - null");
        return 0;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is created on each call, so no filter state carries over between calls;
        // performFiltering builds the result and publishResults installs it.
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new Filter.FilterResults();

                // An empty constraint hands back allUsers itself, not a copy, so the displayed
                // list becomes the source list again.
                if (constraint == null || constraint.length() == 0) {
                    results.values = allUsers;
                    results.count = allUsers.size();
                } else {
                    final ArrayList<GatewayUser> nGatewaysName = new ArrayList<>();
                    String filteringName = constraint.toString();
                    // Holds the source list's lock while walking it, so code that synchronizes on
                    // the same list object cannot change it mid-scan.
                    synchronized (allUsers) {
                        for (int i = 0; i < allUsers.size(); i++) {
                            // A user is kept when its active value is null or its string form
                            // differs from the constraint; with "true", a user whose active is
                            // true is dropped, while false or null is kept.
                            if ((allUsers.get(i).getActive() == null || !allUsers.get(i).getActive().toString().equals(filteringName))) {
                                nGatewaysName.add(allUsers.get(i));
                            }
                        }
                    }
                    results.values = nGatewaysName;
                    results.count = nGatewaysName.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the displayed list wholesale; an empty result invalidates the data set
                // instead of reporting a change.
                gatewayUsers = (ArrayList<GatewayUser>) results.values;
                if (gatewayUsers.size() > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public Object getItem(int position) {
        return getUser(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so the same user can get a different id after filtering.
        if (gatewayUsers != null) {
            return position;
        }
        return -1;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // An empty RelativeLayout placeholder is returned when the list is empty, when position
        // exceeds the size, or when the stored user is null.
        if (gatewayUsers.size() <= 0) {
            Log.d("UserListAdapter", "getView - Problem - gateways size" + String.valueOf(gatewayUsers.size()));
            convertView = new RelativeLayout(context);
        } else if (gatewayUsers.size() < position) {
            Log.d("UserListAdapter", "getView - Problem - gateways size < position");
            convertView = new RelativeLayout(context);
        } else {
            final GatewayUser gatewayUser = gatewayUsers.get(position);
            if (gatewayUser == null) {
                Log.d("UserListAdapter", "getView - Problem - gatewayUser is null - ? deleted");
                convertView = new RelativeLayout(context);
            } else {
                ViewHolder viewHolder;

                // New rows inflate list_user and store a ViewHolder in the tag; recycled rows
                // reuse that holder, so each row view looks up its child views only once.
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.list_user, parent, false);
                    convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    viewHolder = new ViewHolder(convertView);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                // Role "female" or "male" picks the matching owner icon; any other, empty or null
                // role sets resource 0, which clears an icon left over from a recycled row.
                if (gatewayUser.getRole() != null && !gatewayUser.getRole().isEmpty()) {
                    if (gatewayUser.getRole().equals("female")) {
                        viewHolder.icon.setImageResource(R.drawable.owner_woman);
                    } else if (gatewayUser.getRole().equals("male")) {
                        viewHolder.icon.setImageResource(R.drawable.owner_man);
                    } else {
                        viewHolder.icon.setImageResource(0);
                    }
                } else {
                    viewHolder.icon.setImageResource(0);
                }
                viewHolder.nameView.setText(gatewayUser.getUserName());

                String creationDate = gatewayUser.getDate();
                // On phones the date is prefixed with the "joined" string and a space; elsewhere
                // the raw date is shown, and a missing date shows as empty text.
                if (creationDate == null || creationDate.isEmpty()) {
                    creationDate = "";
                } else {
                    if (PhoneCheck.isPhone()) {
                        creationDate = context.getResources().getString(R.string.user_list_date_joined_text) + " " + creationDate;
                    }
                }
                viewHolder.creationDateView.setText(creationDate);

                // The button is shown only for users whose id differs from Constants.ownerRole,
                // and its listener is reset on every bind so a recycled row acts on its current
                // user; for the owner it is made invisible, which keeps its layout space.
                if (viewHolder.deleteButton != null && !gatewayUser.getUserId().equals(Constants.ownerRole)) {

                    viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deleting is blocked with an info popup when the current gateway
                            // reports itself offline, when the app has no connection, or when the
                            // gateway data is cached; && binds tighter than ||, so each gateway
                            // check sits behind its own null checks.
                            if (Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getOnline() != null && !Account.getApiClient().getCurrentGateway().getOnline() ||
                                    !App.isConnected() || Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getCached()) {

                                App.showInfoPopup(App.appContext.getString(R.string.info_message_function_not_available_title), App.appContext.getString(R.string.info_message_function_not_available_message), v);
                            } else {
                                View.OnClickListener onClickListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The request identifies the user by getCreated() under
                                        // the "username" key, together with the current gateway's
                                        // id.
                                        Map<String, String> userDeleted = new HashMap<>();
                                        userDeleted.put("username", gatewayUser.getCreated());
                                        userDeleted.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());
                                        Account.getSession().disInviteUser(userDeleted);

                                        App.infoPopup.dismiss();
                                        // Marking the user active means a later filter with "true"
                                        // drops this row; the list is not refiltered here.
                                        gatewayUser.setActive(true);
                                    }
                                };
                                App.showDialog(App.currentActivity.getResources().getString(R.string.dialog_delete_user_title),
                                        App.currentActivity.getResources().getString(R.string.dialog_delete_user_message),
                                        v, null, onClickListener);
                            }
                        }
                    });
                    viewHolder.deleteButton.setVisibility(View.VISIBLE);
                } else if (viewHolder.deleteButton != null) {
                    viewHolder.deleteButton.setVisibility(View.INVISIBLE);
                }

            }
        }
        return convertView;
    }

    /**
     * The field initializers create throwaway views that the constructor immediately replaces with
     * the row's own views; findViewById can return null, which getView checks for the delete
     * button.
     */
    public class ViewHolder {
        ImageView icon = new ImageView(context);
        TextView nameView = new TextView(context);
        TextView creationDateView = new TextView(context);
        Button deleteButton = new Button(context);

        public ViewHolder(View v) {
            Log.d("UserListAdapter", "ListViewHolder - constructed");
            icon = (ImageView) v.findViewById(R.id.imageView_user_icon);
            nameView = (TextView) v.findViewById(R.id.textView_user_name);
            creationDateView = (TextView) v.findViewById(R.id.textView_user_creation_date);
            deleteButton = (Button) v.findViewById(R.id.btn_delete_user);
        }
    }
}
