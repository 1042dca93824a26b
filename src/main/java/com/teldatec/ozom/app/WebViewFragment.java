/*
 * Shows the current gateway's web page inside a dialog-style fragment and links it to the rest of
 * the app. onResume registers one local broadcast receiver for four actions and then loads the
 * page. onPause stops the loading wheel, unregisters the receiver and marks the gateway connection
 * inactive, while loadWebPage marks it active. onWsMessageReceived broadcasts whose rapp matches
 * the gateway's vendor are passed into the page as a processReply script call. "tel:" links from
 * the page become phone calls after a CALL_PHONE check, with the URL kept in pendingCallUrl until
 * the permission result arrives.
 */
package com.teldatec.ozom.app;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.teldatec.ozom.helpers.PhoneCheck;
import com.teldatec.ozom.helpers.WebAppInterface;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Constants;

/**
 * getDialog() is null when the fragment is embedded rather than shown as a dialog, so onCreateView
 * only styles a window on the dialog path.
 */
public class WebViewFragment extends DialogFragment {
    private static final String TAG = WebViewFragment.class.getSimpleName();

    private WebView webView;
    /**
     * The animated wheel takes precedence over the progress wheel. showLoadingWheel and
     * stopLoadingWheel test the flags in the same order, so the kind that was added is the kind
     * that gets stopped.
     */
    private boolean useAnimatedWheel = false;
    private boolean useProgressWheel = true;
    private LinearLayout wheelContainer;
    private View rootView;
    /**
     * Holds the last tel: URL the page asked for, so onRequestPermissionsResult can place the call
     * once CALL_PHONE is granted. It starts empty, and callFromWeb rejects an empty URL with a
     * warning.
     */
    private String pendingCallUrl = "";

    /**
     * A single receiver instance serves every registered action and dispatches on
     * intent.getAction(), so one unregisterReceiver call in onPause removes it from all filters.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            // Defaults to empty so the gateway-id checks below fail when the extra is absent.
            String gatewayId = "";

            if (intent.hasExtra("gatewayId")) {
                gatewayId = intent.getStringExtra("gatewayId");
            }

            if (intent.getAction().equals("onPairing")) {
                if (gatewayId != null && !gatewayId.isEmpty() && Account.getApiClient().getCurrentGateway() != null && gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                }
            } else if (intent.getAction().equals("onGatewayStatusChanged")) {
                if (gatewayId != null && !gatewayId.isEmpty() && Account.getApiClient().getCurrentGateway() != null && gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                    if (!intent.getExtras().containsKey("status") || intent.getExtras().get("status") == null || !intent.getExtras().get("status").equals(Constants.pairingStatus)) {

                    }

                    if (intent.getExtras().containsKey("status") && intent.getExtras().get("status") != null && !intent.getExtras().get("status").equals(Constants.pairingStatus)) {

                    }
                }
            } else {
                if (intent.getAction().equals("onLogout")) {

                } else if (intent.getAction().equals("onBackPressed")) {
                    Log.d(TAG, "BroadcastReceiver - onBackPressed" + " - WebViewFragment.this.isVisible(): " + WebViewFragment.this.isVisible() + ", WebViewFragment.this.getUserVisibleHint() " + WebViewFragment.this.getUserVisibleHint());

                    // If the drawer panel is open, back only closes it. Otherwise, on phones, the
                    // active fragment's web history steps back one page if it has one. On tablets
                    // with the panel closed, nothing happens.
                    if (!((MainActivity) getActivity()).isPanelOpen(((MainActivity) getActivity()).drawerPanel)) {
                        if (!App.isTablet()) {
                            if (((MainActivity) getActivity()).getActiveFragment().canGoBack()) {
                                ((MainActivity) getActivity()).getActiveFragment().goBack();
                            }
                        }
                    } else {
                        ((MainActivity) getActivity()).closePanel();
                    }
                } else if (intent.getAction().equals("onWsMessageReceived")) {
                    // Only messages carrying a rapp extra are forwarded to the page.
                    if (intent.hasExtra("rapp")) {
                        String rapp = intent.getStringExtra("rapp");

                        String rappLocal;
                        // The expected rapp is the current gateway's vendor, falling back to
                        // Constants.migpsTag when there is no client, gateway or vendor. This is
                        // the same fallback loadWebPage uses when building the URL.
                        if (Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getVendor() != null)
                            rappLocal = Account.getApiClient().getCurrentGateway().getVendor();
                        else
                            rappLocal = Constants.migpsTag;

                        // The comparison ignores case, so a rapp of "ABC" matches a vendor of
                        // "abc".
                        if (rapp != null && rapp.equalsIgnoreCase(rappLocal)) {
                            // evaluateJavascript exists from API 19. Older versions run the script
                            // as a javascript: URL through loadUrl, posted to the WebView's
                            // message queue. The evaluation result is ignored.
                            if (Build.VERSION.SDK_INT >= 19) {
                                // The message is escaped so that quotes, backslashes and line
                                // breaks in it cannot end the single-quoted literal early. For
                                // example, it's becomes it\'s inside processReply('...').
                                WebViewFragment.this.webView.evaluateJavascript(String.format("javascript:processReply('%s');", escapeJsString(message)), new ValueCallback() {
                                    @Override
                                    public void onReceiveValue(Object s) {
                                    }
                                });

                                Log.i(TAG, "BroadcastReceiver - onWsMessageReceived - js called - evaluateJavascript used");
                            } else {
                                WebViewFragment.this.webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        WebViewFragment.this.webView.loadUrl(String.format("javascript:processReply('%s');", escapeJsString(message)));
                                    }
                                });

                                Log.i(TAG, "BroadcastReceiver - onWsMessageReceived - js called - loadUrl used");
                            }

                            Log.i(TAG, "BroadcastReceiver - onWsMessageReceived - js called: " + String.format("javascript:processReply('%s');", escapeJsString(message)));
                        }
                    }
                } else {
                    // Actions without a branch here are only logged.
                    Log.w(TAG, "BroadcastReceiver - NOT IMPLEMENTED ! " + intent.getAction());
                }
            }
        }
    };

    //region Constructor Methods

    public static WebViewFragment newInstance(int sectionNumber) {
        // The section number goes into the arguments bundle, which the system restores when it
        // re-creates the fragment, unlike constructor parameters.
        WebViewFragment fragment = new WebViewFragment();

        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    //endregion Constructor Methods

    //region Override Methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When hosted by MainActivity, the content panel is opened so the fragment is visible. The
        // instanceof check makes other hosts skip this.
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            if (!((MainActivity) getActivity()).isPanelOpen(((MainActivity) getActivity()).contentPanel)) {
                ((MainActivity) getActivity()).openPanel(((MainActivity) getActivity()).contentPanel);
            }
        }

        rootView = inflater.inflate(R.layout.fragment_web_view_main, container, false);

        wheelContainer = (LinearLayout) rootView.findViewById(R.id.web_fragment_wheel_container);

        // The wheel is added before any page loads. It is hidden again by onPageFinished or
        // handleBackPressed. Each call adds a new view to the container.
        this.showLoadingWheel();

        Dialog dialog = getDialog();

        if (dialog != null) {
            // The title feature must be requested before the dialog's content view is set, which
            // DialogFragment does after onCreateView returns.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);

            Window window = dialog.getWindow();

            if (window != null) {
                // Keeps the keyboard hidden at first and pans the window instead of resizing it,
                // then makes the dialog fill the screen.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawableResource(R.drawable.rounded_dialog);
            } else {
                // Without a dialog window, the same soft-input mode is applied to the activity's
                // window instead.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }

        webView = (WebView) rootView.findViewById(R.id.web_fragment_webView);

        // Returning true consumes every long click, so the WebView never starts its own long-press
        // handling such as text selection.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 matches the requests made in checkCallPermission. The call is placed only
        // when exactly one result comes back and it is a grant; on denial the pending URL is never
        // used.
        if (requestCode == 0) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                WebViewFragment.this.callFromWeb(pendingCallUrl);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On phones the dialog uses a non-floating, untitled style, while tablets keep the default
        // dialog theme. setStyle has effect only before the dialog is created, which is why it
        // runs here.
        if (PhoneCheck.isPhone()) {
            this.setStyle(STYLE_NO_TITLE, R.style.CustomDialogNotFloating);
        }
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
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The four receiver registrations here are undone in onPause(), which unregisters the same
        // receiver.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("onLogout"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("onBackPressed"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("onWsMessageReceived"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("onGatewayStatusChanged"));

        // The page is reloaded on every resume, including when returning from the dialer after a
        // call.
        this.loadWebPage();
    }

    @Override
    public void onPause() {
        // Stopping the wheel first keeps it from staying visible while the fragment is paused.
        this.handleBackPressed();

        super.onPause();

        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);

        // Undoes the setActive(true) made at the end of loadWebPage.
        if (Account.getApiClient().getCurrentGateway() != null) {
            Account.getApiClient().getCurrentGateway().getConnection().setActive(false);
        }
    }

    //endregion

    //region Public Methods

    public void handleBackPressed() {
        this.stopLoadingWheel();
    }

    public boolean canGoBack() {
        // Delegates to the WebView's own history. The webView field is only set once onCreateView
        // has run.
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public void showLoadingWheel() {
        if (useAnimatedWheel) {
            ImageView imageView = new ImageView(getActivity());

            // The fixed id lets stopLoadingWheel find this view again in the container.
            imageView.setId(R.id.imageView_logo_rotation_loading);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.gravity = Gravity.CENTER;

            imageView.setLayoutParams(layoutParams);

            imageView.setBackgroundResource(R.drawable.loading_animation);

            if (wheelContainer != null) {
                wheelContainer.addView(imageView);

                // The cast works only while loading_animation is a frame-animation drawable.
                AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();

                if (frameAnimation != null) {
                    frameAnimation.start();
                } else {
                    Log.wtf(TAG, "showLoadingWheel - frameAnimation is null");
                }

                wheelContainer.setVisibility(View.VISIBLE);
            } else {
                Log.wtf(TAG, "showLoadingWheel - this.linearLayoutWebFragmentWheelContainer is null");
            }
        } else if (useProgressWheel) {
            ProgressBar progressBarLoadingWheel = new ProgressBar(getActivity());

            // As with the animated wheel, the fixed id is what stopLoadingWheel looks up.
            progressBarLoadingWheel.setId(R.id.progressBar_loading_wheel);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.gravity = Gravity.CENTER;

            progressBarLoadingWheel.setLayoutParams(layoutParams);

            if (wheelContainer != null) {
                wheelContainer.addView(progressBarLoadingWheel);

                progressBarLoadingWheel.setVisibility(View.VISIBLE);
                wheelContainer.setVisibility(View.VISIBLE);
            } else {
                Log.wtf(TAG, "showLoadingWheel - this.linearLayoutWebFragmentWheelContainer is null");
            }
        } else {
            Log.w(TAG, "showLoadingWheel - both animation types disabled, none shown");
        }
    }

    public void stopLoadingWheel() {
        if (useAnimatedWheel && wheelContainer != null) {
            ImageView imageView = (ImageView) wheelContainer.findViewById(R.id.imageView_logo_rotation_loading);

            if (imageView != null) {
                AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();

                if (frameAnimation != null) {
                    frameAnimation.stop();
                } else {
                    Log.wtf(TAG, "stopLoadingWheel - frameAnimation is null");
                }
            } else {
                Log.wtf(TAG, "stopLoadingWheel - imageView is null");
            }

            wheelContainer.setVisibility(View.GONE);
        } else if (useProgressWheel && wheelContainer != null) {
            final ProgressBar progressBarLoadingWheel = (ProgressBar) wheelContainer.findViewById(R.id.progressBar_loading_wheel);

            if (progressBarLoadingWheel != null) {
                // Views may only be changed on the main thread. A call from another thread only
                // logs, and the wheel stays visible.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    Log.w(TAG, "stopLoadingWheel - attempting progressBarLoadingWheel.setVisibility(View.GONE) - on UI thread");

                    progressBarLoadingWheel.setVisibility(View.GONE);
                    wheelContainer.setVisibility(View.GONE);
                } else {
                    Log.w(TAG, "stopLoadingWheel - progressBarLoadingWheel.setVisibility(View.GONE) not attempted - not on UI thread");
                }
            }
        } else {
            Log.w(TAG, "stopLoadingWheel - both animation types disabled or this.linearLayoutWebFragmentWheelContainer == null, none stopped");
        }
    }

    public void loadWebPage() {
        String url = "";

        // url stays empty when there is no gateway or gateway id, and the check below then skips
        // loading.
        if (Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getGatewayId() != null) {

            String rappStr;
            if (Account.getApiClient().getCurrentGateway().getVendor() != null) {
                rappStr = Account.getApiClient().getCurrentGateway().getVendor();
                // The vendor is used as the rapp, or Constants.migpsTag without one, so
                // onWsMessageReceived replies are matched against the same value.
                url = App.buildRompUrl(rappStr, Account.getApiClient().getCurrentGateway().getGatewayId(), Account.getApiClient().getCurrentGateway().getBranch());
            } else {
                url = App.buildRompUrl(Constants.migpsTag, Account.getApiClient().getCurrentGateway().getGatewayId(), Account.getApiClient().getCurrentGateway().getBranch());
            }
        }

        if (url != null && !url.isEmpty()) {
            // The bridge object is built from the WebView, an empty string and the same
            // vendor-or-tag value that the URL uses.
            WebAppInterface wai = new WebAppInterface(webView, "",
                    Account.getApiClient().getCurrentGateway().getVendor() == null ? Constants.migpsTag : Account.getApiClient().getCurrentGateway().getVendor());

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean returnValue = false;

                    // Returning true tells the WebView the app handled the URL, so tel: links are
                    // never loaded as pages. Other URLs get the default handling.
                    if (url != null && url.startsWith("tel:")) {
                        pendingCallUrl = url;

                        // If the permission is still missing, a request has just been issued, and
                        // the call happens later in onRequestPermissionsResult using
                        // pendingCallUrl.
                        if (checkCallPermission()) {
                            callFromWeb(url);
                        } else {
                            Log.w(TAG, "getView - buttonCallContact onClick - not granted yet - callback");
                        }

                        returnValue = true;
                    } else {
                        returnValue = super.shouldOverrideUrlLoading(view, url);
                    }

                    return returnValue;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // onPageFinished can fire more than once, for example on redirects. Hiding the
                    // wheel and showing the WebView again each time is harmless.
                    stopLoadingWheel();

                    webView.setVisibility(View.VISIBLE);

                    super.onPageFinished(view, url);
                }
            });

            if (Build.VERSION.SDK_INT >= 19) {
                // Remote debugging of web contents is switched on only in debuggable builds. The
                // setting is process-wide and affects every WebView in the app.
                if ((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    webView.setWebContentsDebuggingEnabled(true);
                }
            }

            // The interface is registered before loadUrl because added interfaces become visible
            // to page scripts only from the next page load.
            webView.addJavascriptInterface(wai, "gost");

            webView.loadUrl(url);

            // A fully transparent background lets the dialog's rounded background show through
            // behind the page.
            webView.setBackgroundColor(0x00000000);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            Account.getApiClient().getCurrentGateway().getConnection().setActive(true);
        } else {
            Log.e(TAG, "url is null or empty");
        }
    }

    public boolean checkCallPermission() {
        boolean returnValue = false;

        // Below API 23, permissions are granted at install time, so the check simply succeeds.
        // Both branches below issue the same request with code 0.
        if (Build.VERSION.SDK_INT >= 23) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(App.appContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                if (this.shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                    this.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 0);
                } else {
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 0);
                }

                // false tells the caller to wait for onRequestPermissionsResult instead of calling
                // now.
                returnValue = false;
            } else {
                returnValue = true;
            }
        } else {
            returnValue = true;
        }

        return returnValue;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getTheme() picks up the style set in onCreate. Overriding onBackPressed means the system
        // back key does not dismiss the dialog and only stops the loading wheel.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {

            @Override
            public void onBackPressed() {
                Log.d(TAG, "onCreateDialog - onBackPressed");

                WebViewFragment.this.handleBackPressed();
            }
        };

        return dialog;
    }

    //endregion Public Methods

    //region Private Methods

    private void callFromWeb(String url) {
        if (url != null && !url.isEmpty()) {
            // Devices without telephony get an error popup instead of a call intent.
            if (App.hasTelephony()) {
                // supported

                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));

                // resolveActivity returns null when no app can handle ACTION_CALL, and checking it
                // avoids an ActivityNotFoundException from startActivity.
                if (App.appContext.getPackageManager() != null && intent.resolveActivity(App.appContext.getPackageManager()) != null) {
                    startActivity(intent);
                }
            } else {
                // not supported

                App.showErrorPopup(getResources().getString(R.string.error_message_call_not_possible_title), getResources().getString(R.string.error_message_call_not_possible_message), rootView);
            }
        } else {
            Log.w(TAG, "callFromWeb - url is null or empty");
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        // A null value passes through unchanged.
        if (value == null) {
            return null;
        }

        // Backslashes are doubled first so that the backslashes added by the later replacements
        // are not doubled again. For example, a'b\c becomes a\'b\\c. U+2028 and U+2029 count as
        // line terminators in older JavaScript string literals, so they are escaped like \n and
        // \r.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    //endregion
}
