/*
 * Invites another user to the current gateway by email, working either as a dialog or as a
 * fragment embedded in the settings screen. onCreateView sets up the window for whichever mode
 * applies and wires the invite button, which validates the address and calls
 * Account.getSession().inviteUser. inviteReceiver, registered in onStart and removed in onStop,
 * shows a success or error popup for the result. showUserList, also reached through
 * handleBackPressed, adds UserListFragment to the settings container and dismisses this fragment.
 */
package com.teldatec.ozom.app.settings;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.helpers.PhoneCheck;
import com.teldatec.ozom.model.Account;

import java.util.HashMap;
import java.util.Map;

/**
 * OZOM Invite More Users functionality. - FragmentDialog (inherits from Fragment)
 */
public class InviteUserFragment extends DialogFragment {

	private int sectionNumber;

	/**
	 * Set in onCreateView so inviteReceiver can find the input that anchors its popups.
	 */
	private View rootView;

	private BroadcastReceiver inviteReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String message = intent.getStringExtra("message");

			// The email input anchors both the success and the error popup.
			EditText editTextInviteUser = (EditText)rootView.findViewById(R.id.invite_user_input);

			if (intent.getAction().equals("onInviteUserSuccess")) {

				App.showInfoPopup(getResources().getString(R.string.info_message_user_invitation_title), getResources().getString(R.string.info_message_user_invitation_message), editTextInviteUser);
			} else if (intent.getAction().equals("onInviteUserError")) {

				App.showErrorPopup(getResources().getString(R.string.error_message_user_invitation_title), getResources().getString(R.string.error_message_user_invitation_email_failed_message), editTextInviteUser);
			}
		}
	};

	/**
	 * Creates the fragment with its section number in the arguments bundle, where onCreate reads
	 * it back.
	 */
	public static InviteUserFragment newInstance(int sectionNumber) {

		InviteUserFragment inviteUserFragment = new InviteUserFragment();

		Bundle args = new Bundle();
		args.putInt("section_number", sectionNumber);

		inviteUserFragment.setArguments(args);
		return inviteUserFragment;
	}

	public InviteUserFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The local copy is what the click listener below uses; the field copy serves
		// inviteReceiver.
		final View rootView = inflater.inflate(R.layout.fragment_settings_invite_user, container, false);

		this.rootView = rootView;

		Dialog dialog = getDialog();
		// getDialog is null when the fragment is added as an ordinary fragment instead of shown as
		// a dialog, so one branch configures the dialog window and the other the activity window.
		if (dialog != null) {

			// strip away the title so the text starts at the very top and use up some space
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			Window window = dialog.getWindow();
			// Keeps the keyboard hidden when the dialog opens and pans the content instead of
			// resizing it when the keyboard appears.
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

			// fill the parent in both directions
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			// use the drawable with rounded corners as background
			window.setBackgroundDrawableResource(R.drawable.rounded_dialog);
		} else {

			DrawerLayout drawer = (DrawerLayout)getActivity().findViewById(R.id.drawer_layout);

            if (!PhoneCheck.isPhone()) {

                // lock the left drawer on devices that are not phones
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, Gravity.LEFT);
            }

			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}


		View.OnClickListener OnCreateClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// get the textbox and the text from the textbox for validation
				EditText newEmail = (EditText)rootView.findViewById(R.id.invite_user_input);
				String email = String.valueOf(newEmail.getText());

				// An empty input that isValidEmail accepts falls through both branches, and
				// nothing happens.
				if (!email.equals("") && Account.isValidEmail(email)) {

					Map<String, String> parameters = new HashMap<>();

					parameters.put("username", email);
					// The invite is tied to the account's currently selected gateway, with user
					// level access.
					parameters.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());
					parameters.put("level", "user");

					Account.getSession().inviteUser(parameters);
				} else if (!Account.isValidEmail(email)) {

					App.showErrorPopup(getResources().getString(R.string.error_message_user_invitation_title), getResources().getString(R.string.error_message_user_invitation_email_not_valid_message), newEmail);
				}
			}
		};

		Button createButton = (Button)rootView.findViewById(R.id.button_invite);
		createButton.setOnClickListener(OnCreateClickListener);

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// sectionNumber keeps its default 0 when the argument is missing.
		if (getArguments() != null && getArguments().containsKey("section_number")) {
			sectionNumber = getArguments().getInt("section_number");
		}

		// get the app tracker to send analytics data
		Tracker tracker = App.getTracker(App.TrackerType.APP_TRACKER);

		// set the screen name
		tracker.setScreenName("settings_invite");

		// send screen data
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public void showUserList() {

		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

		UserListFragment userListFragment = new UserListFragment();
		// The user list is created with section number 1.
		userListFragment = UserListFragment.newInstance(1);

		// The list is added to settingsContainer rather than replacing what is there, and this
		// fragment then dismisses itself.
		fragmentManager.beginTransaction().add(R.id.settingsContainer, userListFragment, "UserListFragment").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();

		dismiss();
	}

	/**
	 * Back from the invite screen returns to the user list, as closing it does.
	 */
	public void handleBackPressed() {
		showUserList();
	}

	@Override
	public void onStart() {

		super.onStart();

		// One receiver handles both outcomes, and onStop removes both registrations with a single
		// call.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(inviteReceiver, new IntentFilter("onInviteUserSuccess"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(inviteReceiver, new IntentFilter("onInviteUserError"));
	}

	@Override
	public void onStop() {

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(inviteReceiver);

		super.onStop();
	}
}
