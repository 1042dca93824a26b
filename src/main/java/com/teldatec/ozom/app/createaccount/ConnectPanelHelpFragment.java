/*
 * Shows a connect-panel help page in a WebView, either as a full-screen dialog or embedded in the
 * host when no dialog exists. The connectedMode flag picks the flow. In account creation, the
 * progress bar marks step three current, Next logs an analytics event and opens
 * CreateAccountConnectPanelFragment, and Back returns to the host's previous step. In connected
 * mode, the logo, indicator, support bar and Next are hidden, and Back opens the connect panel in
 * the settings container. Set the flag with setConnectedMode before the view is created; saved
 * state keeps it across recreation.
 */
package com.teldatec.ozom.app.createaccount;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.CreateAccountActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.helpers.PhoneCheck;

public class ConnectPanelHelpFragment extends DialogFragment {
	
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
	 * Log tag
	 */
	private String tag = ConnectPanelHelpFragment.class.getSimpleName();
	
	/**
	 * Section number
	 */
	private int    sectionNumber;
	
	/**
	 * URL
	 */
	private String url;
	
	/**
	 * WebView
	 */
	private WebView webView;
	
	/**
	 * Root View instance
	 */
	private View rootView;
	
	/**
	 * Tracker instance
	 */
	private Tracker tracker;
	
	/**
	 * True when the page is accessed from connected mode
	 */
	
	private boolean connectedMode = false;
	
	/**
	 * Creates a new instance for the given section number
	 */
	public static ConnectPanelHelpFragment newInstance(int sectionNumber) {
		// The section number travels in the arguments bundle under "section_number", the same key
		// that onCreate(Bundle) reads back.
		ConnectPanelHelpFragment helpFragment = new ConnectPanelHelpFragment();
		Bundle args = new Bundle();
		args.putInt("section_number", sectionNumber);
		helpFragment.setArguments(args);
		return helpFragment;
	}
	
	public ConnectPanelHelpFragment() {
		// Empty constructor required for Fragment subclasses
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The view is inflated without attaching it to the container, because the framework adds
		// the returned view itself.
		rootView = inflater.inflate(R.layout.fragment_create_account_connect_panel_help, container,
				false);
		
		// getDialog() returns null when the fragment is embedded rather than shown as a dialog, so
		// only the dialog case gets the window settings below.
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			Window window = dialog.getWindow();
			// Hide the keyboard and pan the window for input.
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			// The window fills the screen instead of wrapping its content, and the rounded_dialog
			// drawable becomes its background.
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			window.setBackgroundDrawableResource(R.drawable.rounded_dialog);
		} else if (!PhoneCheck.isPhone()) { // On a tablet without a dialog, lock the left drawer open.
			DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(
					R.id.drawer_layout);
			// On a tablet with no dialog, the host layout must contain a DrawerLayout with id
			// drawer_layout, or this lookup and cast fail.
			drawerLayout.setDrawerLockMode(2,
					Gravity.LEFT);
		}
		
		// Hide irrelevant stuff in connected mode
		if (getConnectedMode()) {
			((ImageView) rootView.findViewById(R.id.connect_panel_imageView_logo)).setVisibility(View.GONE);
			
			// Hide page indicator
			rootView.findViewById(R.id.layout_placeholder_caOne_pageIndicator)
					.setVisibility(View.GONE);
			
			// Hide support link
			rootView.findViewById(R.id.layout_placeholder_support_bar)
					.setVisibility(View.GONE);
		}
		
		OnClickListener backListener = new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The flag is read at click time. In the create-account flow this dialog is
				// dismissed and the host steps back; in connected mode openSettingsPanel swaps in
				// the connect panel, and that method dismisses this dialog too.
				if(!getConnectedMode()) {
					dismiss();
					((CreateAccountActivity) getActivity()).goBack();
				} else {
					openSettingsPanel();
				}
			}
		};
		
		webView = (WebView) rootView.findViewById(R.id.webView_connect_panel);
		// With a plain WebViewClient set, links followed in the page load inside this WebView
		// instead of being handed to another app.
		webView.setWebViewClient(new WebViewClient());
		
		// Handle long clicks on webview
		webView.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				// Returning true consumes the long press, so the WebView's default long-press
				// handling does not start.
				return true;
			}
		});
		
		Button buttonBack = (Button) rootView.findViewById(R.id.button_connect_panel_back);
		// Only the create-account flow relabels Back with the logout title; connected mode keeps
		// the layout's label.
		if (!getConnectedMode()) {
			buttonBack.setText(getResources().getText(R.string.title_section_logout));
		}
		buttonBack.setOnClickListener(backListener);
		
		Button buttonNext = (Button) rootView.findViewById(R.id.button_connect_panel_next);
		if (!getConnectedMode()) {
			buttonNext.setOnClickListener(new OnClickListener() {
				
				// This handler needs tracker, which onCreate(Bundle) assigns.
				@Override
				public void onClick(View v) {
					// Send Google Analytics tracking data
					tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
							.setCategory(getString(R.string.google_analytics_category_create_account))
							.setAction(getString(R.string.google_analytics_action_create_account_panel))
							.setLabel(getString(R.string.google_analytics_label_empty)).build());
					// The connect panel is shown as a new dialog through the host's support
					// fragment manager, then this dialog is dismissed so only one step stays on
					// screen.
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					new CreateAccountConnectPanelFragment().show(
							fragmentManager, "fragment_create_account_connect_panel");
					dismiss();
				}
			});
		} else {			
			buttonNext.setVisibility(View.GONE);
			RelativeLayout.LayoutParams backParams = (RelativeLayout.LayoutParams) buttonBack.getLayoutParams();
			// Passing 0 as the anchor removes the left-align rule, so the centering rule can take
			// effect now that Next is gone.
			backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			backParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			buttonBack.setLayoutParams(backParams);
		}
		
		return rootView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null && getArguments().containsKey("section_number")) {
			sectionNumber = getArguments().getInt("section_number");
		}
		if (savedInstanceState != null) {
			// This restores the value written by onSaveInstanceState. If the key is absent, the
			// current field value is kept, so a recreated fragment stays in its flow.
			connectedMode = savedInstanceState.getBoolean("connected_mode", connectedMode);
		}
		
		// No title style
		setStyle(STYLE_NO_TITLE, R.style.CustomDialogNotFloating);
		
		// Analytics
		tracker = App.getTracker(App.TrackerType.APP_TRACKER);
		
		// Set tracker name
		tracker.setScreenName("create_account_panel_help");
		
		// Send screen view
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
	}
	
	public boolean getConnectedMode() {
		return connectedMode;
	}

	/**
	 * Replaces whatever is in settingsContainer with a connect panel from newInstance(1) that is
	 * flagged to run in settings, then dismisses this help. The host layout must contain
	 * settingsContainer.
	 */
	public void openSettingsPanel() {
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		
		CreateAccountConnectPanelFragment connectPanelFragment = new CreateAccountConnectPanelFragment();
		connectPanelFragment = CreateAccountConnectPanelFragment.newInstance(1);
		connectPanelFragment.setInSettings(true);
		fragmentManager
			.beginTransaction()
			.replace(R.id.settingsContainer, connectPanelFragment, "CreateAccountConnectPanelFragment")
			.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
		
		dismiss();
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
		
		// Screen background divider
		if(getDialog() != null) {
			Window window = getDialog().getWindow();
			WindowManager.LayoutParams layoutParams = window.getAttributes();
			layoutParams.dimAmount = 0.9f;
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			window.setAttributes(layoutParams);
		}
		
		// The address is the docs base URL joined to the ozomPanelHelpResource string by plain
		// concatenation, with no separator. The page reloads each time onStart runs.
		url = App.getDocsUrl() + getResources().getString(R.string.ozomPanelHelpResource);
		webView.loadUrl(url);
		
		// Set transparent WebView background color
		webView.setBackgroundColor(0x00000000);
		
		// In connected mode the indicator was hidden in onCreateView, so it is styled only in the
		// create-account flow: steps one and two are shown done and step three current.
		if (!getConnectedMode()) {
			// Handle indicator bar
			TextView text1 = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_one_text);
			text1.setTextColor(getActivity().getResources()
					.getColor(R.color.blue_corp));
			ImageView image1 = (ImageView) rootView
					.findViewById(R.id.create_account_imageView_page_indication_one);
			image1.setImageResource(R.drawable.stage_done);
			TextView label1 = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_one_label);
			label1.setTextColor(getActivity().getResources()
					.getColor(R.color.white));
			ImageView sep2 = (ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_separation_current);
			sep2.setVisibility(View.VISIBLE);
			// Relocate the current pseudo separator.
			RelativeLayout.LayoutParams sepLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Converts 240 at the 160-dpi baseline into pixels using the horizontal dpi. For
			// example, xdpi 320 gives 320 / 160 * 240 = 480, and the float result is rounded to an
			// int.
			sepLayout.setMargins(
					Math.round(getActivity().getResources().getDisplayMetrics().xdpi / 160 * 240),
					0, 0, 0);
			sep2.setLayoutParams(sepLayout);
			
			TextView text2 = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_two_text);
			text2.setTextColor(getActivity().getResources()
					.getColor(R.color.blue_corp));
			ImageView image2 = (ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_two);
			image2.setImageResource(R.drawable.stage_done);
			TextView label2 = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_two_label);
			label2.setTextColor(getActivity().getResources()
					.getColor(R.color.white));
			
			// Current step is step 3
			TextView text3 = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_three_text);
			text3.setTextColor(getActivity().getResources()
					.getColor(R.color.blue_corp));
			ImageView image3 = (ImageView) rootView.findViewById(R.id.create_account_imageView_page_indication_three);
			image3.setImageResource(R.drawable.stage_current);
			TextView label3 = (TextView) rootView.findViewById(R.id.create_account_imageView_page_indication_three_label);
			label3.setTextColor(getActivity().getResources()
					.getColor(R.color.blue_corp));
		}
	}
	
	/**
	 * onCreateView reads the flag once to hide views and set up the buttons, so set it before the
	 * view is created. The Back handlers and onStart read it again whenever they run.
	 */
	public void setConnectedMode(boolean connectedMode) {
		this.connectedMode = connectedMode;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate under the same connected_mode key.
		outState.putBoolean("connected_mode", connectedMode);
	}
	
	/**
	 * The back key: the same as the back button, back in the host in the create-account flow and
	 * the connect panel in connected mode.
	 */
	public void handleBackPressed() {
		if (!getConnectedMode()) {
			dismiss();
			((CreateAccountActivity) getActivity()).goBack();
		} else {
			openSettingsPanel();
		}
	}
}
