/*
 * Shows a full-screen instruction dialog for one of three box variants, chosen by the "boxMode"
 * argument, which decides the label, back-side image, description, video button and analytics
 * event names. It runs in two modes set through setSettingsMode before the fragment is shown. In
 * account-creation mode it is shown as a dialog, and cancel or the system back key opens a
 * confirmation popup. In settings mode the page indicator and support bar are hidden, and
 * navigation replaces fragments in the activity's settings container. onCreate reads boxMode and
 * sets up the tracker, onCreateDialog picks the dialog type, onCreateView wires the cancel, next,
 * back and video buttons, and onStart styles the page indicator; the next button passes the same
 * boxMode on to the connect-finished step.
 */
package com.teldatec.ozom.app.createaccount;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.CreateAccountActivity;
import com.teldatec.ozom.app.MainActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.app.settings.MyGatewaysFragment;
import com.teldatec.ozom.helpers.PhoneCheck;

public class CreateAccountInstructionsFragment extends DialogFragment {

	private static final String TAG = CreateAccountInstructionsFragment.class
			.getSimpleName();

	/**
	 * Kept so that cancelAccountCreation can hand the inflated layout to App.showDialog and
	 * onStart can look up the page indicator views after inflation.
	 */
	private View rootView;
	/**
	 * Set only from the "boxMode" argument in onCreate; stays empty when that key is absent, in
	 * which case no mode-specific branch below matches and the label, image, description and video
	 * button keep their layout defaults.
	 */
	private String boxMode = "";

	/**
	 * Must be set before the dialog is created, because onCreateDialog, onCreateView and onStart
	 * all branch on it; it is saved in onSaveInstanceState and restored in onCreate so the branch
	 * stays the same after recreation.
	 */
	private boolean settingsMode = false;

	/**
	 * Assigned in onCreate only when boxMode is one of the three known values; the confirmation
	 * listeners in cancelAccountCreation check it for null, while the button listeners in
	 * onCreateView call it directly.
	 */
	private com.google.android.gms.analytics.Tracker tracker;

	public CreateAccountInstructionsFragment() {
	}

	/**
	 * Stores only "section_number" in the arguments; boxMode is read from a separate "boxMode"
	 * argument key in onCreate.
	 */
	public static CreateAccountInstructionsFragment newInstance(int sectionNumber) {

		CreateAccountInstructionsFragment fragment = new CreateAccountInstructionsFragment();
		Bundle args = new Bundle();
		args.putInt("section_number", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Runs after onCreate and onCreateDialog, so boxMode, settingsMode and the dialog are already
	 * available here; each view is filled from boxMode and each button listener is bound to one of
	 * the two navigation paths.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		View rootView = inflater.inflate(
				R.layout.fragment_create_account_instructions_box, container,
				false);

		this.rootView = rootView;

		Dialog dialog = getDialog();

		// getDialog() returns null when the fragment is embedded as a plain fragment rather than
		// shown as a dialog, so the window setup is skipped in that case.
		if (dialog != null) {

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

			Window window = dialog.getWindow();

			// 设置宽高填满屏幕
			window.setLayout(-1, -1);

			// This dim value is later overwritten with 0.9 in onStart, which runs after this
			// method.
			WindowManager.LayoutParams params = window.getAttributes();
			params.dimAmount = 0.8f;
			dialog.getWindow().setAttributes(params);

			window.setBackgroundDrawableResource(R.drawable.rounded_dialog);

		}

		// In settings mode the page indicator and support bar placeholders are hidden; each lookup
		// is null-checked because the layout may not contain them.
		if (isSettingsMode()) {

			View layoutPageIndicator = rootView
					.findViewById(R.id.layout_placeholder_caOne_pageIndicator);

			if (layoutPageIndicator != null) {

				layoutPageIndicator.setVisibility(View.GONE);
			}

			View layoutSupportBar = rootView
					.findViewById(R.id.layout_placeholder_support_bar);
			if (layoutSupportBar != null) {

				layoutSupportBar.setVisibility(View.GONE);
			}

		}

		ImageView logoImageView = (ImageView) rootView
				.findViewById(R.id.create_account_instructions_box_imageView_logo);

		// The logo is shown in only one case, account-creation mode on a device that PhoneCheck
		// does not report as a phone; every settings-mode case and every phone hides it.
		if (!isSettingsMode() && PhoneCheck.isPhone()) {

			logoImageView.setVisibility(View.GONE);
		} else if (!isSettingsMode() && !PhoneCheck.isPhone()) {

			logoImageView.setVisibility(View.VISIBLE);
		} else {

			logoImageView.setVisibility(View.GONE);
		}

		TextView label = (TextView) rootView
				.findViewById(R.id.create_account_instructions_box_label_info);

		// Picks the info label text by variant; boxMode_2 and boxMode_3 both use the box-two label
		// string.
		if (boxMode.equals("boxMode_1")) {

			label.setText(this.getResources().getString(
					R.string.create_account_instructions_box_one_label));

		} else if (boxMode.equals("boxMode_2")) {

			label.setText(this.getResources().getString(
					R.string.create_account_instructions_box_two_label));

		} else if (boxMode.equals("boxMode_3")) {

			label.setText(this.getResources().getString(
					R.string.create_account_instructions_box_two_label));
		}

		// Click Listener for cancel button

		OnClickListener onCancelClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Google analytics

				if (boxMode.equals("boxMode_1")) {

					tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
							.setCategory(isSettingsMode() ? getString(R.string.google_analytics_category_settings)
									: getString(R.string.google_analytics_category_create_account))
									.setAction(getString(R.string.google_analytics_action_create_account_page5_box1_cancel))
									.setLabel(getString(R.string.google_analytics_label_empty))
									.build());

				} else if (boxMode.equals("boxMode_2")) {

					tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
					.setCategory(isSettingsMode() ? getString(R.string.google_analytics_category_settings)
							: getString(R.string.google_analytics_category_create_account))
							.setAction(getString(R.string.google_analytics_action_create_account_page5_box2_cancel))
							.setLabel(getString(R.string.google_analytics_label_empty))
							.build());
				} else if (boxMode.equals("boxMode_3")) {
					
					tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
					.setCategory(isSettingsMode() ? getString(R.string.google_analytics_category_settings)
							: getString(R.string.google_analytics_category_create_account))
							.setAction(getString(R.string.google_analytics_action_create_account_page5_box3_cancel))
							.setLabel(getString(R.string.google_analytics_label_empty))
							.build());
				}

				// Analytics are sent first, then the action splits by mode: account creation asks
				// for confirmation before cancelling, while settings mode goes straight back to
				// the gateways list.
				if (!isSettingsMode()) {

					cancelAccountCreation();

				} else {

					navigateToMyGateways();
				}
			}
		};

		Button cancelButton = (Button) rootView
				.findViewById(R.id.button_create_account_instructions_box_continue_later);

		cancelButton.setOnClickListener(onCancelClickListener);

		if (isSettingsMode()) {

			cancelButton.setText(this.getResources().getString(
					R.string.create_account_cancel));
		}

		// Builds the connect-finished step, carrying boxMode forward in its arguments so that the
		// next screen sees the same variant.
		final OnClickListener onNextClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				FragmentManager fm = getActivity().getSupportFragmentManager();

				CreateAccountConnectFinishedFragment connectFinishedFragment = new CreateAccountConnectFinishedFragment();

				// In settings mode the default instance is replaced with one from newInstance(1);
				// in account-creation mode the plain constructor's instance is used.
				if (isSettingsMode()) {

					connectFinishedFragment = new CreateAccountConnectFinishedFragment();
					connectFinishedFragment = CreateAccountConnectFinishedFragment
							.newInstance(1);
				}

				Bundle arg = new Bundle();
				String bundleData = "";

				// Only the three known modes put "boxMode" into the bundle, so an unknown mode
				// passes an empty bundle to the next fragment.
				if (boxMode.equals("boxMode_1")) {

					bundleData = "boxMode_1";
					arg.putString("boxMode", bundleData);

					// Google analytics

					tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
					.setCategory(isSettingsMode() ? getString(R.string.google_analytics_category_settings)
							: getString(R.string.google_analytics_category_create_account))
							.setAction(getString(R.string.google_analytics_action_create_account_page5_box1_continue))
							.setLabel(getString(R.string.google_analytics_label_empty))
							.build());

				} else if (boxMode.equals("boxMode_2")) {

					bundleData = "boxMode_2";
					arg.putString("boxMode", bundleData);

					// Google analytics

					tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
					.setCategory(isSettingsMode() ? getString(R.string.google_analytics_category_settings)
							: getString(R.string.google_analytics_category_create_account))
							.setAction(getString(R.string.google_analytics_action_create_account_page5_box2_continue))
							.setLabel(getString(R.string.google_analytics_label_empty))
							.build());

				} else if (boxMode.equals("boxMode_3")) {

					bundleData = "boxMode_3";
					arg.putString("boxMode", bundleData);

					// Google analytics

					tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
					.setCategory(isSettingsMode() ? getString(R.string.google_analytics_category_settings)
							: getString(R.string.google_analytics_category_create_account))
							.setAction(getString(R.string.google_analytics_action_create_account_page5_box3_continue))
							.setLabel(getString(R.string.google_analytics_label_empty))
							.build());

				} 

				// Arguments are set before the fragment is attached or shown, since the framework
				// does not accept new arguments once a fragment is added.
				connectFinishedFragment.setArguments(arg);

				// Settings mode swaps the next step into R.id.settingsContainer with a back-stack
				// entry so the back key returns here; it casts the host to MainActivity and makes
				// the container visible first.
				if (isSettingsMode()) {

					MainActivity activity = (MainActivity) getActivity();

					activity.showContainer(R.id.settingsContainer);

					connectFinishedFragment.setSettingsMode(true);

					fm.beginTransaction()
							.replace(R.id.settingsContainer, connectFinishedFragment,
									"CreateAccountConnectFinishedFragment")
							.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
							.addToBackStack("CreateAccountConnectFinishedFragment").commit();

				} else {

					// Account-creation mode shows the next step as its own dialog and then
					// dismisses this one, so only one instruction dialog is on screen at a time.
					connectFinishedFragment.show(fm,
							"fragment_create_account_connect_finished");

					dismiss();
				}

			}
		};

		// Click Listener for button to next item

		Button nextButton = (Button) rootView
				.findViewById(R.id.button_create_account_next);

		nextButton.setOnClickListener(onNextClickListener);

		Button onWatchVideoButton = (Button) rootView
				.findViewById(R.id.create_account_instructions_box_one_watch_video);

		// Only boxMode_1 gets a video button; it opens the URL from resources with an ACTION_VIEW
		// intent, and the other two modes hide the button.
		if (boxMode.equals("boxMode_1")) {

			OnClickListener onWatchVideoClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Google analytics

					tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
					.setCategory(isSettingsMode() ? getString(R.string.google_analytics_category_settings)
							: getString(R.string.google_analytics_category_create_account))
							.setAction(getString(R.string.google_analytics_action_create_account_page5_box1_video))
							.setLabel(getString(R.string.google_analytics_label_empty))
							.build());

					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(getResources().getString(
									R.string.create_account_instructions_box_one_video_url)));

					// The extra is only attached to the intent; whether the receiving app honours
					// "force_fullscreen" depends on that app.
					intent.putExtra("force_fullscreen", true);

					// startActivity is only called when some installed activity can handle the
					// intent, which avoids an ActivityNotFoundException when no viewer exists; the
					// log line runs in either case.
					if (App.appContext.getPackageManager() != null
							&& intent.resolveActivity(App.appContext
									.getPackageManager()) != null) {

						startActivity(intent);
					}

					Log.i(TAG,
							"onCreateView - onWatchVideoClickListener - Video Playing....");
				}
			};

			onWatchVideoButton.setOnClickListener(onWatchVideoClickListener);

			onWatchVideoButton.setVisibility(View.VISIBLE);

		} else if (boxMode.equals("boxMode_2")) {

			onWatchVideoButton.setVisibility(View.GONE);
		} else if (boxMode.equals("boxMode_3")) {
			
			onWatchVideoButton.setVisibility(View.GONE);
		}

		OnClickListener onBackClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Google analytics
				if (boxMode.equals("boxMode_1")) {

					tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
					.setCategory(isSettingsMode() ? getString(R.string.google_analytics_category_settings)
							: getString(R.string.google_analytics_category_create_account))
							.setAction(getString(R.string.google_analytics_action_create_account_page5_box1_back))
							.setLabel(getString(R.string.google_analytics_label_empty))
							.build());

				} else if (boxMode.equals("boxMode_2")) {

					tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
					.setCategory(isSettingsMode() ? getString(R.string.google_analytics_category_settings)
							: getString(R.string.google_analytics_category_create_account))
							.setAction(getString(R.string.google_analytics_action_create_account_page5_box2_back))
							.setLabel(getString(R.string.google_analytics_label_empty))
							.build());

				} else if (boxMode.equals("boxMode_3")) {

					tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
					.setCategory(isSettingsMode() ? getString(R.string.google_analytics_category_settings)
							: getString(R.string.google_analytics_category_create_account))
							.setAction(getString(R.string.google_analytics_action_create_account_page5_box3_back))
							.setLabel(getString(R.string.google_analytics_label_empty))
							.build());
				}

				FragmentManager fm = getActivity().getSupportFragmentManager();

				// Account-creation mode reopens the choose-box step as a new dialog and dismisses
				// this one, while settings mode goes back to it inside the settings container.
				if (!isSettingsMode()) {

					CreateAccountChooseBoxFragment boxFragment = new CreateAccountChooseBoxFragment();

					boxFragment.show(fm, "fragment_create_account_choose_box");

					dismiss();

				} else {

					navigateToChooseBox();
				}
			}
		};

		// Here we define what happens when we click the back arrow

		ImageView imageViewBack_Arrow = (ImageView) rootView
				.findViewById(R.id.create_account_instructions_box_imageView_back_arrow);

		imageViewBack_Arrow.setOnClickListener(onBackClickListener);

		// mutate() gives this ImageView its own copy of the drawable state, so the blue MULTIPLY
		// tint is not shared with other users of filter_arrow_left.
		Drawable backArrow = getContext().getResources()
				.getDrawable(R.drawable.filter_arrow_left).mutate();

		backArrow.setColorFilter(
				getContext().getResources().getColor(R.color.blue_corp),
				PorterDuff.Mode.MULTIPLY);

		imageViewBack_Arrow.setImageDrawable(backArrow);

		ImageView imageViewBack = (ImageView) rootView
				.findViewById(R.id.create_account_instructions_box_imageView_back);

		// Back-side picture of the box; each of the three modes has its own drawable.
		if (boxMode.equals("boxMode_1")) {

			imageViewBack.setBackgroundResource(R.drawable.ozom_box_one_back);

		} else if (boxMode.equals("boxMode_2")) {

			imageViewBack.setBackgroundResource(R.drawable.box2_backside);

		} else if (boxMode.equals("boxMode_3")) {

			imageViewBack.setBackgroundResource(R.drawable.gw_30_back);
		}

		TextView backDescription = (TextView) rootView
				.findViewById(R.id.create_account_instructions_box_back_description);

		// boxMode_3 reuses the box-two back description string, as it does for the info label.
		if (boxMode.equals("boxMode_1")) {

			backDescription
					.setText(this.getResources()
							.getString(
									R.string.create_account_instructions_box_one_back_description));

		} else if (boxMode.equals("boxMode_2")) {

			backDescription
					.setText(this.getResources()
							.getString(
									R.string.create_account_instructions_box_two_back_description));

		} else if (boxMode.equals("boxMode_3")) {

			backDescription
					.setText(this.getResources()
							.getString(
									R.string.create_account_instructions_box_two_back_description));
		} 

		return rootView;
	}

	/**
	 * Runs before onCreateDialog and onCreateView, so the style, the restored settingsMode and
	 * boxMode are ready when the dialog and views are built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setStyle(STYLE_NO_TITLE, R.style.CustomDialogNotFloating);

		// Restoring here means a fragment recreated by the system keeps its mode even if the
		// caller does not call setSettingsMode again; getBoolean falls back to the current field
		// value.
		if (savedInstanceState != null) {
			this.settingsMode = savedInstanceState.getBoolean("settingsMode", this.settingsMode);
		}

		// boxMode is not saved in the instance state; it is read back from the arguments, which
		// the fragment keeps across recreation.
		if (getArguments() != null && getArguments().containsKey("boxMode")) {

			this.boxMode = getArguments().getString("boxMode");

			if (boxMode != null) {

				Log.i(TAG, "onCreate - boxMode: " + boxMode);

				// A known mode obtains the app tracker, sets the screen name for that variant and
				// sends one screen-view hit; an unknown or null mode only logs and leaves tracker
				// unset.
				if (boxMode.equals("boxMode_1") || boxMode.equals("boxMode_2")
						|| boxMode.equals("boxMode_3")) {

					// Google analytics

					tracker = App.getTracker(App.TrackerType.APP_TRACKER);

					if (boxMode.equals("boxMode_1")) {

						tracker.setScreenName(getString(R.string.google_analytics_screen_create_account_page5_box1));

					} else if (boxMode.equals("boxMode_2")) {

						tracker.setScreenName(getString(R.string.google_analytics_screen_create_account_page5_box2));
					} else if (boxMode.equals("boxMode_3")) {
						
						tracker.setScreenName(getString(R.string.google_analytics_screen_create_account_page5_box3));
					}

					tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

				} else {

					Log.w(TAG, "onCreate - boxMode is not correct: " + boxMode);
				}

			} else {

				Log.wtf(TAG, "onCreate - boxMode is null");
			}

		} 
	}

	public boolean isSettingsMode() {
		return settingsMode;
	}

	public void setSettingsMode(boolean settingsMode) {
		this.settingsMode = settingsMode;
	}

	/**
	 * Only settingsMode is written here; onCreate reads it back under the same "settingsMode" key.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("settingsMode", settingsMode);
	}

	/**
	 * Opens a two-button confirmation popup through App.showDialog, attached to rootView, so it
	 * must be called after onCreateView has stored the layout.
	 */
	public void cancelAccountCreation() {

		Log.i(TAG, "cancelAccountCreation");

		// Dialog for user confirmation to cancel account creation

		OnClickListener onAgreeClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Google analytics

				if (tracker != null)
				tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
				.setCategory(getString(R.string.google_analytics_category_create_account))
						.setAction(getString(R.string.google_analytics_action_create_account_cancel_confirm_yes))
						.setLabel(getString(R.string.google_analytics_label_empty))
						.build());

				// Confirming closes the shared popup and this dialog before the activity is told
				// about the cancel and finished.
				App.infoPopup.dismiss();

				dismiss();

				Activity activity = getActivity();

				// The flow only ends when the host is CreateAccountActivity; any other host just
				// logs, with both dialogs already dismissed.
				if (activity != null
						&& activity instanceof CreateAccountActivity) {

					((CreateAccountActivity) activity).onAccountCreationCancelled();
					activity.finish();

				} else {

					Log.w(TAG,
							"onCreateView - onCancelClickListener - activity null or not instanceof CreateAccountActivity");
				}


			}
		};

		OnClickListener onCancelClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Google analytics

				if (tracker != null)
				tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
				.setCategory(getString(R.string.google_analytics_category_create_account))
						.setAction(getString(R.string.google_analytics_action_create_account_cancel_confirm_no))
						.setLabel(getString(R.string.google_analytics_label_empty))
						.build());

				// Declining only closes the popup, so the instruction dialog stays open and the
				// flow continues.
				App.infoPopup.dismiss();
			}
		};

		// Each button label is built as HTML: a big bold title line, a line break, then a smaller
		// subtitle line.
		Spanned textAgree = Html.fromHtml("<big><b>"
				+ getResources().getString(R.string.dialog_cancel_create_account_agree_big)
				+ "</b></big>" + "<br/>" + "<small>"
				+ getResources().getString(R.string.dialog_cancel_create_account_agree_small)
				+ "</small>");

		Spanned textCancel = Html.fromHtml("<big><b>"
				+ getResources()
						.getString(R.string.dialog_cancel_create_account_cancel_big)
				+ "</b></big>" + "<br/>" + "<small>"
				+ getResources().getString(R.string.dialog_cancel_create_account_cancel_small)
				+ "</small>");

		// Titles come from App.currentActivity's resources; the arguments pass the decline
		// listener and text before the agree listener and text.
		App.showDialog(
				App.currentActivity.getResources().getString(
						R.string.dialog_cancel_create_account_title),
				App.currentActivity.getResources().getString(
						R.string.dialog_cancel_create_account_message),
				this.rootView, onCancelClickListener, onAgreeClickListener,
				textCancel, textAgree);
	}

	/**
	 * Settings-mode back navigation: an existing CreateAccountChooseBoxFragment found by its tag
	 * is reused, otherwise a new one is built in settings mode, then it replaces the settings
	 * container content with a back-stack entry and this dialog is dismissed.
	 */
	public void navigateToChooseBox() {

		CreateAccountChooseBoxFragment createAccountChooseBoxFragment = (CreateAccountChooseBoxFragment) getFragmentManager()
				.findFragmentByTag("CreateAccountChooseBoxFragment");

		// A freshly built fragment comes from newInstance(1) and has setSettingsMode(true)
		// applied; a reused one keeps whatever mode it already had.
		if (createAccountChooseBoxFragment == null) {

			createAccountChooseBoxFragment = new CreateAccountChooseBoxFragment();

			createAccountChooseBoxFragment = CreateAccountChooseBoxFragment
					.newInstance(1);

			createAccountChooseBoxFragment.setSettingsMode(true);

			Log.w(TAG,
					"onCancelClickInSettingsMode - createAccountChooseBoxFragment not found - newly created");
		}

		if (createAccountChooseBoxFragment != null) {

			getFragmentManager().beginTransaction()
					.replace(R.id.settingsContainer, createAccountChooseBoxFragment,
							"CreateAccountChooseBoxFragment")
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
					.addToBackStack("CreateAccountChooseBoxFragment").commit();

			dismiss();

		} else {

			Log.w(TAG,
					"onCancelClickInSettingsMode - createAccountChooseBoxFragment not found, recreation failed");
		}
	}

	/**
	 * Settings-mode cancel: reuses a MyGatewaysFragment found under the "MyGatewaysFragment" tag
	 * or builds one with newInstance(1), puts it into the settings container with a back-stack
	 * entry, and dismisses this dialog.
	 */
	public void navigateToMyGateways() {

		MyGatewaysFragment myGatewaysFragment = (MyGatewaysFragment) getFragmentManager()
				.findFragmentByTag("MyGatewaysFragment");

		if (myGatewaysFragment == null) {

			myGatewaysFragment = new MyGatewaysFragment();
			myGatewaysFragment = MyGatewaysFragment.newInstance(1);

			Log.w(TAG,
					"onCancelClickInSettingsMode - MyGatewaysFragment not found - newly created");
		}

		if (myGatewaysFragment != null) {

			getFragmentManager().beginTransaction()
					.replace(R.id.settingsContainer, myGatewaysFragment,
							"MyGatewaysFragment")
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
					.addToBackStack("MyGatewaysFragment").commit();

			dismiss();

		} else {

			Log.w(TAG,
					"onCancelClickInSettingsMode - MyGatewaysFragment not found, recreation failed");
		}
	}

	/**
	 * Decides back-key behaviour: account-creation mode builds a Dialog with the fragment's theme
	 * whose back key opens the cancel confirmation instead of closing, and settings mode uses the
	 * default DialogFragment dialog.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Dialog dialog;

		if (!isSettingsMode()) {

			dialog = new Dialog(getActivity(), getTheme()) {

				@Override
				public void onBackPressed() {

					Log.d(TAG, "onCreateDialog - onBackPressed");
					cancelAccountCreation();
				}
			};

			// Applies the DialogAnimation style as the window's enter and exit animation for the
			// account-creation dialog only.
			dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

		} else {

			dialog = super.onCreateDialog(savedInstanceState);
		}

		return dialog;
	}

	/**
	 * Runs after onCreateView, so rootView is set and the view lookups below are valid.
	 */
	@Override
	public void onStart() {

		super.onStart();

		if (getDialog() != null) {

			Window window = getDialog().getWindow();
			WindowManager.LayoutParams layoutParams = window.getAttributes();

			// FLAG_DIM_BEHIND is required for dimAmount to take effect; 0.9 replaces the 0.8 set
			// in onCreateView.
			layoutParams.dimAmount = 0.9f;
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

			window.setAttributes(layoutParams);
		}

		// Only in account-creation mode: stages one and two get the done image and white labels,
		// the stage-two text turns blue, the page-three block is hidden, and the fourth label is
		// given the page_indication_3_label text.
		if (!isSettingsMode()) {

			// Page Indicator
			TextView textViewPageOne = (TextView) rootView
					.findViewById(R.id.create_account_imageView_page_indication_one_text);
			textViewPageOne
					.setTextColor(getActivity().getResources()
							.getColor(R.color.white));

			ImageView imageViewIndicatorOne = (ImageView) rootView
					.findViewById(R.id.create_account_imageView_page_indication_one);

			imageViewIndicatorOne.setImageResource(R.drawable.stage_done);

			ImageView imageViewIndicatorTwo = (ImageView) rootView
					.findViewById(R.id.create_account_imageView_page_indication_two);

			imageViewIndicatorTwo.setImageResource(R.drawable.stage_done);

			TextView textViewPageLabelOne = (TextView) rootView
					.findViewById(R.id.create_account_imageView_page_indication_one_label);

			textViewPageLabelOne.setText(getActivity().getResources().getString(
					R.string.create_account_stage_check_mark));
			textViewPageLabelOne.setTextColor(getActivity().getResources()
					.getColor(R.color.white));

			TextView textViewPageLabelTwo = (TextView) rootView
					.findViewById(R.id.create_account_imageView_page_indication_two_label);
			textViewPageLabelTwo
					.setTextColor(getActivity().getResources()
							.getColor(R.color.white));

			TextView textViewPageTwo = (TextView) rootView
					.findViewById(R.id.create_account_imageView_page_indication_two_text);

			textViewPageTwo.setTextColor(getActivity().getResources()
					.getColor(R.color.blue_corp));

			ImageView separationCurrent = (ImageView) rootView
					.findViewById(R.id.create_account_imageView_page_indication_separation_current);

			separationCurrent.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The left margin scales 100 by xdpi/160; for example xdpi 320 gives 320 / 160 * 100 =
			// 200 pixels, and xdpi 160 gives 100.
			params.setMargins(Math.round(getActivity().getResources()
					.getDisplayMetrics().xdpi / 160 * 100), 0, 0, 0);

			separationCurrent.setLayoutParams(params);

			// Hiding the page-three block leaves the fourth indicator in the third position, which
			// matches the label text set on it next.
			LinearLayout linearLayoutPage3 = (LinearLayout) rootView
					.findViewById(R.id.create_account_linearLayout_page_indication_three);
			linearLayoutPage3.setVisibility(View.GONE);

			TextView textViewIndicatorTwoLabelGW = (TextView) rootView
					.findViewById(R.id.create_account_imageView_page_indication_four_label);
			textViewIndicatorTwoLabelGW.setText(this.getResources().getString(
					R.string.page_indication_3_label));

		}
	}

	/**
	 * Unregisters messageReceiver from the LocalBroadcastManager of the host activity before the
	 * normal pause handling runs.
	 */
	@Override
	public void onPause() {

		// Unregister since the activity is not visible
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(messageReceiver);

		super.onPause();
	}

	// Our handler for received Intents.
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			intent.getStringExtra("message");

		}
	};

}
