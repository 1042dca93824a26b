/*
 * Shows a device pairing page in a WebView inside a dialog and keeps the dialog, the page and
 * app-wide events in step. onResume() registers one local broadcast receiver, builds the device
 * URL from the current gateway and user, and loads it. onPause() dismisses the dialog, unregisters
 * the receiver and clears the session flag. Broadcasts feed the page: websocket messages are
 * escaped and passed to the page's processReply(), pairing and gateway-status events switch the
 * header logo between an animation and a still frame, and canClose answers decide whether to
 * dismiss. Closing follows a fixed order: the back button starts a 500 ms timer and asks the
 * page's canClose(); "yes" dismisses at once, "no" cancels the timer, and with no answer the timer
 * dismisses the dialog.
 */
package com.teldatec.ozom.app.pairing;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Constants;
import com.teldatec.ozom.helpers.WebAppInterface;
import com.teldatec.ozom.helpers.PhoneCheck;

import org.json.simple.JSONValue;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the view references set in onCreateView() and the close-timer state shared by the back
 * button, the timer and handleCanClose(); each view reference stays null until onCreateView() has
 * run.
 */
public class DevicePairingWebFragment extends DialogFragment {

    /**
     * Identifies the device whose page is loaded: it goes into the URL and the WebAppInterface in
     * onResume(), and onCanCloseReceived broadcasts naming any other deviceId are only logged.
     */
    private String deviceId = "1";

    private View rootView;
    private WebView webView;

    private LinearLayout headerLayout;

    private LinearLayout wheelContainer;

    /**
     * Evaluated when the instance is constructed, so App.currentActivity must already be set at
     * that moment or construction throws.
     */
    private final InputMethodManager inputMethodManager =
            (InputMethodManager) App.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

    /**
     * Pick which loading indicator showLoadingWheel() and stopLoadingWheel() use, with the frame
     * animation checked first; as set here and never reassigned in this class, the progress bar
     * path is the one taken.
     */
    private boolean frameAnimationEnabled = false;
    private boolean progressBarEnabled = true;

    // timer and loading wheel

    private TimerTask closeTimerTask;

    /**
     * A new Timer, with its own thread, is made on each startCloseTimer() call; handleCanClose()
     * cancels it only while closeTimerRunning is true.
     */
    private Timer closeTimer;

    /**
     * Set by startCloseTimer() and cleared when the timer task fires on the UI thread; the back
     * button starts a new timer only while it is false, so repeated taps don't stack timers.
     */
    private boolean closeTimerRunning = false;

    /**
     * Header image that refreshHeaderBar() switches between an animated background and a single
     * still frame.
     */
    private ImageView pairingLogo;

    /**
     * Shared exit path for the back key, the close timer, a "yes" canClose answer and onPause():
     * it hides the loading indicator before dismissing.
     */
    public void stopLoadingAndDismiss () {

        stopLoadingWheel();

        dismiss();

    }

    /**
     * Handles the six actions registered in onResume(); LocalBroadcastManager delivers them on the
     * main thread, so the views and the WebView can be touched here directly.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {


            String message = intent.getStringExtra("message");
            // Starts empty so that a broadcast without gatewayId fails the gateway checks below;
            // getStringExtra can still return null, which those checks also cover.
            String gatewayId = "";
            if (intent.hasExtra("gatewayId")) {
                gatewayId = intent.getStringExtra("gatewayId");
            }

            if (intent.getAction().equals("onPairing")) {

                // Only events for the gateway currently selected in the API client start the logo
                // animation; an empty or absent gatewayId is ignored.
                if (gatewayId != null && !gatewayId.isEmpty() &&
                        Account.getApiClient().getCurrentGateway() != null && gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())
                        ) {
                    refreshHeaderBar(true);
                }
            } else
            if (intent.getAction().equals("onGatewayStatusChanged")) {

                // The outer test also lets a missing or null status through, but the inner test
                // then skips it. The logo is therefore reset to its still frame only when a
                // non-null status other than the pairing status arrives for the current gateway.
                if (gatewayId != null && !gatewayId.isEmpty() &&
                        Account.getApiClient().getCurrentGateway() != null && gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId()) &&
                        (!intent.getExtras().containsKey("status")
                                ||
                                intent.getExtras().get("status") == null
                                ||
                                !intent.getExtras().get("status").equals(Constants.pairingStatus)
                        )
                        ) {

                    if (intent.getExtras().containsKey("status")
                            &&
                            intent.getExtras().get("status") != null
                            &&
                            !intent.getExtras().get("status").equals(Constants.pairingStatus)
                            ) {

                        refreshHeaderBar(false);

                    }

                }

            } else
            if (intent.getAction().equals("onLogout")) {

                // Removes this fragment through the hosting activity's fragment manager when the
                // user logs out.
                getActivity().getSupportFragmentManager().beginTransaction().remove(DevicePairingWebFragment.this).commit();

            } else
            if (intent.getAction().equals("onBackPressed")) {

                // nothing to do

            } else if(intent.getAction().equals("onWsMessageReceived")) {

                // Passes the message to the page's processReply() as a single-quoted string
                // literal; escaping first keeps quotes, backslashes and line breaks in the message
                // from ending the literal. The JS engine reads the javascript: prefix as a
                // statement label, so the same string works for both calls below.
                final String replyScript = String.format("javascript:processReply('%s');", escapeJsString(message));

                int currentapiVersion = Build.VERSION.SDK_INT;
                // evaluateJavascript() exists from API 19 (KitKat) on; older versions run the
                // script by loading it as a javascript: URL, posted to the WebView's queue.
                if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {

                    // The result of processReply() is not used, so the callback is empty.
                    webView.evaluateJavascript(replyScript,
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {

                                }
                            });

                    Log.i("DevicePairingWebFragm", "BroadcastReceiver - onWsMessageReceived - js called - evaluateJavascript used");

                } else{

                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(replyScript);
                        }
                    });

                    Log.i("DevicePairingWebFragm", "BroadcastReceiver - onWsMessageReceived - js called - loadUrl used");

                }

                Log.i("DevicePairingWebFragm", "BroadcastReceiver - onWsMessageReceived - js called: " + replyScript);

            } else if (intent.getAction().equals("onCanCloseReceived")) {

                // deviceId and canClose must both be present, and canClose must be non-null,
                // before the answer is compared; each failed check is logged and the answer
                // dropped.
                if (intent.hasExtra("deviceId")) {

                    final String deviceIdTmp = intent.getStringExtra("deviceId");

                    if (intent.hasExtra("canClose")) {

                        final String canClose = intent.getStringExtra("canClose");

                        if (canClose != null) {

                            // Only the answer for this fragment's deviceId is acted on.
                            if (deviceIdTmp.equals(deviceId)) {

                                handleCanClose(canClose);

                            } else {

                                Log.w("DevicePairingWebFragm", "BroadcastReceiver - onWsMessageReceived - onCanCloseReceived - deviceId not equal");

                            }

                        } else {

                            Log.w("DevicePairingWebFragm", "BroadcastReceiver - onWsMessageReceived - onCanCloseReceived - canClose is null");

                        }

                    } else {

                        Log.w("DevicePairingWebFragm", "BroadcastReceiver - onWsMessageReceived - onCanCloseReceived - canClose missing");

                    }

                } else {

                    Log.w("DevicePairingWebFragm", "BroadcastReceiver - onWsMessageReceived - onCanCloseReceived - deviceId missing");

                }

            } else {

                Log.w("DevicePairingWebFragm", "BroadcastReceiver - NOT IMPLEMENTED ! " + intent.getAction());

            }

        }

    };

    /**
     * Makes a value safe inside a JavaScript string literal. Letters, digits, space and , . : _ -
     * pass through; every other UTF-16 char becomes a backslash, a u and four hex digits. A null
     * value becomes the text "null" through String.valueOf. Example: the text {"a":1} comes out as
     * backslash u 007b, backslash u 0022, a, backslash u 0022, :1, backslash u 007d, which the
     * page's JS reads back as the original text.
     */
    private static String escapeJsString(String value) {

        final String text = String.valueOf(value);
        final StringBuilder sb = new StringBuilder(text.length());

        for (int i = 0; i < text.length(); i++) {

            final char c = text.charAt(i);

            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == ',' || c == '.' || c == ':' || c == '_' || c == '-') {

                sb.append(c);

            } else {

                // A char is at most 0xFFFF, so the hex never exceeds four digits. The loop pads
                // shorter ones: a quote (0x27) gives 0027 and é (0xe9) gives 00e9. Characters
                // outside the BMP arrive as two surrogate chars, and each is escaped on its own.
                final String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);

            }

        }

        return sb.toString();

    }

    /**
     * Acts on the page's answer to canClose(), which comes from the back-button callback or an
     * onCanCloseReceived broadcast. A yes value (case ignored) cancels a pending close timer and
     * dismisses at once. A no value cancels the timer, so the dialog stays open. Any other value
     * changes nothing, leaving a running timer to dismiss after its 500 ms.
     */
    public void handleCanClose (String canClose) {

        if (canClose != null) {

            if (canClose.equalsIgnoreCase(Constants.yesValue)) {

                if (closeTimerRunning && closeTimer != null) {

                    closeTimer.cancel();

                }

                stopLoadingAndDismiss();

            } else if (canClose.equalsIgnoreCase(Constants.noValue)) {

                if (closeTimerRunning && closeTimer != null) {

                    closeTimer.cancel();

                }

            }

        } else {

            Log.w("DevicePairingWebFragm", "canCLoseReceived - canClose is null");

        }

    }

    /**
     * With true, swaps the logo's background for the animation drawable and starts it; with false,
     * stops a running animation and shows a single still frame.
     */
    private void refreshHeaderBar (boolean isPairingGet) {

        if (isPairingGet) {

            if (pairingLogo != null) {

                // Clears both image and background so only the newly set background shows.
                pairingLogo.setImageResource(0);
                pairingLogo.setBackgroundResource(0);
                pairingLogo.setBackgroundResource(R.drawable.login_logo_animation);

                // If the background is missing or not an AnimationDrawable, the exception is only
                // printed and the logo stays unanimated.
                try {

                    ((AnimationDrawable) pairingLogo.getBackground()).start();

                } catch (Exception e) {

                    e.printStackTrace();

                }

            } else {

                Log.w("DevicePairingWebFragm", "refreshHeaderBar - isPairing: " + isPairingGet + " - DevicePairingExeplanationFragment.this.pairingLogo == null");

            }

        } else {

            if (pairingLogo != null) {

                try {

                    // stop animation
                    final AnimationDrawable frameAnimation = (AnimationDrawable) pairingLogo.getBackground();

                    if (frameAnimation != null && frameAnimation.isRunning()) {

                        frameAnimation.stop();

                    }

                } catch (Exception e) {

                    e.printStackTrace();

                }

                // remove animation
                if (isAdded()) {

                    if (pairingLogo != null) {

                        pairingLogo.setImageResource(0);
                        pairingLogo.setBackgroundResource(0);
                        pairingLogo.setBackgroundResource(R.drawable.login_logo_anim_0001);

                    }

                }

            } else {

                Log.w("DevicePairingWebFragm", "refreshHeaderBar - isPairing: " + isPairingGet + " - DevicePairingWebFragment.this.pairingLogo == null");

            }

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_pairing_web, container, false);

        headerLayout = (LinearLayout) rootView.findViewById(R.id.pairing_web_fragment_header);

        wheelContainer = (LinearLayout) rootView.findViewById(R.id.pairing_web_fragment_wheel_container);

        // Must come after wheelContainer is found, since showLoadingWheel() adds its indicator
        // there and only logs if the container is null.
        showLoadingWheel();

        // getDialog() is null when the fragment is embedded instead of shown as a dialog, and the
        // window setup is then skipped. This runs before the dialog gets its content view, which
        // requestWindowFeature() requires.
        final Dialog dialog = getDialog();

        if (dialog != null) {

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Taps outside don't close the dialog; closing goes through the back button, the back
            // key, the close timer, logout or onPause().
            dialog.setCanceledOnTouchOutside(false);

            final Window window = dialog.getWindow();

            if (window != null) {

                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                // Fills the screen, with the rounded_dialog drawable as the window background
                // behind the WebView that onResume() makes transparent.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                window.setBackgroundDrawableResource(R.drawable.rounded_dialog);

            }

        }

        // The back button both arms the fallback timer and asks the page whether it may close; a
        // yes or no answer overrides the timer, otherwise the timer closes the dialog.
        final View.OnClickListener onCancelClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Only one timer runs at a time: while one is pending, further taps just ask the
                // page again.
                if (!closeTimerRunning) {

                    startCloseTimer();

                }

                if (webView != null) {

                    int currentapiVersion = Build.VERSION.SDK_INT;
                    if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {

                        webView.evaluateJavascript("javascript:canClose();",
                                new ValueCallback<String>() {

                                    @Override
                                    public void onReceiveValue(String value) {

                                        if (value != null) {

                                            Log.i("DevicePairingWebFragm", "onReceiveValue - value: " + value);

                                            // The page's answer arrives JSON-encoded and, once
                                            // decoded, goes through the same path as an
                                            // onCanCloseReceived broadcast.
                                            handleCanClose(String.valueOf(JSONValue.parse(value)));

                                        }

                                    }

                                });

                        Log.i("DevicePairingWebFragm", "onCreateView - onCancelClickListener - js called - evaluateJavascript used");

                    } else {

                        // No value comes back on this path, so only the close timer or an
                        // onCanCloseReceived broadcast can close the dialog.
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("javascript:canClose();");
                            }
                        });

                        Log.i("DevicePairingWebFragm", "onCreateView - onCancelClickListener - js called - loadUrl used");

                    }

                }
            }

        };

        Button backButton = (Button) rootView.findViewById(R.id.pairing_web_fragment_back_button);

        backButton.setOnClickListener(onCancelClickListener);

        webView = (WebView) rootView.findViewById(R.id.pairing_web_webView);

        // Returning true consumes long presses, so the WebView's own long-press handling, such as
        // text selection, doesn't start.
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {

                return true;

            }

        });

        pairingLogo = (ImageView) rootView.findViewById(R.id.pairing_web_imageView_logo);

        return rootView;

    }

    /**
     * Arms a one-shot 500 ms fallback: unless a yes or no answer cancels it first, the dialog is
     * dismissed when it fires.
     */
    public void startCloseTimer() {

        closeTimerRunning = true;

        // The task runs on the Timer's own thread, so it hands the close to the UI thread, where
        // the flag is read and the dialog and its views are changed.
        closeTimerTask = new TimerTask() {

            @Override
            public void run() {

                Log.d("DevicePairingWebFragm", "startCloseTimer timerTaskCanClose run");

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        closeTimerRunning = false;

                        stopLoadingAndDismiss();

                    }
                });

            }

        };

        closeTimer = new Timer();
        // Schedules a single run after 500 ms; the task does not repeat.
        closeTimer.schedule(closeTimerTask,500);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // On phones the dialog uses a non-floating style without a title; elsewhere the default
        // dialog style stays.
        if (PhoneCheck.isPhone()) {
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomDialogNotFloating); // phone
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Overrides the dialog's back-key handling. The back key hides the loading wheel and
        // dismisses directly, without the canClose() round trip that the back button makes.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {

            public void onBackPressed () {

                Log.d("DevicePairingWebFragm", "onCreateDialog - onBackPressed");

                stopLoadingAndDismiss();

            }

        };

        return dialog;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {

        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Adds a new indicator view to wheelContainer on each call and gives it a fixed id, so
     * stopLoadingWheel() can find it again.
     */
    public void showLoadingWheel() {

        if (frameAnimationEnabled) {

            ImageView imageView = new ImageView(getActivity());

            imageView.setId(R.id.imageView_logo_rotation_loading);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.gravity = Gravity.CENTER;

            imageView.setLayoutParams(layoutParams);

            imageView.setBackgroundResource(R.drawable.loading_animation);

            if (wheelContainer != null) {

                wheelContainer.addView(imageView);

                // Started only after the view is in the container; the loading_animation
                // background is read back as an AnimationDrawable.
                final AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();

                if (frameAnimation != null) {

                    frameAnimation.start();

                } else {

                    Log.wtf("DevicePairingWebFragm", "showLoadingWheel - frameAnimation is null");

                }

                wheelContainer.setVisibility(View.VISIBLE);

            } else {

                Log.wtf("DevicePairingWebFragm", "showLoadingWheel - this.linearLayoutPairingWebFragmentWheelContainer is null");

            }

        } else {

            if (progressBarEnabled) {

                ProgressBar progressBarLoadingWheel = new ProgressBar(getActivity());

                progressBarLoadingWheel.setId(R.id.progressBar_loading_wheel);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                layoutParams.gravity = Gravity.CENTER;

                progressBarLoadingWheel.setLayoutParams(layoutParams);

                if (wheelContainer != null) {

                    wheelContainer.addView(progressBarLoadingWheel);

                    progressBarLoadingWheel.setVisibility(View.VISIBLE);

                    wheelContainer.setVisibility(View.VISIBLE);

                } else {

                    Log.wtf("DevicePairingWebFragm", "showLoadingWheel - this.linearLayoutPairingWebFragmentWheelContainer is null");

                }

            } else {

                Log.w("DevicePairingWebFragm", "showLoadingWheel - both animation types disabled, none shown");

            }

        }

    }

    /**
     * Looks the indicator up by the id showLoadingWheel() gave it and hides it along with the
     * container; with neither indicator type enabled or no container, it only logs.
     */
    public void stopLoadingWheel() {

        if (frameAnimationEnabled && wheelContainer != null) {

            ImageView imageView = (ImageView) wheelContainer.findViewById(R.id.imageView_logo_rotation_loading);

            if (imageView != null) {

                final AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();

                if (frameAnimation != null) {

                    frameAnimation.stop();

                } else {

                    Log.wtf("DevicePairingWebFragm", "stopLoadingWheel - frameAnimation is null");

                }

            } else {

                Log.wtf("DevicePairingWebFragm", "stopLoadingWheel - imageView is null");

            }

            wheelContainer.setVisibility(View.GONE);

        } else {

            if (progressBarEnabled && wheelContainer != null) {

                ProgressBar progressBarLoadingWheel = (ProgressBar) wheelContainer.findViewById(R.id.progressBar_loading_wheel);

                if (progressBarLoadingWheel != null) {

                    // views may only be changed on the UI thread
                    if (Looper.myLooper() == Looper.getMainLooper()) {

                        // Off the UI thread nothing is hidden and the call is only logged. The
                        // callers shown here all run on the UI thread: page finished, back key,
                        // timer callback, canClose answers and onPause.
                        Log.w("DevicePairingWebFragm", "stopLoadingWheel - attempting progressBarLoadingWheel.setVisibility(View.GONE) - on UI thread");

                        progressBarLoadingWheel.setVisibility(View.GONE);

                        wheelContainer.setVisibility(View.GONE);

                    } else {

                        Log.w("DevicePairingWebFragm", "stopLoadingWheel - progressBarLoadingWheel.setVisibility(View.GONE) not attempted - not on UI thread");

                    }

                }

            } else {

                Log.w("DevicePairingWebFragm", "stopLoadingWheel - both animation types disabled or this.linearLayoutPairingWebFragmentWheelContainer == null, none stopped");

            }

        }

    }

    /**
     * Runs on every resume, so the receiver is registered and the page reloaded each time the
     * fragment comes back.
     */
    @Override
    public void onResume()
    {

        super.onResume();

        // One receiver handles all six actions, and onPause() unregisters it for all of them in one
        // call.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("onLogout"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("onBackPressed"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("onWsMessageReceived"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("onCanCloseReceived"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("onPairing"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("onGatewayStatusChanged"));

        // Stays empty unless the current gateway, its id and branch, and the username are all
        // known; an empty URL skips all WebView setup and loading below.
        String deviceDetailUrl = "";

        if (Account.getApiClient().getCurrentGateway() != null
                &&
                Account.getApiClient().getCurrentGateway().getGatewayId() != null
                &&
                Account.getUsername() != null
                &&
                Account.getApiClient().getCurrentGateway().getBranch() != null
                ) {

            deviceDetailUrl =
                    App.buildDeviceUrl(
                            "",
                            deviceId,
                            "0",
                            "1",
                            "",
                            Account.getApiClient().getCurrentGateway().getGatewayId(),
                            Account.getUsername(),
                            Account.getApiClient().getCurrentGateway().getBranch());

        }

        if (!deviceDetailUrl.isEmpty()) {

            // Built with this WebView and deviceId and exposed to the page's scripts under the
            // name gost below.
            WebAppInterface webAppInterface = new WebAppInterface(webView, deviceId);

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);

            // When the page finishes loading, the wheel is hidden and the WebView is made visible.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished (WebView view, String url){

                    Log.i("DevicePairingWebFragm", "webView - onPageFinished");

                    stopLoadingWheel();

                    webView.setVisibility(View.VISIBLE);

                    super.onPageFinished(view, url);
                }
            });

            int currentapiVersion = Build.VERSION.SDK_INT;
            if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {

                // Remote debugging of the page's contents is turned on only for debuggable builds.
                boolean wrw = (( getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

                if (wrw) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                        WebView.setWebContentsDebuggingEnabled(true);

                    }
                }

            }

            // Added before loadUrl(), so the interface is present for the page being loaded; an
            // interface added later would only appear after the next load.
            webView.addJavascriptInterface(webAppInterface, "gost");
            webView.loadUrl(deviceDetailUrl);

            // Fully transparent, so the dialog's rounded background shows behind the page.
            webView.setBackgroundColor(0x00000000);

            // software rendering
            webView.setLayerType(webView.LAYER_TYPE_SOFTWARE, null);

            // Set only when the page was actually loaded. onPause() clears it again.
            Account.getSession().setActive(true);

        }

        // If the current gateway is already pairing when the fragment resumes, the logo animation
        // starts without waiting for an onPairing broadcast.
        if (Account.getApiClient().getCurrentGateway() != null
                &&
                Account.getApiClient().getCurrentGateway().getStatus() != null
                &&
                Account.getApiClient().getCurrentGateway().getStatus().equals(Constants.pairingStatus)
                ) {

            refreshHeaderBar (true);

        }

    }

    @Override

    public void onPause()
    {

        // Any pause dismisses the dialog, so the pairing page does not outlive the app going to
        // the background. The receiver is then dropped for all six actions in one call and the
        // session is marked inactive, undoing onResume().
        stopLoadingAndDismiss();

        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);

        Account.getSession().setActive(false);

    }

}
