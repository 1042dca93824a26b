/*
 * Shows the last step of connecting one of three box variants, either as a full-screen dialog in
 * the create-account wizard or, in settings mode, as a page in MainActivity's settings container.
 * onCreate reads boxMode from the arguments and sends a screen view. onCreateView and onStart then
 * use boxMode and settingsMode to pick the texts, images, button labels and visible bars. Each
 * button click sends an analytics event whose action depends on boxMode, then moves forward to
 * CreateAccountFourFragment, back to CreateAccountInstructionsFragment, or cancels. settingsMode
 * has to be set before the dialog and view are built, because onCreateDialog and onCreateView read
 * it.
 */
package com.teldatec.ozom.app.createaccount;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.CreateAccountActivity;
import com.teldatec.ozom.app.MainActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.app.settings.MyGatewaysFragment;
import com.teldatec.ozom.helpers.PhoneCheck;

/**
 * A dialog fragment whose behaviour depends on two fields: boxMode, read from the arguments, and
 * settingsMode, set by the caller and kept in the saved state.
 */
public class CreateAccountConnectFinishedFragment extends DialogFragment {
	private static final String TAG = CreateAccountConnectFinishedFragment.class
			.getSimpleName();

	private com.google.android.gms.analytics.Tracker tracker;

	private View rootView;

	/**
	 * Starts empty, so every boxMode comparison below is false until onCreate copies a value from
	 * the arguments.
	 */
	private String boxMode = "";
	/**
	 * True when the fragment runs inside the settings container of MainActivity. It is false by
	 * default, which means the wizard dialog flow.
	 */
	private boolean settingsMode = false;

	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");
		}
	};

	/**
	 * Puts only section_number into the arguments, so boxMode stays empty unless a caller supplies
	 * its own bundle with a boxMode key.
	 */
	public static CreateAccountConnectFinishedFragment newInstance(
			int sectionNumber) {
		CreateAccountConnectFinishedFragment fragment = new CreateAccountConnectFinishedFragment();
		Bundle args = new Bundle();
		args.putInt("section_number", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them after a
	 * configuration change.
	 */
	public CreateAccountConnectFinishedFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the dialog or the container attaches the returned view
		// itself.
		View rootView = inflater.inflate(
				R.layout.fragment_create_account_connect_finished_layout,
				container, false);
		// Kept in a field because onStart and showCancelDialog need the view after this method
		// returns.
		this.rootView = rootView;

		// getDialog() returns null when the DialogFragment is placed in a container instead of
		// being shown as a dialog, so window setup runs only in the dialog case.
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			// Get the Dialog's window.
			Window window = dialog.getWindow();

			// Keeps the soft keyboard hidden when the dialog opens, and pans the window instead of
			// resizing it.
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

			// Make the dialog dim the background.
			WindowManager.LayoutParams lp = window.getAttributes();
			// Later replaced by the 0.9 dim set in onStart() whenever that runs.
			lp.dimAmount = 0.8f;
			dialog.getWindow().setAttributes(lp);
			// Makes the dialog window fill the screen in both directions.
			dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT);

			window.setBackgroundDrawableResource(R.drawable.rounded_dialog);

		}

		// Settings mode hides the wizard's page indicator, support bar and stage number, because
		// the page is not part of the numbered wizard there.
		if (getSettingsMode()) {
			View pageIndicator = rootView.findViewById(R.id.layout_placeholder_caConnectFinished_pageIndicator);
			if (pageIndicator != null) {
				pageIndicator.setVisibility(View.GONE);
			}
			View support = rootView.findViewById(R.id.layout_placeholder_support_bar);
			if (support != null) {
				support.setVisibility(View.GONE);
			}

			// Unlike the two views above, this one is cast and used without a null check, so the
			// layout must contain it or settings mode throws here.
			RelativeLayout stageText = (RelativeLayout) rootView.findViewById(R.id.create_account_connect_finished_layout_stage_number);
			stageText.setVisibility(View.GONE);
		}

		TextView label = (TextView) rootView.findViewById(R.id.create_account_connect_finished_text);

		// If boxMode matches none of the three values, the label keeps the text from the layout.
		if (boxMode.equals("boxMode_1")) {
			label.setText(getResources().getString(R.string.create_account_connect_box_one_finished_text));
		} else if (boxMode.equals("boxMode_2")) {
			label.setText(getResources().getString(R.string.create_account_connect_box_two_finished_text));
		} else if (boxMode.equals("boxMode_3")) {
			label.setText(getResources().getString(R.string.create_account_connect_box_three_finished_text));
		}

		// Same three-way choice for the box picture. If nothing matches, the layout's background
		// stays.
		ImageView boxView = (ImageView) rootView.findViewById(R.id.create_account_connect_finished_box_one);

		if (boxMode.equals("boxMode_1")) {
			boxView.setBackgroundResource(R.drawable.box_white_internet);
		} else if (boxMode.equals("boxMode_2")) {
			boxView.setBackgroundResource(R.drawable.box2_done);
		} else if (boxMode.equals("boxMode_3")) {
			boxView.setBackgroundResource(R.drawable.ozom_box_3_lights);
		}

		// The continue listener logs an event under the settings or create-account category,
		// chosen by mode, then always moves on to the next step.
		View.OnClickListener pListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (boxMode.equals("boxMode_1")) {
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory((getSettingsMode()) ? getString(R.string.google_analytics_category_settings)
									: getString(R.string.google_analytics_category_create_account))
							.setAction(getString(R.string.google_analytics_action_create_account_page6_box1_continue))
							.setLabel(getString(R.string.google_analytics_label_empty)).build());
				} else if (boxMode.equals("boxMode_2")) {
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory((getSettingsMode()) ? getString(R.string.google_analytics_category_settings)
									: getString(R.string.google_analytics_category_create_account))
							.setAction(getString(R.string.google_analytics_action_create_account_page6_box2_continue))
							.setLabel(getString(R.string.google_analytics_label_empty)).build());
				} else if (boxMode.equals("boxMode_3")) {
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory((getSettingsMode()) ? getString(R.string.google_analytics_category_settings)
									: getString(R.string.google_analytics_category_create_account))
							.setAction(getString(R.string.google_analytics_action_create_account_page6_box3_continue))
							.setLabel(getString(R.string.google_analytics_label_empty)).build());
				}
				openCreateAccountFour();
			}
		};
		Button button = (Button) rootView.findViewById(R.id.button_create_account_connect_finished);
		button.setOnClickListener(pListener);

		// Html.fromHtml builds a two-line label: a big bold headline over small text. Only the
		// headline string changes in settings mode.
		if (getSettingsMode()) {
			button.setText(Html.fromHtml("<big><b>" + getResources().getString(R.string.lbl_button_create_account_connect_finished_big_settings) + "</b></big><br/><small>"
					+ getResources().getString(R.string.lbl_button_create_account_connect_finished_small) + "</small>"));
		} else {
			button.setText(Html.fromHtml("<big><b>" + getResources().getString(R.string.lbl_button_create_account_connect_finished_big) + "</b></big><br/><small>"
					+ getResources().getString(R.string.lbl_button_create_account_connect_finished_small) + "</small>"));
		}

		// The back listener logs a per-box back event, then returns to the instructions step,
		// which also dismisses this fragment.
		View.OnClickListener OnBackClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (boxMode.equals("boxMode_1")) {
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory((getSettingsMode()) ? getString(R.string.google_analytics_category_settings)
									: getString(R.string.google_analytics_category_create_account))
							.setAction(getString(R.string.google_analytics_action_create_account_page6_box1_back))
							.setLabel(getString(R.string.google_analytics_label_empty)).build());
				} else if (boxMode.equals("boxMode_2")) {
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory((getSettingsMode()) ? getString(R.string.google_analytics_category_settings)
									: getString(R.string.google_analytics_category_create_account))
							.setAction(getString(R.string.google_analytics_action_create_account_page6_box2_back))
							.setLabel(getString(R.string.google_analytics_label_empty)).build());
				} else if (boxMode.equals("boxMode_3")) {
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory((getSettingsMode()) ? getString(R.string.google_analytics_category_settings)
									: getString(R.string.google_analytics_category_create_account))
							.setAction(getString(R.string.google_analytics_action_create_account_page6_box3_back))
							.setLabel(getString(R.string.google_analytics_label_empty)).build());
				}
				showInstructionsBox();
			}
		};
		ImageView backButton = (ImageView) rootView.findViewById(R.id.create_account_connect_finished_imageView_back);
		backButton.setOnClickListener(OnBackClickListener);

		// mutate() gives this drawable its own state, so the colour filter does not tint other
		// views that load the same resource.
		Drawable back_icon = getContext().getResources().getDrawable(R.drawable.filter_arrow_left).mutate();
		// MULTIPLY mode scales each pixel of the arrow by the corporate blue, which tints it.
		back_icon.setColorFilter(getContext().getResources().getColor(R.color.blue_corp), PorterDuff.Mode.MULTIPLY);
		backButton.setImageDrawable(back_icon);

		ImageView logoBar = (ImageView) rootView.findViewById(R.id.create_account_connect_finished_imageView_logo);

		// The logo bar shows only in wizard mode on devices that PhoneCheck does not report as
		// phones.
		if (getSettingsMode() || PhoneCheck.isPhone()) {
			logoBar.setVisibility(View.GONE);
		} else if (!getSettingsMode()) {
			if (!PhoneCheck.isPhone()) {
				logoBar.setVisibility(View.VISIBLE);
			}
		}

		// In the wizard the cancel button asks for confirmation first. In settings mode it goes
		// straight back to the gateways list.
		View.OnClickListener cancelClickListern = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (boxMode.equals("boxMode_1")) {
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory((getSettingsMode()) ? getString(R.string.google_analytics_category_settings)
									: getString(R.string.google_analytics_category_create_account))
							.setAction(getString(R.string.google_analytics_action_create_account_page6_box1_cancel))
							.setLabel(getString(R.string.google_analytics_label_empty)).build());
				} else if (boxMode.equals("boxMode_2")) {
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory((getSettingsMode()) ? getString(R.string.google_analytics_category_settings)
									: getString(R.string.google_analytics_category_create_account))
							.setAction(getString(R.string.google_analytics_action_create_account_page6_box2_cancel))
							.setLabel(getString(R.string.google_analytics_label_empty)).build());
				} else if (boxMode.equals("boxMode_3")) {
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory((getSettingsMode()) ? getString(R.string.google_analytics_category_settings)
									: getString(R.string.google_analytics_category_create_account))
							.setAction(getString(R.string.google_analytics_action_create_account_page6_box3_cancel))
							.setLabel(getString(R.string.google_analytics_label_empty)).build());
				}

				if (!getSettingsMode()) {
					showCancelDialog();
				} else {
					showMyGateways();
				}
			}
		};

		Button cancelButton = (Button) rootView.findViewById(R.id.button_create_account_connect_finished_continue_later);
		cancelButton.setOnClickListener(cancelClickListern);
		// In settings mode the continue-later button is relabelled as a plain cancel.
		if (getSettingsMode()) {
			cancelButton.setText(getResources().getString(R.string.create_account_cancel));
		}

		TextView link = (TextView) rootView.findViewById(R.id.create_account_connect_finished_label_link);
		// This listener only records the tap. Opening the address is left to the link spans added
		// below.
		View.OnClickListener linkClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (boxMode.equals("boxMode_1")) {
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory((getSettingsMode()) ? getString(R.string.google_analytics_category_settings)
									: getString(R.string.google_analytics_category_create_account))
							.setAction(getString(R.string.google_analytics_action_create_account_page6_box1_link))
							.setLabel(getString(R.string.google_analytics_label_empty)).build());
				} else if (boxMode.equals("boxMode_2")) {
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory((getSettingsMode()) ? getString(R.string.google_analytics_category_settings)
									: getString(R.string.google_analytics_category_create_account))
							.setAction(getString(R.string.google_analytics_action_create_account_page6_box2_link))
							.setLabel(getString(R.string.google_analytics_label_empty)).build());
				} else if (boxMode.equals("boxMode_3")) {
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory((getSettingsMode()) ? getString(R.string.google_analytics_category_settings)
									: getString(R.string.google_analytics_category_create_account))
							.setAction(getString(R.string.google_analytics_action_create_account_page6_box3_link))
							.setLabel(getString(R.string.google_analytics_label_empty)).build());
				}
			}
		};

		link.setOnClickListener(linkClickListener);

		// make web links in the textview clickable
		Linkify.addLinks(link, Linkify.WEB_URLS);
		App.makeLinksClickable(link);

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// settingsMode is not stored in the arguments, so after recreation it must come back from
		// the saved state, or it would fall back to false.
		if (savedInstanceState != null) {
			settingsMode = savedInstanceState.getBoolean("settingsMode", settingsMode);
		}

		// setStyle has to run before the dialog is created in onCreateDialog, which is why it is
		// called in onCreate.
		setStyle(STYLE_NO_TITLE, R.style.CustomDialogNotFloating);

		// Read the boxMode passed by the calling fragment
		if (getArguments() != null) {
			if (getArguments().containsKey("boxMode")) {
				// getString can return null here if the key was stored with a null value. That
				// case is logged below.
				boxMode = getArguments().getString("boxMode");

				if (boxMode != null) {

					// The tracker is fetched and a screen view sent only for the three known box
					// modes. Other values are logged and kept in boxMode, so every later boxMode
					// branch is skipped.
					if (boxMode.equals("boxMode_1") || boxMode.equals("boxMode_2") || boxMode.equals("boxMode_3")) {

						// Send screen view to GA
						tracker = App.getTracker(App.TrackerType.APP_TRACKER);

						if (boxMode.equals("boxMode_1")) {
							tracker.setScreenName(getString(R.string.google_analytics_screen_create_account_page6_box1));
						} else if (boxMode.equals("boxMode_2")) {
							tracker.setScreenName(getString(R.string.google_analytics_screen_create_account_page6_box2));
						} else if (boxMode.equals("boxMode_3")) {
							tracker.setScreenName(getString(R.string.google_analytics_screen_create_account_page6_box3));
						}

						// The screen name set just above applies to this hit and to the later hits
						// sent on the same tracker.
						tracker.send(new HitBuilders.ScreenViewBuilder().build());
					} else {
						Log.w(TAG, "onCreate - boxMode is not correct: " + boxMode);
					}
				} else {
					Log.wtf(TAG, "onCreate - boxMode is null");
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate. This is the only place where settingsMode survives
		// recreation.
		outState.putBoolean("settingsMode", settingsMode);
	}

	public boolean getSettingsMode() {
		return settingsMode;
	}

	/**
	 * Within this class it is called only in wizard mode: from the cancel button and from the back
	 * key of the custom dialog. That is why its events always use the create-account category.
	 */
	public void showCancelDialog() {
		//show dialog on this fragment
		Log.i(TAG, "cancelAccountCreation");

		View.OnClickListener onCancelClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory(getString(R.string.google_analytics_category_create_account))
						.setAction(getString(R.string.google_analytics_action_create_account_cancel_confirm_yes))
						.setLabel(getString(R.string.google_analytics_label_empty)).build());

				// Closes the confirmation popup held in App.infoPopup, then dismisses this dialog,
				// before the activity is told about the cancellation.
				App.infoPopup.dismiss();

				dismiss();

				Activity activity = getActivity();
				// Only a CreateAccountActivity host is notified and finished. With any other host
				// the dialog is already dismissed and a warning is logged.
				if ((activity != null && activity instanceof CreateAccountActivity)) {
					((CreateAccountActivity) activity).onAccountCreationCancelled();

					activity.finish();
				} else {
					Log.w(TAG,
							"onCreateView - onCancelClickListener - activity null or not instanceof CreateAccountActivity");
				}
			}
		};

		View.OnClickListener onNoClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory(getString(R.string.google_analytics_category_create_account))
						.setAction(getString(R.string.google_analytics_action_create_account_cancel_confirm_no))
						.setLabel(getString(R.string.google_analytics_label_empty)).build());

				// Choosing no only closes the popup and leaves this step open.
				App.infoPopup.dismiss();
			}
		};

		Spanned spYesText = Html
				.fromHtml("<big><b>"
						+ getResources().getString(
								R.string.dialog_cancel_create_account_agree_big)
						+ "</b></big><br/><small>"
						+ getResources().getString(
								R.string.dialog_cancel_create_account_agree_small)
						+ "</small>");
		Spanned spNoText = Html
				.fromHtml("<big><b>"
						+ getResources().getString(
								R.string.dialog_cancel_create_account_cancel_big)
						+ "</b></big><br/><small>"
						+ getResources().getString(
								R.string.dialog_cancel_create_account_cancel_small)
						+ "</small>");

		// Arguments in order: title, message, the anchor view, the no listener, the yes listener,
		// then the no and yes button texts. The no pair comes before the yes pair.
		App
				.showDialog(
						App.currentActivity
								.getResources()
								.getString(
										R.string.dialog_cancel_create_account_title),
						App.currentActivity
								.getResources()
								.getString(
										R.string.dialog_cancel_create_account_message),
						rootView, onNoClickListener, onCancelClickListener,
						spNoText, spYesText);
	}

	/**
	 * Called from the continue button. boxMode is copied into the next fragment's arguments only
	 * when it is one of the three known values; otherwise that fragment gets an empty bundle.
	 */
	public void openCreateAccountFour() {
		// Needs an attached activity. It runs from a click, when the fragment is attached.
		FragmentManager fragmentmanager = getActivity().getSupportFragmentManager();

		// Create and show the dialog.
		CreateAccountFourFragment fragment = new CreateAccountFourFragment();

		if (getSettingsMode()) {
			fragment = new CreateAccountFourFragment();
			fragment = CreateAccountFourFragment.newInstance(1);
		} else {
			fragment = new CreateAccountFourFragment();
		}

		// Pass the boxMode on to the next fragment
		Bundle args = new Bundle();

		if (boxMode.equals("boxMode_1")) {
			args.putString("boxMode", "boxMode_1");
		} else if (boxMode.equals("boxMode_2")) {
			args.putString("boxMode", "boxMode_2");
		} else if (boxMode.equals("boxMode_3")) {
			args.putString("boxMode", "boxMode_3");
		}

		fragment.setArguments(args);

		if (getSettingsMode()) {
			// Show the fragment in the settings container
			((MainActivity) getActivity()).showContainer(R.id.settingsContainer);
			fragment.setSettingsMode(true);
			// In settings mode the next step replaces this one in the settings container and is
			// added to the back stack under its tag. Only the dialog path below calls dismiss()
			// afterwards.
			fragmentmanager.beginTransaction().replace(R.id.settingsContainer, fragment, "CreateAccountFourFragment").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack("CreateAccountFourFragment").commit();
		} else {
			// In the wizard the next step is shown as its own dialog, and then this one is
			// dismissed.
			fragment.show(fragmentmanager, "fragment_create_account_four");
			dismiss();
		}
	}

	/**
	 * Public alias that only delegates to showInstructionsBox.
	 */
	public void backToInstructions() {
		showInstructionsBox();
	}

	public void showInstructionsBox() {
		FragmentManager fragmentmanager = getActivity().getSupportFragmentManager();

		// The lookup uses the tag given in the settings-mode transaction below. The dialog path
		// shows the fragment under a different tag.
		CreateAccountInstructionsFragment fragment = (CreateAccountInstructionsFragment) fragmentmanager.findFragmentByTag("CreateAccountInstructionsBoxFragment");

		if (fragment == null) {
			if (getSettingsMode()) {
				fragment = new CreateAccountInstructionsFragment();
				fragment = CreateAccountInstructionsFragment.newInstance(1);
			} else {
				fragment = new CreateAccountInstructionsFragment();
			}
		}

		// A reused instance whose getArguments() is non-null keeps what it had, and no new boxMode is passed
		// to it.
		if (fragment.getArguments() == null) {
			// Pass the boxMode on to the next fragment
			Bundle args = new Bundle();

			if (boxMode.equals("boxMode_1")) {
				args.putString("boxMode", "boxMode_1");
			} else if (boxMode.equals("boxMode_2")) {
				args.putString("boxMode", "boxMode_2");
			} else if (boxMode.equals("boxMode_3")) {
				args.putString("boxMode", "boxMode_3");
			}

			fragment.setArguments(args);
		}

		if (getSettingsMode()) {
			// Show the fragment in the settings container
			((MainActivity) getActivity()).showContainer(R.id.settingsContainer);
			fragment.setSettingsMode(true);
			fragmentmanager.beginTransaction().replace(R.id.settingsContainer, fragment, "CreateAccountInstructionsBoxFragment").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack
					("CreateAccountInstructionsBoxFragment").commit();
		} else {
			fragment.show(fragmentmanager, "fragment_create_account_instructions_box");
		}

		// Dismissed on both paths here, while openCreateAccountFour dismisses only on the dialog
		// path.
		dismiss();
	}

	/**
	 * Uses this fragment's own manager instead of the activity's. It reuses a MyGatewaysFragment
	 * if one is found by tag, otherwise creates one, puts it in the settings container on the back
	 * stack, then dismisses this fragment.
	 */
	public void showMyGateways() {
		MyGatewaysFragment fragment = (MyGatewaysFragment) getFragmentManager().findFragmentByTag("MyGatewaysFragment");
		if (fragment == null) {
			fragment = new MyGatewaysFragment();
			fragment = MyGatewaysFragment.newInstance(1);
			Log.w(TAG, "onCancelClickInSettingsMode - MyGatewaysFragment not found - newly created");
		}

		if (fragment != null) {
			getFragmentManager().beginTransaction().replace(R.id.settingsContainer, fragment, "MyGatewaysFragment").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack("MyGatewaysFragment").commit();
			dismiss();
		} else {
			Log.w(TAG, "onCancelClickInSettingsMode - MyGatewaysFragment not found, recreation failed");
		}
	}

	/**
	 * In the wizard, a custom Dialog routes the back key to the cancel confirmation instead of
	 * closing, and gets the DialogAnimation transitions. Settings mode keeps the default dialog.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog;

		if (!getSettingsMode()) {
			dialog = new Dialog(getActivity(), getTheme()) {
				@Override
				public void onBackPressed() {
					showCancelDialog();
				}
			};

			Window window = dialog.getWindow();
			// Sets the field directly on the window's attribute object, and does it before the
			// dialog is shown.
			window.getAttributes().windowAnimations = R.style.DialogAnimation;
		} else {
			dialog = super.onCreateDialog(savedInstanceState);
		}
		return dialog;
	}

	@Override
	public void onStart() {
		// super.onStart() shows the dialog, so the dim settings below apply to a window that is
		// already visible.
		super.onStart();

		if (getDialog() != null) {
			Window window = getDialog().getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.dimAmount = 0.9f;
			// FLAG_DIM_BEHIND makes the window manager apply dimAmount, darkening everything
			// behind the dialog to 90%.
			lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

			window.setAttributes(lp);
		}

		// define the pages indication
		if (!getSettingsMode()) {

			// Wizard-only page indicator: stages one and two are marked done with a check mark,
			// the separator is moved, stage three is hidden, and the fourth slot shows the
			// third-page label.
			TextView indicationTextStageOne = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_one_text);
			indicationTextStageOne.setTextColor(getActivity().getResources().getColor(R.color.white));

			ImageView indicatorImageViewOne = (ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_one);
			indicatorImageViewOne.setImageResource(R.drawable.stage_done);

			TextView indicationLabelStageOne = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_one_label);
			indicationLabelStageOne.setText(getActivity().getResources().getString(R.string.create_account_stage_check_mark));
			indicationLabelStageOne.setTextColor(getActivity().getResources().getColor(R.color.white));

			ImageView indicatorImageViewSeparatorOne = (ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_separation_current);
			indicatorImageViewSeparatorOne.setVisibility(View.VISIBLE);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// The left margin is 100 scaled by the physical horizontal density over 160. For
			// example, xdpi 320 gives 100 × 2 = 200 px, and xdpi 240 gives 150 px.
			params.setMargins(Math.round(100 * (getActivity().getResources().getDisplayMetrics().xdpi / 160)), 0, 0, 0); // left, top, right, bottom
			indicatorImageViewSeparatorOne.setLayoutParams(params);

			TextView indicationTextStageTwo = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_two_text);
			// Stage two's number is in corporate blue while stage one's is white. Both labels get
			// the white check mark.
			indicationTextStageTwo.setTextColor(getActivity().getResources().getColor(R.color.blue_corp));

			ImageView indicatorImageViewTwo = (ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_two);
			indicatorImageViewTwo.setImageResource(R.drawable.stage_done);

			TextView indicationLabelStageTwo = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_two_label);
			indicationLabelStageTwo.setText(getActivity().getResources().getString(R.string.create_account_stage_check_mark));
			indicationLabelStageTwo.setTextColor(getActivity().getResources().getColor(R.color.white));

			LinearLayout indicationStageThree = (LinearLayout) rootView.findViewById(R.id.create_account_linearLayout_page_indication_three);
			indicationStageThree.setVisibility(View.GONE);

			TextView indicationTextStageFour = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_four_label);
			// The fourth indicator takes the third-page label string, which fills the place of the
			// hidden stage three.
			indicationTextStageFour.setText(getResources().getString(R.string.page_indication_3_label));
		}
	}

	/**
	 * Has to be called before onCreateDialog and onCreateView run, because both read the flag when
	 * the fragment is built. Calling it later changes only the click behaviour.
	 */
	public void setSettingsMode(boolean settingsMode) {
		this.settingsMode = settingsMode;
	}
}
