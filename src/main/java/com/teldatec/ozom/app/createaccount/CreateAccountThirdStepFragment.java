/*
 * Shows the final create-account step as a full-screen dialog whose progress bar marks all three
 * steps done. onCreate sets the dialog style, assigns the analytics tracker and reports a screen
 * view. onCreateView then inflates the layout and wires the enter button, and onStart dims the
 * background and styles the indicator. Pressing enter logs an analytics event, shows
 * CreateAccountFinishedFragment and dismisses this dialog.
 */
package com.teldatec.ozom.app.createaccount;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.R;

/**
 * Last step of the "Create account" process: a panel with an enter button
 * that opens the finished panel.
 */
public class CreateAccountThirdStepFragment extends DialogFragment {
		
	private static final String TAG = CreateAccountThirdStepFragment.class.getSimpleName();
	
	/**
	 * Message receiver
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			@SuppressWarnings("unused")
			String msg = intent.getStringExtra("message");
		}
	};
	
	/**
	 * Root View instance
	 */
	private View rootView;
	
	/**
	 * Tracker instance
	 */
	private Tracker tracker;

	public CreateAccountThirdStepFragment() {
		// Empty constructor required for Fragment subclasses
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The view is inflated without attaching it to the container, because the framework adds
		// the returned view itself.
		rootView = inflater.inflate(R.layout.fragment_create_account_three_finished_layout,
				container, false);
		
		// getDialog() is used here and in onStart without a null check, so this fragment has to be
		// shown as a dialog, for example through show().
		Dialog dialog = getDialog();
		// Set no title
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Hide the keyboard and pan the window for input.
		Window window = dialog.getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// The window fills the screen instead of wrapping its content, and the rounded_dialog
		// drawable becomes its background.
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		window.setBackgroundDrawableResource(R.drawable.rounded_dialog);
		
		// Finish the "Create account" process and show the finished panel
		OnClickListener enterListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// finishCreateAccount uses tracker, which onCreate(Bundle) assigns.
				finishCreateAccount();
			}
		};
		
		// Handle event
		Button enterButton = (Button) rootView.findViewById(R.id.button_create_account_three_finished_enter);
		enterButton.setOnClickListener(enterListener);
		
		return rootView;
	}
	
	/**
	 * Close this step of the "Create account" process and show the finished panel
	 */
	private void finishCreateAccount() {
		// Send Google Analytics tracking data
		tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
				.setCategory(getString(R.string.google_analytics_category_create_account))
				.setAction(getString(R.string.google_analytics_action_create_account_finished))
				.setLabel(getString(R.string.google_analytics_label_empty)).build());
		// Needs getActivity() to be non-null, so this only works while the fragment is attached.
		// The finished panel is shown before this dialog is dismissed, so the screen is never left
		// empty between the steps.
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		new CreateAccountFinishedFragment().show(
				fragmentManager, "fragment_create_account_finished_layout");
		dismiss();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before onCreateView, so tracker is set before the enter button exists. The screen
		// name is set before the screen view is sent, so the hit carries that name.
		super.onCreate(savedInstanceState);
		
		// No title style
		setStyle(STYLE_NO_TITLE, R.style.CustomDialogNotFloating);
		
		// Analytics
		tracker = App.getTracker(App.TrackerType.APP_TRACKER);
		
		// Set tracker name
		tracker.setScreenName("create_account_panel_finished");
		
		// Send screen view
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Setting windowAnimations on the dialog built by the base class makes it use
		// DialogAnimation when it appears and disappears.
		dialog.getWindow()
				.getAttributes().windowAnimations = R.style.DialogAnimation;
		return dialog;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		// Dims what lies behind the window by half, which is lighter than the help panel's 0.9.
		layoutParams.dimAmount = 0.5f;
		layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(layoutParams);
		
		// Handle indicator bar
		TextView text1 = (TextView) rootView
				.findViewById(R.id.create_account_imageView_page_indication_one_text);
		text1.setTextColor(getActivity()
				.getResources()
				.getColor(R.color.blue_corp));
		ImageView image1 = (ImageView) rootView
				.findViewById(R.id.create_account_imageView_page_indication_one);
		image1.setImageResource(R.drawable.stage_done);
		TextView label1 = (TextView) rootView
				.findViewById(R.id.create_account_imageView_page_indication_one_label);
		label1.setTextColor(getActivity()
				.getResources()
				.getColor(R.color.white)); // white
		ImageView sep2 = (ImageView) rootView
				.findViewById(R.id.create_account_imageView_page_indication_separation_current);
		sep2.setVisibility(View.VISIBLE);
		// Relocate the current pseudo separator.
		RelativeLayout.LayoutParams sepLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Converts 220 at the 160-dpi baseline into pixels using the horizontal dpi. For example,
		// xdpi 480 gives 480 / 160 * 220 = 660, rounded to an int. This is 20 less than the help
		// panel's offset of 240.
		sepLayout.setMargins(
				Math.round(getActivity().getResources().getDisplayMetrics().xdpi / 160 * 220),
				0, 0, 0);
		sep2.setLayoutParams(sepLayout);
		
		TextView text2 = (TextView) rootView
				.findViewById(R.id.create_account_imageView_page_indication_two_text);
		text2.setTextColor(getActivity()
				.getResources()
				.getColor(R.color.blue_corp));
		ImageView image2 = (ImageView) rootView
				.findViewById(R.id.create_account_imageView_page_indication_two);
		image2.setImageResource(R.drawable.stage_done);
		TextView label2 = (TextView) rootView
				.findViewById(R.id.create_account_imageView_page_indication_two_label);
		label2.setTextColor(getActivity()
				.getResources()
				.getColor(R.color.white));
		
		// Step 3 is done
		TextView text3 = (TextView) rootView
				.findViewById(R.id.create_account_imageView_page_indication_three_text);
		text3.setTextColor(getActivity()
				.getResources()
				.getColor(R.color.blue_corp));
		ImageView image3 = (ImageView) rootView
				.findViewById(R.id.create_account_imageView_page_indication_three);
		// Unlike the help panel, which marks step three current, this step uses stage_done and a
		// white label, so all three steps read as done.
		image3.setImageResource(R.drawable.stage_done);
		TextView label3 = (TextView) rootView
				.findViewById(R.id.create_account_imageView_page_indication_three_label);
		label3.setTextColor(getActivity()
				.getResources()
				.getColor(R.color.white));
	}
}
