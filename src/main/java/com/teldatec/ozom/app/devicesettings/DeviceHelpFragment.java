/*
 * Displays a device help web page, given as the "url" argument, in a WebView that stays hidden
 * behind a progress wheel until the page finishes loading. onCreate() picks the dialog style and
 * reports a "dashboard_help" screen view. onCreateView() builds the layout and shows the wheel; it
 * either styles the dialog window or, when the fragment has no dialog, locks the activity's left
 * drawer open. onStart() dims what lies behind the dialog and loads the URL, and the
 * WebViewClient's onPageFinished() swaps the wheel for the WebView. onPause() replaces the page
 * with a blank one, and the wheel helpers find the wheel by its progressBar_loading_wheel id.
 */
package com.teldatec.ozom.app.devicesettings;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.R;

/**
 * Shows a device help page in a WebView, either in its own dialog window or, when getDialog() yields no
 * dialog, embedded with the left drawer locked open.
 */
public class DeviceHelpFragment extends DialogFragment {

    private String TAG = DeviceHelpFragment.class.getSimpleName();

    private String url;
    private int sectionNumber;
    private WebView webView;
    /**
     * Kept as a field so the WebViewClient callback can still reach the wheel inside it after
     * onCreateView() has returned.
     */
    private View rootView;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
        }
    };

    public DeviceHelpFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_device_help, container, false);
        if (getArguments() != null) {

            if (getArguments().containsKey("url")) {
                // url stays null unless this argument is present, and onStart() hands it to
                // loadUrl() as it is.
                this.url = (String) getArguments().get("url");
            }
            if (getArguments().containsKey("deviceId")) {
                String deviceId = (String) getArguments().get("deviceId");
            }
            if (getArguments().containsKey("deviceName")) {
                String deviceName = (String) getArguments().get("deviceName");
            }
        }

        // getDialog() is null when the fragment is added as an embedded view rather than shown as
        // a dialog, and that alone picks between the two branches below.
        Dialog dialog = getDialog();
        if (dialog != null) {
            // requestWindowFeature() only works before the dialog's content view is set, which
            // DialogFragment does after onCreateView() returns.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.drawable.rounded_dialog);
        } else { /* Expand Sidebar */
            // The activity must hold a DrawerLayout with id drawer_layout, since the lookup result
            // is used without a null check; the lock keeps the left drawer open while the help is
            // embedded.
            DrawerLayout mDrawerLayout = (DrawerLayout)getActivity().findViewById(R.id.drawer_layout);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, Gravity.LEFT);
        }
        /* **************************************************************************************
         * Listeners
         * *************************************************************************************/
        View.OnClickListener cancelListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            dismiss();
            }
        };
        /* **************************************************************************************
         * WebView
         * *************************************************************************************/
        webView = (WebView) rootView.findViewById(R.id.webView_device_help);
        // Only onPageFinished() below makes it visible again, so the wheel shows in its place
        // while the page loads.
        webView.setVisibility(View.GONE);
        // setLayerType() exists from API 11, hence the version check; below that the WebView keeps
        // its default layer.
        if (Build.VERSION.SDK_INT >= 11)
            webView.setLayerType (View.LAYER_TYPE_SOFTWARE, null);
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView's own long-press
                // handling, such as text selection, does not start.
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url){
                // The blank page that onPause() loads also finishes here, which hides the wheel
                // and shows the WebView again.
                hideLoading(rootView);
                webView.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
            }
        });

        webView.setBackgroundColor(Color.TRANSPARENT);
        // The cast requires the root of fragment_device_help to be a LinearLayout; the wheel is
        // appended to it and stays until the first page finishes.
        showLoading((LinearLayout) rootView);

        /* **************************************************************************************
         * Assign Listeners
         * *************************************************************************************/
        Button cancelBtn = (Button)rootView.findViewById(R.id.button_connect_account_cancel);
        cancelBtn.setOnClickListener(cancelListener);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("section_number")) {
            sectionNumber = getArguments().getInt("section_number");
        }
        int style = 1; // STYLE_NO_TITLE
        setStyle(style, R.style.CustomDialogNotFloating);

        // A screen view is sent on every onCreate(), so a re-created fragment reports the screen
        // again.
        Tracker t = App.getTracker(App.TrackerType.APP_TRACKER);
        t.setScreenName("dashboard_help");    // Set screen name.
        t.send(new HitBuilders.ScreenViewBuilder().build());     // Send a screen view.
    }

    public void showLoading(LinearLayout layout) {
        ProgressBar progressBar;

        // Reusing the wheel found by id keeps repeated calls from stacking several progress bars
        // in the same layout.
        if (layout.findViewById(R.id.progressBar_loading_wheel) != null) {
            progressBar = (ProgressBar) layout.findViewById(R.id.progressBar_loading_wheel);
        } else {
            progressBar = new ProgressBar(getActivity());

            progressBar.setId(R.id.progressBar_loading_wheel);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Weight 1 with centered gravity lets the wheel take the layout's free space and sit
            // in its middle.
            params.gravity = Gravity.CENTER;
            params.weight = 1.0f;
            progressBar.setLayoutParams(params);

            layout.addView(progressBar);
        }
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideLoading(View view) {

        // Does nothing when showLoading() never ran on this view.
        if (view.findViewById(R.id.progressBar_loading_wheel) != null) {
            ((ProgressBar) view.findViewById(R.id.progressBar_loading_wheel)).setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            final Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // A dim amount of 0.9 darkens the content behind the dialog almost fully;
            // FLAG_DIM_BEHIND is what makes the amount take effect.
            lp.dimAmount = 0.9f;
            lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(lp);
        }
        // The page loads here rather than when the view is built, so each run of onStart() loads url
        // again; url stays null when the "url" argument is absent.
        webView.loadUrl(url);
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onPause() {

        // Swaps in an empty page before super.onPause() so the help page stops loading and running from
        // here on.
        webView.loadUrl("about:blank");
        super.onPause();
    }
}
