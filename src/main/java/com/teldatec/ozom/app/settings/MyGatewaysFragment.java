/*
 * Lists the account's gateways in a single-choice list and lets the user switch the current
 * gateway or start adding a new one. Each onResume() rebuilds the list through fillListView() from
 * Account.getApiClient().getGateways() and registers gatewayInfoReceiver, which redraws the rows
 * on every "onGatewayInfoReceived" local broadcast until onPause(). A row tap compares the row's
 * description text with the current gateway id, switches only when they differ, tells MainActivity
 * on success, and then shows section 0 either way. The connect button opens
 * CreateAccountChooseBoxTypeFragment in settings mode, but only while App reports a connection.
 */
package com.teldatec.ozom.app.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.MainActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.app.createaccount.CreateAccountChooseBoxTypeFragment;
import com.teldatec.ozom.helpers.PhoneCheck;
import com.teldatec.ozom.helpers.adapters.GatewayListAdapter;
import com.teldatec.ozom.model.Account;

/**
 * Settings screen listing the gateways. Tapping a row makes it current, then section 0 is shown.
 * The list is rebuilt and the "onGatewayInfoReceived" receiver is registered in onResume(), and the
 * receiver is unregistered in onPause(), so the two always pair.
 */
public class MyGatewaysFragment extends Fragment {

	private View rootView;
	private ListView gatewayListView;
	private GatewayListAdapter gatewayAdapter;
	private final String logTag = "MyGatewaysFragment";
	/**
	 * Set in onCreate(), which runs before onActivityCreated() installs the button listener that
	 * sends events through it.
	 */
	private com.google.android.gms.analytics.Tracker tracker;
	/**
	 * Stays 0 when the fragment is built without the "section_number" argument.
	 */
	private int sectionNumber;

	public MyGatewaysFragment() {

	}

	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static MyGatewaysFragment newInstance(int sectionNumber) {
		// The section number goes into the arguments Bundle under "section_number", the same key
		// onCreate(Bundle) reads back.
		MyGatewaysFragment fragment = new MyGatewaysFragment();
		Bundle args = new Bundle();
		args.putInt("section_number", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_settings_my_gateways,
									container,
									false);

		// lock the drawer open (mode 2) on tablets
		final DrawerLayout mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
		if (!PhoneCheck.isPhone()) {
			mDrawerLayout.setDrawerLockMode(2, Gravity.LEFT);
		}

		gatewayListView = (ListView) rootView.findViewById(R.id.listView_gateways);
		// A transparent selector drawable removes the list's default touch highlight.
		gatewayListView.setSelector(getResources().getDrawable(android.R.color.transparent));
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The guard covers a fragment created by the empty constructor, which has no arguments
		// Bundle.
		if (getArguments() != null && getArguments().containsKey("section_number")) {
			sectionNumber = getArguments().getInt("section_number");
		}

		// The screen view hit is sent once per onCreate(), not on every resume.
		tracker = App.getTracker(App.TrackerType.APP_TRACKER);
		tracker.setScreenName("settings_select_box");
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Builds a new GatewayListAdapter on each call from the API client's gateway list at that
	 * moment, so gateways changed while paused show up after onResume(). It needs gatewayListView,
	 * so it can only run after onCreateView().
	 */
	public void fillListView() {
		Log.d(logTag, "fillListView");
		gatewayAdapter = new GatewayListAdapter(App.appContext,
												R.layout.list_gateway,
												Account.getApiClient().getGateways());
		gatewayListView.setAdapter(gatewayAdapter);
		// Single-choice mode is what lets the setItemChecked() calls below keep one row marked as
		// current.
		gatewayListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		gatewayAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
			}
		});

		gatewayListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (gatewayListView != null) {
					int last = gatewayListView.getSelectedItemPosition();
				}

				// Both start as "no change", so a row without the description view, or with empty
				// text, ends in the not-changed branch.
				String newGatewayId = "";
				boolean gatewayChanged = false;

				// The id comes from the text shown in the tapped row, not from the adapter item,
				// and is compared with getGatewayId() of the current gateway.
				TextView newGatewayIdText = (TextView) view.findViewById(R.id.textView_gateway_description);
				if (newGatewayIdText != null) {
					newGatewayId = newGatewayIdText.getText().toString();
					Log.d(logTag, "GatewayListAdapter - OnItemClickListener - newGatewayId: " + newGatewayId);
					if (!newGatewayId.isEmpty()) {
						// Tapping the gateway already in use skips switchToGateway() and leaves
						// gatewayChanged false; a false result from switchToGateway() takes that
						// same branch.
						if (!Account.getApiClient().getCurrentGateway().getGatewayId().equals(newGatewayId)) {
							gatewayChanged = Account.getApiClient().switchToGateway(newGatewayId);
						}
					}
				}

				if (gatewayChanged) {
					Log.d(logTag, "GatewayListAdapter - OnItemClickListener - gatewayChanged - newGatewayId: " + newGatewayId);
					gatewayListView.setSelection(position);
					gatewayListView.setItemChecked(position, true);
					gatewayAdapter.notifyDataSetChanged();
					// onGatewayChanged() is reached only through App.currentActivity; with any
					// other activity the API client has still switched, but only an error is
					// logged.
					if (App.currentActivity != null && App.currentActivity instanceof MainActivity) {
						((MainActivity) App.currentActivity).onGatewayChanged();
					} else {
						Log.e(logTag, "fillListView - listview onItemClick - currentActivity null or not MainActivity - gatewayChange not handled");
					}
				} else {
					Log.d(logTag, "GatewayListAdapter - OnItemClickListener - gateway NOT Changed");
					// The tapped row is unchecked and the row of the gateway still in use, found
					// with adapter.getPosition(), is checked again, so the mark stays on the
					// current gateway.
					gatewayListView.setItemChecked(position, false);
					gatewayListView.setItemChecked(gatewayAdapter.getPosition(Account.getApiClient().getCurrentGateway()), true);
					gatewayListView.setSelection(gatewayAdapter.getPosition(Account.getApiClient().getCurrentGateway()));
					gatewayAdapter.notifyDataSetChanged();
				}

				((MainActivity) getActivity()).showSection(0);
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// onActivityCreated() runs after onCreateView(), so rootView is already inflated here.
		Button connectNewButton = (Button) rootView.findViewById(R.id.btn_connect_new_gateway);
		connectNewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory(getString(R.string.google_analytics_category_settings))
								 .setAction(getString(R.string.google_analytics_action_settings_add_box))
								 .setLabel(getString(R.string.google_analytics_label_empty))
								 .build());

				// Offline, only an info popup is shown and no fragment transaction is started.
				if (!App.isConnected()) {
					App.showInfoPopup(App.appContext.getString(R.string.info_message_function_not_available_title),
										   App.appContext.getString(R.string.info_message_function_not_available_message),
										   v);
				} else {
					MainActivity activity = (MainActivity) getActivity();
					FragmentManager fm = getActivity().getSupportFragmentManager();
					CreateAccountChooseBoxTypeFragment nextFrag = new CreateAccountChooseBoxTypeFragment();
					nextFrag = CreateAccountChooseBoxTypeFragment.newInstance(1);
					nextFrag.setSettingsMode(true);
					// The container is passed to MainActivity.showContainer() before the new
					// fragment replaces its content under the tag
					// "CreateAccountChooseBoxTypeFragment", the tag findFragmentByTag() can look
					// it up by.
					activity.showContainer(R.id.settingsContainer);
					fm.beginTransaction().replace(R.id.settingsContainer,
									  nextFrag,
									  "CreateAccountChooseBoxTypeFragment")
					 .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
				}
			}

		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter is built before the receiver is registered, so a broadcast arriving right
		// after registration already finds a list to refresh.
		fillListView();

		// A fresh registration on each onResume() is balanced by the unregister in onPause(), so the receiver
		// is never registered twice.
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gatewayInfoReceiver,
																			 new IntentFilter("onGatewayInfoReceived"));
	}

	@Override
	public void onPause() {
		// Unregistering before super.onPause() uses the same receiver object that onResume()
		// registered, which LocalBroadcastManager needs to match it.
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gatewayInfoReceiver);
		super.onPause();
	}

	private BroadcastReceiver gatewayInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = null;

			if (intent.hasExtra("message") && intent.getStringExtra("message") != null) {
				message = intent.getStringExtra("message");
			}
			String gatewayId = "";
			if (intent.hasExtra("gatewayId") && intent.getStringExtra("gatewayId") != null) {
				gatewayId = intent.getStringExtra("gatewayId");
			}

			// A broadcast only triggers notifyDataSetChanged(), which redraws rows from the
			// gateway objects already in the adapter; the gateway list itself is fetched again
			// only by fillListView().
			if (intent.getAction().equals("onGatewayInfoReceived")) {
				if (gatewayAdapter != null) {
					gatewayAdapter.notifyDataSetChanged();
				}
			}
		}
	};

}
