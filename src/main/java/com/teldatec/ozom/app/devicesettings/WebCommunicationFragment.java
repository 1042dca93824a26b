/*
 * Shows a device's web control page full-screen in a dialog and feeds gateway messages into that
 * page. onCreateView() reads "deviceId" and "task", looks the Device up in the current gateway,
 * colours and titles the header and starts a loading wheel. onResume() registers one
 * BroadcastReceiver for six local actions, builds the task URL, exposes a WebAppInterface to the
 * page as "gost" and loads it. onPause() closes the dialog, unregisters the receiver and passes
 * the flag saved in onResume() back to the session. The receiver keeps the header name current,
 * closes the dialog on logout or when this device is deleted, and passes "onWsMessageReceived"
 * payloads to the page's processReply() after escapeJsString() has escaped them for a quoted
 * script literal.
 */
package com.teldatec.ozom.app.devicesettings;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.helpers.PhoneCheck;
import com.teldatec.ozom.helpers.WebAppInterface;
import com.teldatec.ozom.model.Device;
import com.teldatec.ozom.model.DeviceProperty;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.websocket.WebSocketOperationManager;

public class WebCommunicationFragment extends DialogFragment {

    private final static String TAG = WebCommunicationFragment.class.getSimpleName();

    /* **********************************************************************************************
     * Members
     * *********************************************************************************************/
    private WebView webView;
    /**
     * Holds the WebSocket client's broadcast flag as read in onResume() and is handed to
     * Account.getSession().setActive() in onPause(); it stays false if no onResume() has built a
     * URL yet.
     */
    private boolean broadcastWasEnabled;
    private View rootView;
    /**
     * Null until onCreateView() reads the "deviceId" argument; the receiver compares incoming
     * device ids against it.
     */
    private String deviceId;
    /**
     * Starts empty so the screen name and the URL builder get "" rather than null when the "task"
     * argument is absent.
     */
    private String task = "";
    /**
     * Resolved from the current gateway in onCreateView() and replaced by the receiver on updates;
     * while it is null onResume() builds no URL.
     */
    private Device device;
    private LinearLayout headerLayout;
    /**
     * Container for the animated wheel that showLoadingWheel() adds and hideLoadingWheel() stops.
     */
    private LinearLayout wheelLayout;

    /* **********************************************************************************************
     * Constructor
     * *********************************************************************************************/
    public WebCommunicationFragment() {}

    /* **********************************************************************************************
     * BroadCast Receiver
     * *********************************************************************************************/
    final InputMethodManager inputMethodManager = (InputMethodManager) App.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

    /**
     * One receiver serves every action; each branch matches a filter added in onResume(). The
     * gateway-checked actions always ignore broadcasts whose "gatewayId" is missing or empty.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            // Only the onWsMessageReceived branch uses message; a null value reaches
            // escapeJsString(), which turns it into the text null.
            String message = intent.getStringExtra("message");
            // Defaults to empty so a broadcast without "gatewayId" fails the gateway checks below
            // instead of throwing.
            String gatewayId = "";
            if (intent.hasExtra("gatewayId"))
                gatewayId = intent.getStringExtra("gatewayId");

            // Actions are matched in turn down the nested else chain, and an action with no branch
            // falls through to the final warning.
            if (intent.getAction().equals("onDeviceReceived")) {

                String deviceId = "";
                if (intent.hasExtra("deviceId"))
                    deviceId = intent.getStringExtra("deviceId");

                Log.d(TAG, "BroadcastReceiver - deviceId: " + deviceId);

                /* ******************************************************************************
                 * Ignore device that belongs to another gateway
                 * ****************************************************************************/
                if (gatewayId.isEmpty() || !gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                    Log.i(TAG, "BroadcastReceiver - onDeviceReceived - does not belong to current gateway");
                    return;
                }

                if (deviceId != null && !deviceId.isEmpty()) {
                    Device currentDevice = Account.getApiClient().getCurrentGateway().findDevice(deviceId);

                    if (currentDevice != null) {
                        // Only a broadcast for the device this dialog shows replaces the device;
                        // other devices of the same gateway are left alone.
                        if (!WebCommunicationFragment.this.deviceId.isEmpty() && deviceId.equals(WebCommunicationFragment.this.deviceId)) {
                            /* **********************************************************************
                             * Update Device
                             * *********************************************************************/
                            device = currentDevice;

                            TextView deviceNameLabel = (TextView) headerLayout.findViewById(R.id.web_communication_fragment_lbl_name);
                            // The label is rewritten only when the name actually changed, so
                            // repeated updates with the same name cause no relayout.
                            if (!deviceNameLabel.getText().toString().equals(currentDevice.getName()))
                                deviceNameLabel.setText(currentDevice.getName());
                        }
                    } else {
                        Log.w(TAG, "BroadcastReceiver - onDeviceReceived - currentDevice is null => device not found");
                    }
                } else {
                    Log.w(TAG, "BroadcastReceiver - onDeviceReceived - deviceId missing in broadcast");
                }
            } else { if (intent.getAction().equals("onDeviceListUpdated")) {

                Log.w(TAG, "BroadcastReceiver - onDeviceListUpdated - TODO");

            } else { if (intent.getAction().equals("onLogout")) {

                /* **********************************************************************************
                 * "Close" Dialog
                 * *********************************************************************************/
                getActivity().getSupportFragmentManager().beginTransaction().remove(WebCommunicationFragment.this).commit();
            } else { if (intent.getAction().equals("onBackPressed")) {

                // Back press needs no handling here
            } else { if (intent.getAction().equals("onDeviceDeleted")) {

                /* **********************************************************************************
                 * Ignore device that belongs to another gateway
                 * *********************************************************************************/
                if (gatewayId.isEmpty() || !gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                    Log.i(TAG, "BroadcastReceiver - onDeviceDeleted - does not belong to current gateway");
                    return;
                }

                String deviceId = "";
                if (intent.hasExtra("deviceId"))
                    deviceId = intent.getStringExtra("deviceId");

                // Dismisses only when the deleted id equals this dialog's device; any other id,
                // including the empty default, just logs.
                if (!WebCommunicationFragment.this.deviceId.isEmpty() && deviceId.equals(WebCommunicationFragment.this.deviceId)) {

                    /* *******************************************************************************
                     * "Close" Dialog
                     * ******************************************************************************/
                    WebCommunicationFragment.this.dismiss();
                } else {
                    Log.w(TAG, "BroadcastReceiver - onDeviceDeleted - deviceId missing in broadcast");
                }
            } else { if (intent.getAction().equals("onDeleteDeviceError")) {

                /* **********************************************************************************
                 * Ignore device that belongs to another gateway
                 * *********************************************************************************/
                if (gatewayId.isEmpty()
                        || Account.getApiClient().getCurrentGateway() == null || Account.getApiClient().getCurrentGateway().getGatewayId() == null
                        || !gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId()))
                {
                    // Unlike the other gateway checks, this one also tolerates a missing current
                    // gateway or gateway id, and a matching gateway is only logged.
                    return;
                }
                Log.i(TAG, "BroadcastReceiver - onDeleteDeviceError - currentGateway concerned - TODO");
            } else { if (intent.getAction().equals("onWsMessageReceived")) {

                // evaluateJavascript() exists from API 19, and older versions run the same call as
                // a javascript: URL through loadUrl(). For example, a message {"a":'b'} becomes
                // processReply('{\"a\":\'b\'}'). The page's return value is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(String.format("javascript:processReply('%s');", escapeJsString(message)), new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String value) {

                        }
                    });
                } else {
                    final String m = "javascript:processReply('" + escapeJsString(message) + "');";
                    // post() queues the load on the WebView's thread instead of running it inside
                    // onReceive().
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(m);
                        }
                    });
                }
            } else {
                Log.w(TAG, "BroadcastReceiver - NOT IMPLEMENTED ! " + intent.getAction());
            }}}}}}}
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        // Absent arguments leave deviceId null and task empty; both cases are only logged.
        if (getArguments() != null) {
            if (getArguments().containsKey("deviceId"))
                deviceId = (String) getArguments().get("deviceId");
            else
                Log.w(TAG, "onCreateView - deviceId is missing");

            if (getArguments().containsKey("task"))
                task = (String) getArguments().get("task");
            else
                Log.w(TAG, "onCreateView - task is missing");
        }

        Tracker t = App.getTracker(App.TrackerType.APP_TRACKER);
        // For example, task "Config" gives the screen name "details_web_config", and an absent
        // task gives "details_web_".
        t.setScreenName("details_web_" + task.toLowerCase());    // Set screen name.
        t.send(new HitBuilders.ScreenViewBuilder().build());     // Send a screen view.

        /* **********************************************************************************
         * Resolve device object from api client
         * *********************************************************************************/
        if (deviceId != null && !deviceId.isEmpty()
                && Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null)
        {
            // findDevice() looks the id up in the gateway the API client currently has selected.
            // Any failure here leaves device null, which later skips the header styling and the
            // URL build.
            Device d = Account.getApiClient().getCurrentGateway().findDevice(deviceId);
            if (d != null) {
                this.device = d;
            } else {
                Log.wtf(TAG, "onCreateView - device is null");
            }
        } else {
            Log.wtf(TAG, "onCreateView - device determination failed");
        }

        /* **************************************************************************************
         * Root View
         * *************************************************************************************/
        rootView = inflater.inflate(R.layout.fragment_web_communication, container, false);
        this.headerLayout = (LinearLayout) rootView.findViewById(R.id.web_communication_fragment_header);
        this.wheelLayout = (LinearLayout) rootView.findViewById(R.id.web_communication_fragment_wheel_container);

        // The wheel goes up before the WebView is set up and stays until onPageFinished() or
        // close() hides it.
        showLoadingWheel();

        /* **************************************************************************************
         * Customize Dialog
         * *************************************************************************************/
        Dialog dialog = getDialog();
        // getDialog() is used unchecked, so this fragment must be shown as a dialog;
        // requestWindowFeature() works only before DialogFragment sets the dialog's content view
        // after onCreateView().
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside do not dismiss, so the back button, the back key and onPause() are the
        // ways out, all through close().
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawableResource(R.drawable.rounded_dialog);

        /* **************************************************************************************
         * Instance Listeners
         * *************************************************************************************/

        View.OnClickListener backListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                close();
            }
        };

        /* **************************************************************************************
         * Assign Listeners
         * *************************************************************************************/
        ImageButton backBtn = (ImageButton)rootView.findViewById(R.id.web_communication_fragment_back_button);
        backBtn.setOnClickListener(backListener);

        if (device != null) {
            /* **********************************************************************************
             * Set color depending on device property
             * *********************************************************************************/
            DeviceProperty property = device.getDeviceProperty();
            // The whole root takes the colour resource chosen by the device's property.
            rootView.setBackgroundColor(App.appContext.getResources().getColor(property.getColorResource()));

            /* **********************************************************************************
             * Set device name
             * *********************************************************************************/
            TextView deviceName = (TextView) headerLayout.findViewById(R.id.web_communication_fragment_lbl_name);
            deviceName.setText(device.getName());
        } else {
            Log.d(TAG, "onCreateView - device is null");
        }

        /* **************************************************************************************
         * WebView
         * *************************************************************************************/
        webView = (WebView) rootView.findViewById(R.id.web_communication_webView);
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes long presses so the WebView's own long-press handling,
                // such as text selection, does not start.
                return true;
            }
        });

        return rootView;
    }

    /* **********************************************************************************************
     * Lifecylce
     * *********************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* **************************************************************************************
         * Style
         * *************************************************************************************/
        if (PhoneCheck.isPhone()) {
            // Only phones get the non-floating theme; on other devices the dialog keeps
            // DialogFragment's default style and theme.
            int style = 1; // STYLE_NO_TITLE
            setStyle(style, R.style.CustomDialogNotFloating);
        }
    }

    /**
     * Stops the wheel before dismiss(); used by the back button, the back key and onPause().
     */
    public void close() {
        hideLoadingWheel();
        dismiss();
    }

    private static String escapeJsString(String value) {
        // A null value becomes the four characters null, so callers never get a
        // NullPointerException from here.
        String s = String.valueOf(value);
        // The extra 16 chars leave room for a few escapes; the builder grows if more are needed.
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (ch < 0x20 || ch == '\u2028' || ch == '\u2029'
                            || ch == '<' || ch == '>' || ch == '%' || ch == '&') {
                        sb.append(String.format("\\u%04x", (int) ch));
                    } else {
                        sb.append(ch);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Called once, from onCreateView(); each call appends another ImageView with the same id, and
     * hideLoadingWheel() finds only one by that id.
     */
    public void showLoadingWheel() {
        /* **************************************************************************************
         * Loading wheel
         * *************************************************************************************/
        ImageView logoRotation = new ImageView(getActivity());
        logoRotation.setId(R.id.imageView_logo_rotation_loading);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        logoRotation.setLayoutParams(params);
        logoRotation.setBackgroundResource(R.drawable.loading_animation);
        wheelLayout.addView(logoRotation);

        // The cast requires loading_animation to be an animation-list drawable; start() runs
        // through its frames.
        AnimationDrawable rotationAnimation = (AnimationDrawable) logoRotation.getBackground();
        rotationAnimation.start();

        wheelLayout.setVisibility(View.VISIBLE);
    }
    public void hideLoadingWheel() {
        // Tolerates a missing wheel, so close() can run at any point, including from onPause().
        ImageView logoRotation = (ImageView) wheelLayout.findViewById(R.id.imageView_logo_rotation_loading);
        if (logoRotation != null) {
            AnimationDrawable rotationAnimation = (AnimationDrawable) logoRotation.getBackground();
            if (rotationAnimation != null)
                rotationAnimation.stop();
        }

        // The container is hidden even when no wheel was found.
        wheelLayout.setVisibility(View.GONE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getTheme() passes on the theme chosen by setStyle() in onCreate(). The override sends
        // the back key to close() instead of the default cancel.
        return new Dialog(getActivity(), getTheme()) {

            @Override
            public void onBackPressed() {
                WebCommunicationFragment.this.close();
            }
        };
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // Registration happens on every resume and onPause() unregisters the receiver from all six
        // actions at once, so broadcasts reach it only while the fragment is resumed.
        super.onResume();

        /* **************************************************************************************
         * BroadCast Listeners
         * *************************************************************************************/
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("onDeviceReceived"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("onLogout"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("onBackPressed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("onDeviceDeleted"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("onDeleteDeviceError"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("onWsMessageReceived"));

        Log.i(TAG, "onResume");
        // A null device gives an empty URL, so nothing is loaded and the wheel from onCreateView()
        // stays up; otherwise App.buildTaskUrl() combines the task, deviceId and the control
        // endpoint's app id and endpoint.
        String url = device == null ? "" : App.buildTaskUrl(task, deviceId, device.getControlEndpoint().getAppId(), device.getControlEndpoint().endpoint);
        if (!url.isEmpty()) {
            WebAppInterface wai = new WebAppInterface(webView, deviceId);
            // JavaScript must be on for the page to run processReply() and to call the gost
            // interface.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            // Wide viewport with overview mode lays the page out at its own width and zooms out so
            // it fits the screen.
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);

            // Replaced on every onResume() call; a finished page hides the wheel and reveals the WebView.
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url){
                    hideLoadingWheel();
                    webView.setVisibility(View.VISIBLE);
                    super.onPageFinished(view, url);
                }
            });
            /* **************************************************************************************
             * Enable WebView debugging for debuggable builds
             * *************************************************************************************/
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // FLAG_DEBUGGABLE is set only for debuggable builds, so remote inspection of
                // WebView content is turned on just there; the setting is static and covers every
                // WebView in the process.
                if (0 != (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            }
            // Added before loadUrl() because an added interface takes effect on the next page
            // load; the page then reaches WebAppInterface methods through the global object gost.
            webView.addJavascriptInterface(wai, "gost");
            webView.loadUrl(url);
            // The page's replies come as "onWsMessageReceived" while it is open; onPause restores
            // what the page below had.
            broadcastWasEnabled = WebSocketOperationManager.client.getBroadcastEnabled();
            Account.getSession().setActive(true);
            webView.setBackgroundColor(Color.TRANSPARENT);
            // The page is drawn in a software layer; this is set on each resume that loads a URL.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    public void onPause() {

        // Every way out goes through close(), including this one; the receiver is handed back only
        // after super.onPause() has run.
        close();

        super.onPause();
        // One call removes the receiver from every action registered in onResume().
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        // Passes back the flag read in onResume(), or false if no URL has been built yet.
        Account.getSession().setActive(broadcastWasEnabled);
    }
}
