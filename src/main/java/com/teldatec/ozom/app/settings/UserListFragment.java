/*
 * Shows the users of the current gateway in a list and lets the user open the invite screen.
 * onCreate reads the section number and reports a screen view, onCreateView inflates the layout,
 * and onActivityCreated binds the list and the add button. onResume registers a local broadcast
 * receiver and fills the list, and onPause unregisters the receiver. The list is rebuilt from
 * Account's shared API client each time the fragment resumes, and a received broadcast refilters
 * the current adapter.
 */
package com.teldatec.ozom.app.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.MainActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.helpers.PhoneCheck;
import com.teldatec.ozom.helpers.adapters.UserListAdapter;
import com.teldatec.ozom.model.Account;

/**
 * Use the {@link UserListFragment#newInstance} factory method to
 * create an instance of this fragment, which will be used to display users of a Gateway.
 */
public class UserListFragment extends Fragment {
	private int sectionNumber;
	private UserListAdapter userAdapter;
	private ListView userListView;
	private View rootView;
	private com.google.android.gms.analytics.Tracker tracker;

	/**
	 * Reacts to local broadcasts while the fragment is resumed: the "onDisInviteReceived" action
	 * refilters and redraws the current adapter, and any other action shows a long toast.
	 */
	private BroadcastReceiver inviteReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = "intentAction: " + intent.getAction();
			intentAction += (intent.hasExtra("message") ? "; message: " + intent.getStringExtra("message") : "");

			String intentAction_selector;

			if (intent.getAction().equals("onDisInviteReceived")) {

				intentAction_selector = "com.teldatec.ozom.app.settings.UserListSettings";
				switch (intentAction_selector) {
					default:
						// Reapplies the adapter's filter with the argument "true" and then tells
						// the list to redraw, so the change shows without building a new adapter.
						userAdapter.applyFilter("true");
						userAdapter.notifyDataSetChanged();
						break;
				}
			} else {
				intentAction_selector = "com.teldatec.ozom.app.settings.UserListSettings";
				switch (intentAction_selector) {
					default:
						Toast.makeText(context, intentAction_selector + "MESSAGE NOT IMPLEMENTED !", Toast.LENGTH_LONG).show();
						break;
				}
			}
		}
	};

	/**
	 * Use this factory method to create a new instance of
	 * UserListFragment using the provided parameters.
	 *
	 * @param sectionNumber Integer display tab position.
	 * @return A new instance of fragment UserListFragment.
	 */
	public static UserListFragment newInstance(int sectionNumber) {
		// Stores the tab position under "section_number" in the argument bundle, so onCreate can
		// read it back, also when the system recreates the fragment.
		UserListFragment fragment = new UserListFragment();
		Bundle args = new Bundle();
		args.putInt("section_number", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Default constructor (Android requirement).
	 */
	public UserListFragment() {
	}

	// Inflates the fragment layout.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_settings_user_list, container, false);

		// Lock the drawer when not running on a phone.
		DrawerLayout mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
		// The lock applies only on non-phone layouts, and is skipped when the hosting activity has
		// no drawer_layout view.
		if (!PhoneCheck.isPhone() && mDrawerLayout != null) {
			mDrawerLayout.setDrawerLockMode(2, 3);
		}
		return rootView;
	}

	// Reads the arguments and reports the screen view.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// sectionNumber keeps its default of zero when no argument was supplied.
		if (getArguments() != null && getArguments().containsKey("section_number")) {
			this.sectionNumber = getArguments().getInt("section_number");
		}

		// Obtain the shared Tracker instance.
		this.tracker = App.getTracker(App.TrackerType.APP_TRACKER);
		// The screen name is set before the hit is sent, so the screen view is reported as
		// settings_users.
		this.tracker.setScreenName("settings_users");
		this.tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Fills the gateway user listView.
	 */
	public void fillListView() {
		// The old adapter is emptied first, so when the gateway or its user list is missing, the
		// list shows no users rather than stale ones.
		if (userAdapter != null && userAdapter.getCount() > 0) {
			userAdapter.clear();
		}
		if (Account.getApiClient().getCurrentGateway() == null || Account.getApiClient().getCurrentGateway().getGatewayUsers() == null) {
			Log.e("UserListFragment", "fillListView - currentGateway null or gatewayUsers null");
			return;
		}

		// A new adapter is bound on each call, so userListView must already be bound;
		// onActivityCreated does this before onResume calls this method.
		userAdapter = new UserListAdapter(App.appContext, R.layout.list_user, Account.getApiClient().getCurrentGateway().getGatewayUsers());
		userListView.setAdapter(userAdapter);
	}

	// Binds the views once the activity exists.
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Looked up here rather than in onCreateView; fillListView depends on this reference.
		userListView = (ListView) rootView.findViewById(R.id.listView_users);

		Button navigateToUserAdd = (Button) rootView.findViewById(R.id.btn_settings_add_new_user);

		if (navigateToUserAdd != null) {
			navigateToUserAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Every tap is reported as an invite event, even when the invite screen is
					// then refused.
					tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
							.setCategory(getString(R.string.google_analytics_category_settings)) // Category
							.setAction(getString(R.string.google_analytics_action_settings_invite)) // Action
							.setLabel(getString(R.string.google_analytics_label_empty)) // Label
							.build());

					// Inviting users is not possible while the gateway is offline.
					if (Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getOnline() != null && !Account.getApiClient().getCurrentGateway().getOnline().booleanValue()) {
						// An offline gateway whose kind is "gateway" (ignoring case) blocks the
						// invite with an info popup; other kinds fall through to the connectivity
						// check below.
						if (App.logoutAccount.getApiClient().getCurrentGateway().getKind() != null && App.logoutAccount.getApiClient().getCurrentGateway().getKind().equalsIgnoreCase("gateway")) {
							App.showInfoPopup(App.appContext.getString(R.string.info_message_function_not_available_title), App.appContext.getString(R.string.info_message_function_not_available_message), v);
							return;
						}
					}

					// The invite screen opens only when the app is connected and either the
					// current gateway is not served from cache or no client or gateway is set;
					// otherwise the same info popup is shown.
					if (App.isConnected() && (Account.getApiClient() == null || Account.getApiClient().getCurrentGateway() == null || !Account.getApiClient().getCurrentGateway().getCached())) {
						MainActivity mainActivity = (MainActivity) getActivity();
						FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
						InviteUserFragment newFragment = new InviteUserFragment();
						newFragment = newFragment.newInstance(1);
						// The container is made visible before the transaction replaces its
						// content with the fragment tagged "InviteUserFragment".
						mainActivity.showContainer(R.id.settingsContainer);
						fragmentManager
								.beginTransaction()
								.replace(R.id.settingsContainer, newFragment, "InviteUserFragment")
								.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
								.commit();
					} else {
						App.showInfoPopup(App.appContext.getString(R.string.info_message_function_not_available_title), App.appContext.getString(R.string.info_message_function_not_available_message), v);
					}
				}
			});
		}

		if (PhoneCheck.isPhone()) {
			// On phones the date-added column header is hidden.
			TextView user_list_date_added = (TextView) rootView.findViewById(R.id.lbl_header_user_list_date_added);

			if (user_list_date_added != null) {
				user_list_date_added.setVisibility(View.GONE);
			}
		}
	}

	// Registers the invite receiver and loads the users.
	@Override
	public void onResume() {
		super.onResume();

		// Registration here is paired with the unregistration in onPause, so the receiver is
		// active only while the fragment is resumed and is never registered twice.
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(inviteReceiver, new IntentFilter("onDisInviteReceived"));
		fillListView();
	}

	// Unregisters the invite receiver.
	@Override
	public void onPause() {
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(inviteReceiver);
		super.onPause();
	}
}
