/*
 * Shows the settings dialog for the one device named by the "deviceId" argument. The dialog has a
 * header with the device name and a rename editor, an overflow menu, and a WebView page built from
 * the device's control endpoint and the current gateway. onCreateView looks the device up in the
 * current gateway's cache and wires up the views, and onResume registers the local-broadcast
 * receiver and loads the page with the "gost" bridge. Broadcasts then refresh the header and test
 * item, pass websocket messages into the page's processReply, and close the dialog on logout or
 * deletion. Closing asks the page's canClose() with a 500 ms timer as fallback, and onPause always
 * closes the dialog and restores the session's active flag.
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
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.MainActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.helpers.PhoneCheck;
import com.teldatec.ozom.helpers.WebAppInterface;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Constants;
import com.teldatec.ozom.model.Device;
import com.teldatec.ozom.model.DeviceProperty;
import com.teldatec.ozom.websocket.WebSocketOperationManager;

import org.json.JSONObject;
import org.json.simple.JSONValue;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceSettingsFragment extends DialogFragment {

    /**
     * Obtained once in the constructor from App.currentActivity. Its only use is hiding the
     * keyboard after a rename is submitted from the Done key or the save button.
     */
    private final InputMethodManager inputMethodManager;

    // Views
    private View rootView;
    /**
     * Initially false. onResume copies the websocket client's broadcast flag here just before it
     * marks the session active, and onPause passes this saved value back to setActive.
     */
    private boolean broadcastWasEnabled;
    /**
     * The name row and the edit row are always switched opposite each other: one is VISIBLE while
     * the other is GONE. The wheel container holds the indicator that showLoadingWheel adds.
     */
    private LinearLayout linearLayoutDeviceSettingsFragmentHeader,
            linearLayoutDeviceSettingsFragmentHeaderEdit,
            linearLayoutDeviceSettingsFragmentWheelContainer;
    /**
     * Assigned at the end of onCreateView. It stays null when the fragment was created without a
     * deviceId argument, so the cancel listener and onResume check it before use.
     */
    private WebView webView;
    /**
     * Created in setupPopupMenu only on API 11 and above. refreshTestButton and onOverflowClicked
     * reach it only behind the same version check.
     */
    private PopupMenu popupMenu;

    // Data
    private String deviceId; //required
    /**
     * Instance taken from the current gateway's cache. It stays null when the lookup fails, and
     * then the header name, analytics and menu item listener are not set up. onDeviceReceived
     * swaps in a fresh cache instance.
     */
    private Device device;

    // Services
    private Timer timerCanClose;
    /**
     * Replaced on each startCloseTimer call. handleCanClose cancels timerCanClose when the page
     * answers before the task fires.
     */
    private TimerTask timerTaskCanClose;

    // Flags
    private boolean loadingWheelAnimation = false; //switch between animation types
    /**
     * showLoadingWheel and stopLoadingWheel test loadingWheelAnimation first, so the progress-bar
     * branch runs only while it is false. With these initial values the progress bar is the
     * indicator used.
     */
    private boolean loadingWheelProgressBar = true;
    /**
     * True from startCloseTimer until the timer task runs on the UI thread. The cancel listener
     * reads it so repeated taps don't schedule a second timer, and handleCanClose cancels only
     * while it is set.
     */
    private boolean timerCanCloseEnabled = false;

    /**
     * Runs before any lifecycle callback, so App.currentActivity must already be non-null when the
     * fragment is constructed.
     */
    public DeviceSettingsFragment() {
        inputMethodManager = (InputMethodManager) App.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without arguments or a deviceId, an empty view is returned and rootView, webView and the
        // layouts stay null. onResume() skips the page when webView is null, and stopLoadingWheel checks
        // the container for null.
        if (getArguments() == null || (getArguments() != null && !getArguments().containsKey("deviceId"))) {
            Log.wtf("DeviceSettingsFragm", "onCreateView - arguments null or deviceId is missing");
            return new View(getActivity()); //prevent NullPointerExceptions on rootView
        }

        Bundle bundle = getArguments();
        // containsKey does not rule out a null value, so deviceId may still be null or empty here.
        // The check below then leaves device null.
        deviceId = (String) bundle.get("deviceId"); // required argument

        if (deviceId != null && !deviceId.isEmpty() && Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null) {
            Device deviceTemp = Account.getApiClient().getCurrentGateway().findDevice(deviceId);
            if (deviceTemp != null) {
                device = deviceTemp;
            } else {
                Log.wtf("DeviceSettingsFragm", "onCreateView - device is null");
            }
        } else {
            Log.wtf("DeviceSettingsFragm", "onCreateView - device determination failed");
        }

        // Passing false inflates without attaching, because the fragment machinery attaches the
        // returned view itself.
        rootView = inflater.inflate(R.layout.fragment_device_settings, container, false);

        linearLayoutDeviceSettingsFragmentHeader = (LinearLayout) rootView.findViewById(R.id.device_settings_fragment_header);
        linearLayoutDeviceSettingsFragmentHeaderEdit = (LinearLayout) rootView.findViewById(R.id.device_settings_fragment_header_edit);
        linearLayoutDeviceSettingsFragmentWheelContainer = (LinearLayout) rootView.findViewById(R.id.device_settings_fragment_wheel_container);
        // Shown before any page loads. onPageFinished in onResume hides it again; if no URL can be
        // built the page is never loaded and the wheel stays visible.
        showLoadingWheel(); //start loading wheel


        // getDialog() is null when the fragment is embedded rather than shown as a dialog.
        // requestWindowFeature must run before the dialog's content is set, which DialogFragment
        // does only after onCreateView returns.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Touches outside the window don't close it. Closing goes through the cancel button,
            // the back key, the close timer or the broadcast handlers.
            dialog.setCanceledOnTouchOutside(false);

            Window window = dialog.getWindow();
            if (window != null) {
                window.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                // MATCH_PARENT on both axes makes the dialog window fill the screen, with the
                // rounded drawable as its background.
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawableResource(R.drawable.rounded_dialog);
            }

        }

        // The timer starts before the page is asked, so the dialog still closes 500 ms later if
        // canClose() never answers. A yes reply closes it at once, and a no reply cancels the
        // timer and keeps it open.
        View.OnClickListener onCancelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!timerCanCloseEnabled) {
                    startCloseTimer();
                }

                if (webView != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // evaluateJavascript needs API 19 and hands the script's result back to
                        // this callback on the UI thread.
                        webView.evaluateJavascript("javascript:canClose();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                // The value arrives JSON-encoded, so a function that returns
                                // nothing yields the text "null" here. handleCanClose gets it
                                // decoded and ignores anything that is neither the yes nor the no
                                // constant.
                                if (value != null) {
                                    Log.i("DeviceSettingsFragm", "onReceiveValue - value: " + value);
                                    handleCanClose(String.valueOf(JSONValue.parse(value)));
                                }
                            }
                        });
                        Log.i("DeviceSettingsFragm", "onCreateView - onCancelClickListener - js called - evaluateJavascript used");
                    } else {
                        // A javascript: URL passed to loadUrl returns no result. On this path an
                        // answer can only arrive as an "onCanCloseReceived" broadcast, and without
                        // one the timer closes the dialog.
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("javascript:canClose();");
                            }
                        });
                        Log.i("DeviceSettingsFragm", "onCreateView - onCancelClickListener - js called - loadUrl used");
                    }
                }
            }
        };

        Button buttonCancel = (Button) rootView.findViewById(R.id.device_settings_fragment_back_button);
        buttonCancel.setOnClickListener(onCancelClickListener);

        // The popup menu is built even when device is null, but setupPopupMenu attaches its item
        // listener only when device and its control endpoint exist.
        ImageButton kebabMenu = (ImageButton) rootView.findViewById(R.id.device_settings_fragment_kebab_menu);

        // Setup settings menu
        setupPopupMenu(kebabMenu);

        //settings name edit
        ImageButton imageButtonDeviceSettingsFragmentSave = (ImageButton) rootView.findViewById(R.id.device_settings_fragment_save_button);

        // The editor sits in the edit row, which stays hidden until "rename" is picked from the
        // menu. The focus listener below shows the keyboard on focus and hides it when focus
        // leaves.
        final EditText editTextName = (EditText) linearLayoutDeviceSettingsFragmentHeaderEdit.findViewById(R.id.device_settings_fragment_edittext_name);

        editTextName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == editTextName) {
                    if (hasFocus) {
                        //show keyboard
                        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // toggleSoftInput flips the keyboard state instead of only showing it.
                        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    } else {
                        //hide keyboard
                        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
        });

        // Everything in this block dereferences device. Without a device the name label stays as
        // inflated, and the rename handlers from setupNameEditor are never attached.
        if (device != null)
        {
            //init google analytics tracker
            com.google.android.gms.analytics.Tracker appTracker = App.getTracker(App.TrackerType.APP_TRACKER);

            // The same test (the gateway supports gagent and the device is special) selects the
            // "dissolve" wording in setupPopupMenu and confirmRemoveDevice. Here it makes such
            // screens tracked as "group_details".
            if (Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getGagentSupported() && device.isSpecialDevice()) {
                appTracker.setScreenName("group_details");
            } else {
                appTracker.setScreenName("device_details");
            }

            //track screenView
            appTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

            // getting DeviceProperty
            DeviceProperty deviceProperty = device.getDeviceProperty();

            if (deviceProperty != null) {

                // Set background
                if (deviceProperty.getColorResource() != 0) {
                    rootView.setBackgroundColor(App.appContext.getResources().getColor(deviceProperty.getColorResource()));
                }
            }

            TextView textViewName = (TextView) linearLayoutDeviceSettingsFragmentHeader.findViewById(R.id.device_settings_fragment_lbl_name);
            textViewName.setText(device.getName());

            // Pre-filling the editor lets a rename start from the current name. setupNameEditor
            // then wires the Done key and the save button to send it.
            editTextName.setText(device.getName());
            setupNameEditor(editTextName, imageButtonDeviceSettingsFragmentSave);

        } else {
            Log.d("DeviceSettingsFragm", "onCreateView - device is null");
        }

        // Assigned last, after the cancel listener that refers to it was created; that listener
        // reads the field only when it is clicked.
        webView = (WebView) rootView.findViewById(R.id.device_settings_webView);
        // Returning true consumes every long press, so the WebView's own long-press handling, such
        // as text selection, never starts.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // register the intentReceiver with the intentFilter
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceEventReceiver, new IntentFilter("onDeviceReceived"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceEventReceiver, new IntentFilter("onLogout"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceEventReceiver, new IntentFilter("onBackPressed"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceEventReceiver, new IntentFilter("onDeviceDeleted"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceEventReceiver, new IntentFilter("onDeleteDeviceError"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceEventReceiver, new IntentFilter("onWsMessageReceived"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceEventReceiver, new IntentFilter("onCanCloseReceived"));

        // deviceButtonsUrl stays empty unless every value checked below is non-null. An empty URL
        // skips the whole page setup, so the bridge, the session flag and the saved broadcast
        // state are left untouched.
        String deviceButtonsUrl = "";

        if (Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getGatewayId() != null
                && Account.getUsername() != null && Account.getApiClient().getCurrentGateway().getBranch() != null
                && device != null && device.getName() != null && deviceId != null && device.getControlEndpoint() != null && device.getControlEndpoint().getAppId() != null
                && device.getControlEndpoint().endpoint != null) {
            deviceButtonsUrl = App.buildDeviceUrl("buttons", deviceId, device.getControlEndpoint().getAppId(), device.getControlEndpoint().endpoint, device.getName(), Account.getApiClient().getCurrentGateway().getGatewayId(),
                    Account.getUsername(), Account.getApiClient().getCurrentGateway().getBranch());
        }

        if (deviceButtonsUrl != null && !deviceButtonsUrl.isEmpty() && webView != null && deviceId != null) {
            // This bridge object is exposed to the page under the name "gost" further down and is
            // bound to this webView and deviceId.
            WebAppInterface webAppInterface = new WebAppInterface(webView, deviceId);

            // JavaScript has to be on for the page itself, for the bridge, and for the canClose()
            // and processReply() calls made from this class.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            // With overview mode and a wide viewport, the page is laid out at its declared
            // viewport width and then zoomed out to fit the dialog.
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);

            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    // Runs after every finished load, reloads included. WebViewClient callbacks
                    // arrive on the UI thread, so stopLoadingWheel really hides the indicator
                    // here.
                    stopLoadingWheel();

                    if (webView != null) {
                        webView.setVisibility(View.VISIBLE);
                    }

                    super.onPageFinished(view, url);
                }
            });



            //enable webview Debugging over ADB for API >= 19 only for debug builds
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && getActivity() != null && getActivity().getApplicationInfo() != null && (0 != (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) )
            {
                // The bit test above is non-zero only when the app's flags mark it debuggable. The
                // setting is static, so it applies to every WebView in the process from then on.
                WebView.setWebContentsDebuggingEnabled(true);
            }

            // The interface is added before loadUrl so the page can reach it as "gost" from its
            // first load.
            webView.addJavascriptInterface(webAppInterface, "gost");
            webView.loadUrl(deviceButtonsUrl);
            // The page's replies come as "onWsMessageReceived" while it is open; onPause restores
            // what the page below had.
            broadcastWasEnabled = WebSocketOperationManager.client.getBroadcastEnabled();
            // The session is marked active while this page is open. The value read on the line
            // above is what onPause puts back.
            Account.getSession().setActive(true);
            webView.setBackgroundColor(Color.TRANSPARENT);
            // A transparent WebView lets the device color set on rootView in onCreateView show
            // through behind the page.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    public void onPause() {

        //in case it wasn't already closed by another trigger:
        finishClose();

        // finishClose runs before super.onPause, so any pause of the host, such as another screen
        // coming to the front, dismisses this dialog.
        super.onPause();

        // Unregister the localBroadcastListener
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deviceEventReceiver);
        // Passes back the value saved in onResume. If onResume skipped the page load, the field
        // still holds its previous value, which starts out as false.
        Account.getSession().setActive(broadcastWasEnabled);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateDialog reads this style through getTheme(), so it must be set here, before the
        // dialog is built. On other devices the default dialog style is kept.
        if (PhoneCheck.isPhone()) {
            // if on a phone
            setStyle(STYLE_NO_TITLE, R.style.CustomDialogNotFloating);
        }
    }


    /**
     * Called from onCreateView only when device is non-null, and it reads the current gateway
     * without a null check. The request map is built once: every submit overwrites "name" in the
     * shared deviceMap and then resends the same outer map.
     */
    public void setupNameEditor(final EditText editTextName, ImageButton imageButtonDeviceSettingsFragmentSave) {
        final HashMap updateDeviceParameters = new HashMap();
        updateDeviceParameters.put("action", Constants.updateDeviceAction);
        updateDeviceParameters.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());
        final org.json.simple.JSONObject deviceMap = new org.json.simple.JSONObject();
        deviceMap.put("id", device.getId());
        updateDeviceParameters.put("device", deviceMap);

        //make keyboard submittable with done button
        editTextName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // For example, typing "Kitchen" and pressing Done sends the action, the gatewayId
                // and a device entry holding the id and the name "Kitchen". The header row then
                // shows again, although its label is only updated when an onDeviceReceived
                // broadcast arrives.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    linearLayoutDeviceSettingsFragmentHeader.setVisibility(View.VISIBLE);
                    linearLayoutDeviceSettingsFragmentHeaderEdit.setVisibility(View.GONE);

                    //without this, the keyboard stays open:
                    inputMethodManager.hideSoftInputFromWindow(editTextName.getWindowToken(), 0);

                    deviceMap.put("name", String.valueOf(v.getText()));
                    Account.getSession().sendObjectAsync(updateDeviceParameters);

                    editTextName.clearFocus();
                }
                // Returns true for every editor action, not only Done, so the editor consumes all
                // of them.
                return true;
            }
        });


        // Does the same steps as the Done key, except that focus is not cleared here.
        imageButtonDeviceSettingsFragmentSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                linearLayoutDeviceSettingsFragmentHeader.setVisibility(View.VISIBLE);
                linearLayoutDeviceSettingsFragmentHeaderEdit.setVisibility(View.GONE);

                //without this, the keyboard stays open:
                inputMethodManager.hideSoftInputFromWindow(editTextName.getWindowToken(), 0);

                deviceMap.put("name", String.valueOf(editTextName.getText()));
                Account.getSession().sendObjectAsync(updateDeviceParameters);
            }
        });
    }

    /**
     * PopupMenu exists only from API 11 on. Below that, popupMenu stays null and the overflow
     * button gets no click listener.
     */
    public void setupPopupMenu(ImageButton kebabMenu) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            popupMenu = new PopupMenu(getActivity(), kebabMenu);

            popupMenu.getMenuInflater().inflate(R.menu.device_settings_menu_popup, popupMenu.getMenu());

            kebabMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOverflowClicked(v);
                }
            });

            // The endpoint's clusters and app id decide which items show, using the literal ids
            // "0003", "0500", "0403" and "0402". The test item needs "0500" together with either
            // app id "0403", or app id "0402" plus a warn-device cluster. onDeviceReceived repeats
            // that same test before calling refreshTestButton.
            if (device != null && device.getControlEndpoint() != null) {

                if ( device.getControlEndpoint().hasCluster("0003") ) {
                    popupMenu.getMenu().findItem(R.id.menu_ping_device).setVisible(true);
                } else {
                    popupMenu.getMenu().findItem(R.id.menu_ping_device).setVisible(false);
                }

                //show TEST only for the matching clusters and device types on the endpoint
                if (( device.getControlEndpoint().hasCluster("0500") && device.getControlEndpoint().getAppId().equals("0403") ) || ( device.getControlEndpoint().hasCluster("0500") && device.getControlEndpoint().getAppId().equals("0402") && device.getControlEndpoint().hasWarnDeviceCluster() )) {
                    popupMenu.getMenu().findItem(R.id.menu_test_device).setVisible(true);
                } else {
                    popupMenu.getMenu().findItem(R.id.menu_test_device).setVisible(false);
                }

                //set title for dissolve:
                if ( Account.getApiClient().getCurrentGateway().getGagentSupported() && device.isSpecialDevice() ) {
                    popupMenu.getMenu().findItem(R.id.menu_remove_device).setTitle(R.string.menu_dissolve_device);
                } else {
                    popupMenu.getMenu().findItem(R.id.menu_remove_device).setTitle(R.string.menu_remove_device);
                }

                // set listener for popupMenu clicks
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // Rename and ping are matched by their displayed title against the string
                        // resources, while the other items are matched by their item id.
                        if (item.getTitle().equals(getResources().getString(R.string.menu_rename_device))) {
                            linearLayoutDeviceSettingsFragmentHeader.setVisibility(View.GONE);
                            linearLayoutDeviceSettingsFragmentHeaderEdit.setVisibility(View.VISIBLE);

                            //set cursor to end and request focus
                            EditText editTextName = (EditText) linearLayoutDeviceSettingsFragmentHeaderEdit.findViewById(R.id.device_settings_fragment_edittext_name);
                            editTextName.setSelection(editTextName.getText().length());
                            editTextName.requestFocus();
                            // Once the edit row is visible and focused, setting the soft input
                            // mode to visible brings up the keyboard.
                            getDialog().
                                    getWindow().
                                    setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                        } else if (item.getTitle().equals(getResources().getString(R.string.menu_ping_device))) {

                            pingDevice();

                        } else if (item.getItemId() == R.id.menu_test_device) {

                            onTestClicked(item);

                        } else if (item.getItemId() == R.id.menu_remove_device) {

                            confirmRemoveDevice();

                        } else if (item.getItemId() == R.id.menu_learn_more) {

                            // && binds tighter than ||, so this reads as "the gateway is known and
                            // reports offline" or "the app is not connected". For example, if the
                            // gateway is online but App.isConnected() is false, the second part is
                            // true and the info popup is shown instead of help.
                            if (Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getOnline() != null && !(Account.getApiClient().getCurrentGateway().getOnline()) || !App.isConnected()) {

                                String message = App.appContext.getString(R.string.info_message_function_not_available_message);
                                String title = App.appContext.getString(R.string.info_message_function_not_available_title);
                                App.showInfoPopup(title, message, rootView);

                            } else {

                                // open help of current device class
                                ((MainActivity) App.currentActivity).showDeviceHelp(device.getId(), device.getName(), device.getDeviceProperty().getHelpTopic());
                            }

                        } else {
                            Log.w("DeviceSettingsFragm", "onMenuClicked - not implemented: " + item.getTitle());
                        }

                        // Every click is reported as handled, including unknown items, which are
                        // only logged.
                        return true;
                    }
                });

            } else {
                Log.w("DeviceSettingsFragm", "initMenu - device or endpoint is null");
            }

        } else {
            Log.w("DeviceSettingsFragm", "initMenu - api level < 11");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The back key is routed to finishClose, which closes the dialog without asking the page's
        // canClose(). getTheme() picks up the style chosen in onCreate.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                finishClose();
            }
        };
        return dialog;
    }

    /**
     * Called from the back key, the close timer (on the UI thread), a "yes" from canClose, and
     * onPause(). It must therefore tolerate repeated calls.
     */
    public void finishClose() {
        // stopLoadingWheel only changes views on the UI thread. The close timer reaches this
        // method through a main-looper post, so the wheel is hidden on that path as well.
        stopLoadingWheel();
        dismiss();
    }

    /**
     * Adds a new indicator view to the container on each call; in this class it is called from
     * onCreateView. Nothing is added when the container is null, as it is after an early return
     * from onCreateView.
     */
    public void showLoadingWheel() {
        if (loadingWheelAnimation) {
            //show animated Loading Icon
            ImageView imageViewLoading = new ImageView(getActivity());
            // This id lets stopLoadingWheel find the view again through findViewById on the
            // container.
            imageViewLoading.setId(R.id.imageView_logo_rotation_loading);

            //centre logo inside the layout containing it
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            imageViewLoading.setLayoutParams(params);

            //set frame animation on imageView
            imageViewLoading.setBackgroundResource(R.drawable.loading_animation);

            if (linearLayoutDeviceSettingsFragmentWheelContainer != null) {

                linearLayoutDeviceSettingsFragmentWheelContainer.addView(imageViewLoading);

                //get frame animation from imageView
                AnimationDrawable frameAnimation = (AnimationDrawable) imageViewLoading.getBackground();

                if (frameAnimation != null) {
                    frameAnimation.start(); //start the frameAnimation
                } else {
                    Log.wtf("DeviceSettingsFragm", "showLoadingWheel - frameAnimation is null");
                }

                linearLayoutDeviceSettingsFragmentWheelContainer.setVisibility(View.VISIBLE);
            } else {
                Log.wtf("DeviceSettingsFragm", "showLoadingWheel - this.linearLayoutDeviceSettingsFragmentWheelContainer is null");
            }

        } else
        if (loadingWheelProgressBar) {

            ProgressBar progressBarLoadingWheel = new ProgressBar(getActivity());
            // This id is what stopLoadingWheel looks up to hide the progress bar.
            progressBarLoadingWheel.setId(R.id.progressBar_loading_wheel);

            //centre progressBar inside the layout containing it
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            progressBarLoadingWheel.setLayoutParams(params);
            if (linearLayoutDeviceSettingsFragmentWheelContainer != null) {

                linearLayoutDeviceSettingsFragmentWheelContainer.addView(progressBarLoadingWheel);

                progressBarLoadingWheel.setVisibility(View.VISIBLE);
                linearLayoutDeviceSettingsFragmentWheelContainer.setVisibility(View.VISIBLE);
            } else {
                Log.wtf("DeviceSettingsFragm", "showLoadingWheel - this.linearLayoutDeviceSettingsFragmentWheelContainer is null");
            }
        } else {
            Log.w("DeviceSettingsFragm", "showLoadingWheel - both animation types disabled, none shown");
        }
    }

    /**
     * Checks the flags in the same order as showLoadingWheel, so it removes whichever kind of
     * indicator was added. With the initial flags the progress-bar branch runs.
     */
    public void stopLoadingWheel() {
        if (loadingWheelAnimation && linearLayoutDeviceSettingsFragmentWheelContainer != null) {

            //hide animated Loading Icon
            ImageView imageViewRotationLoading = (ImageView) linearLayoutDeviceSettingsFragmentWheelContainer.findViewById(R.id.imageView_logo_rotation_loading);
            if ( imageViewRotationLoading != null ) {

                //get frame animation from imageView
                AnimationDrawable frameAnimation = (AnimationDrawable) imageViewRotationLoading.getBackground();
                if (frameAnimation != null) {
                    frameAnimation.stop(); //stop the frameAnimation
                } else {
                    Log.wtf("DeviceSettingsFragm", "stopLoadingWheel - frameAnimation is null");
                }

            } else {
                Log.wtf("DeviceSettingsFragm", "stopLoadingWheel - imageView is null");
            }

            linearLayoutDeviceSettingsFragmentWheelContainer.setVisibility(View.GONE);

        } else if (loadingWheelProgressBar && linearLayoutDeviceSettingsFragmentWheelContainer != null) {
            ProgressBar progressBarLoadingWheel = (ProgressBar) linearLayoutDeviceSettingsFragmentWheelContainer.findViewById(R.id.progressBar_loading_wheel);

            if (progressBarLoadingWheel != null) {
                // When the current thread's looper is not the main looper, nothing is hidden and
                // the wheel stays as it is.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    Log.w("DeviceSettingsFragm", "stopLoadingWheel - attempting progressBarLoadingWheel.setVisibility(View.GONE) - on UI thread");
                    progressBarLoadingWheel.setVisibility(View.GONE);
                    linearLayoutDeviceSettingsFragmentWheelContainer.setVisibility(View.GONE);
                } else {
                    Log.w("DeviceSettingsFragm", "stopLoadingWheel - progressBarLoadingWheel.setVisibility(View.GONE) not attempted - not on UI thread");
                    //views may only be touched from the UI thread
                }
            }
        } else {
            Log.w("DeviceSettingsFragm", "stopLoadingWheel - both animation types disabled or this.linearLayoutDeviceSettingsFragmentWheelContainer == null, none stopped");
        }
    }

    /**
     * Reached only through the menu listener, which is attached only when device and its control
     * endpoint are non-null. It sends the blink action, then chooses the popup from rxOnWhenIdle:
     * true gives the normal message, false gives the sleeping message, and null only logs.
     */
    public void pingDevice() {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("deviceId", device.getId());
        parameters.put("endpoint", device.getControlEndpoint().endpoint);
        parameters.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());

        Account.getSession().sendRequest(Constants.blinkDeviceAction, parameters);

        // The null check comes first so the Boolean can be unboxed safely.
        if (device.getRxOnWhenIdle() != null && device.getRxOnWhenIdle()) {
            App.showInfoPopup(App.appContext.getResources().getString(R.string.info_dashboard_ping_title), App.appContext.getResources().getString(R.string.info_dashboard_ping_message), rootView);

        } else if (device.getRxOnWhenIdle() != null && !device.getRxOnWhenIdle()) { // if device is sleeping

            App.showInfoPopup(App.appContext.getResources().getString(R.string.info_dashboard_ping_title), App.appContext.getResources().getString(R.string.info_dashboard_ping_sleeping_message), rootView);

        } else {
            Log.w("DeviceSettingsFragm", "initBlinkButton - clicked and device.getCanBeWoken() == null: " + (device.getRxOnWhenIdle() == null));
        }
    }

    /**
     * The delete request is built up front but sent only from the confirm handler. This dialog
     * closes later, when an "onDeviceDeleted" broadcast for this deviceId arrives.
     */
    public void confirmRemoveDevice() {

        //show confirm dialog
        final HashMap deleteDeviceParameters = new HashMap();
        deleteDeviceParameters.put("action", Constants.deleteDeviceCommand);
        deleteDeviceParameters.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());
        final org.json.simple.JSONObject deviceMap = new org.json.simple.JSONObject();
        deviceMap.put("id", device.getId());
        deleteDeviceParameters.put("device", deviceMap);

        // On confirm, the event is tracked, the delete request is sent asynchronously, and
        // App.infoPopup is dismissed.
        View.OnClickListener confirmReturnFunction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //track delete device
                ((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_device_confirm_dissolve, R.string.google_analytics_category_device);

                //delete the device by calling the api:
                Account.getSession().sendObjectAsync(deleteDeviceParameters);
                App.infoPopup.dismiss();
            }
        };

        // The gagent-and-special test picks the dissolve-group texts and tracks an extra event as
        // soon as the dialog is shown. Otherwise the plain delete-device texts are used.
        if (Account.getApiClient().getCurrentGateway().getGagentSupported() && device.isSpecialDevice()) {

            ((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_device_dissolve_group, R.string.google_analytics_category_device);
            App.showDialog(App.currentActivity.getResources().getString(R.string.dialog_dissolve_group_title), App.currentActivity.getResources().getString(R.string.dialog_dissolve_group_message), rootView, null, confirmReturnFunction, App.currentActivity.getResources().getString(R.string.dialog_dissolve_group_cancel), App.currentActivity.getResources().getString(R.string.dialog_dissolve_group_remove));

        } else {

            App.showDialog(App.currentActivity.getResources().getString(R.string.dialog_delete_device_title), App.currentActivity.getResources().getString(R.string.dialog_delete_device_message), rootView, null, confirmReturnFunction, App.currentActivity.getResources().getString(R.string.dialog_delete_device_cancel), App.currentActivity.getResources().getString(R.string.dialog_delete_device_remove));

        }

    }





    /**
     * Returns "false", "true", some other raw value, or "" when any lookup step is missing, and
     * never null. For example, if actions[cluster] maps the emergency alarm action to key "k" and
     * values[cluster]["k"] is "01", the result is "true".
     */
    public String determineCurrentValue() {
        String currentValueString = "";

        if (device != null && device.getControlEndpoint() != null && device.getControlEndpoint().actions != null && device.getControlEndpoint().values != null && device.getDeviceProperty() != null && device.getDeviceProperty().getClusterId() != null) {
            // Both maps are keyed first by the device property's cluster id. The actions map gives
            // the property key for an action, and the values map gives the raw value for that key.
            HashMap<String, String> deviceActionProperty = device.getControlEndpoint().actions.get(device.getDeviceProperty().getClusterId());
            HashMap<String, String> deviceActionValue = device.getControlEndpoint().values.get(device.getDeviceProperty().getClusterId());

            String controlActionMove = Constants.emergencyAlarmDeviceAction;

            if (deviceActionProperty != null && deviceActionValue != null) {

                String currentValueProperty = deviceActionProperty.get(controlActionMove);

                if (currentValueProperty != null && deviceActionValue.containsKey(currentValueProperty)) {
                    String currentValue = deviceActionValue.get(currentValueProperty);

                    if (currentValue != null) {
                        currentValueString = String.valueOf(currentValue);
                    } else {
                        currentValueString = "";
                    }

                    Log.i("DeviceSettingsFragm", "onTestClicked for device: " + (device.getName() != null ? device.getName() : (device.getId() != null ? device.getId() : "") + ": currentValueProperty: " + currentValueProperty + ", values: " + deviceActionValue));

                    // Only the exact strings "00" and "01" are mapped. Any other value, such as
                    // "02", is returned unchanged, and neither refreshTestButton nor onTestClicked
                    // acts on it.
                    if (currentValueString != null && !currentValueString.isEmpty() && currentValueString.equals("00")) {
                        currentValueString = "false";
                    } else if (currentValueString != null && !currentValueString.isEmpty() && currentValueString.equals("01")) {
                        currentValueString = "true";
                    } else if (currentValueString == null) {
                        currentValueString = "";
                    }
                }
            }
        } else {
            Log.w("DeviceSettingsFragm", "determineCurrentValue - unable to determine current Value");
        }
        return currentValueString;
    }



    /**
     * Sets the test item's title from the current value: "false" gives the test title, "true" or
     * "" gives the off title, and any other value leaves the title alone.
     */
    public void refreshTestButton() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            MenuItem menuItem = popupMenu.getMenu().findItem(R.id.menu_test_device);
            String currentValueString = determineCurrentValue();

            if (currentValueString != null) {

                // Toggle button state
                if (currentValueString.equals("false")) { // Test

                    menuItem.setTitle(R.string.menu_test_device);

                    Log.i("DeviceSettingsFragm", "refreshTestButton - set to TEST");

                } else if (currentValueString.equals("true") || currentValueString.isEmpty()) { // Off

                    menuItem.setTitle(R.string.menu_off_device);

                    Log.i("DeviceSettingsFragm", "refreshTestButton - set to OFF");

                }

            } else {
                Log.wtf("DeviceSettingsFragm", "refreshTestButton - currentValueString is null");
            }
        } else {
            Log.w("DeviceSettingsFragm", "onMenuClicked - api level < 11");
        }
    }


    /**
     * Schedules one close 500 ms from now. The field guard in the cancel listener prevents a
     * second timer while one is pending.
     */
    public void startCloseTimer() {

        timerCanCloseEnabled = true;

        // Instantiate timer task
        timerTaskCanClose = new TimerTask() {

            @Override
            public void run() {
                // java.util.Timer runs this on its own background thread, not the UI thread, so
                // the flag and finishClose are handed to the UI thread.
                Log.d("DeviceSettingsFragm", "startCloseTimer timerTaskCanClose run");
                // The Handler is bound to the main looper, so the flag reset and finishClose run
                // on the UI thread, as dismiss and view changes require.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        timerCanCloseEnabled = false;
                        finishClose();
                    }
                });
            }
        };

        // Start timer
        timerCanClose = new Timer();
        // A single-shot schedule with no period. cancel() in handleCanClose stops it before it
        // fires.
        timerCanClose.schedule(timerTaskCanClose, 500);
    }


    /**
     * The cast requires App.currentActivity to be a MainActivity. The tap is tracked whether or
     * not the menu can be shown.
     */
    public void onOverflowClicked(View v) {

        //track editDevice
        ((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_device_action_overflow, R.string.google_analytics_category_device);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // Open popup menu
            popupMenu.show();

        } else {
            Log.w("DeviceSettingsFragm", "onMenuClicked - api level < 11");
        }
    }




    // Receiver for local broadcasts
    private BroadcastReceiver deviceEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // When the broadcast has no gatewayId, this stays "", and the gateway checks below
            // treat "" as not the current gateway.
            String gatewayId = "";
            String message = intent.getStringExtra("message");
            if (intent.hasExtra("gatewayId")) {
                gatewayId = intent.getStringExtra("gatewayId");
            }

            // Device update
            if (intent.getAction().equals("onDeviceReceived")) { // device update

                String deviceIdTemp = "";
                if (intent.hasExtra("deviceId")) {
                    deviceIdTemp = intent.getStringExtra("deviceId");
                }

                Log.d("DeviceSettingsFragm", "BroadcastReceiver - deviceId: " + deviceIdTemp);
                // For example, a device update for gateway "A" while gateway "B" is current is
                // only logged.
                if (gatewayId.isEmpty() || !gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                    Log.i("DeviceSettingsFragm", "BroadcastReceiver - onDeviceReceived - does not belong to current gateway");
                } else if (deviceIdTemp != null && !deviceIdTemp.isEmpty()) {

                    // If found in cache
                    Device currentDeviceCache = Account.getApiClient().getCurrentGateway().findDevice(deviceIdTemp);
                    if (currentDeviceCache != null) {

                        // Already selected
                        if (!deviceId.isEmpty() && deviceIdTemp.equals(deviceId)) {
                            // The cached instance replaces device, so later menu actions and
                            // determineCurrentValue use the updated data.
                            device = currentDeviceCache;

                            // Set name
                            TextView textViewDeviceSettingsFragmentName = (TextView) linearLayoutDeviceSettingsFragmentHeader.findViewById(R.id.device_settings_fragment_lbl_name);

                            // The label is set only when the name actually differs from the text
                            // already shown.
                            if (!textViewDeviceSettingsFragmentName.getText().toString().equals(currentDeviceCache.getName())) { //update text only if changed
                                textViewDeviceSettingsFragmentName.setText(currentDeviceCache.getName());
                            }


                            //refresh TestButton if siren
                            if (( device.getControlEndpoint().hasCluster("0500") && device.getControlEndpoint().getAppId().equals("0403") ) || ( device.getControlEndpoint().hasCluster("0500") && device.getControlEndpoint().getAppId().equals("0402") && device.getControlEndpoint().hasWarnDeviceCluster() )) {
                                refreshTestButton();
                            }

                        }


                    } else {
                        Log.w("DeviceSettingsFragm", "BroadcastReceiver - onDeviceReceived - currentDevice is null => device not found");
                    }
                } else {
                    Log.w("DeviceSettingsFragm", "BroadcastReceiver - onDeviceReceived - deviceId missing in broadcast");
                }

            }



            else if (intent.getAction().equals("onDeviceListUpdated")) {
                Log.w("DeviceSettingsFragm", "BroadcastReceiver - onDeviceListUpdated - TODO");

            }



            // Close fragment on logout
            else if (intent.getAction().equals("onLogout")) {
                // The fragment is removed through a transaction instead of dismiss, and no
                // canClose() check is made.
                getActivity().getSupportFragmentManager().beginTransaction().remove(DeviceSettingsFragment.this).commit();
            }


            // Back button: ignored
            else if (intent.getAction().equals("onBackPressed")) {

            }


            else if (intent.getAction().equals("onDeviceDeleted")) {

                if (gatewayId.isEmpty() || !gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                    Log.i("DeviceSettingsFragm", "BroadcastReceiver - onDeviceDeleted - does not belong to current gateway");
                } else {

                    String deviceIdTemp = "";
                    if (intent.hasExtra("deviceId")) {
                        deviceIdTemp = intent.getStringExtra("deviceId");
                    }
                    Log.d("DeviceSettingsFragm", "BroadcastReceiver - onDeviceDeleted - deviceId: " + deviceIdTemp);

                    // deviceIdTemp defaults to "", so a broadcast without a deviceId never matches
                    // this fragment's non-empty deviceId.
                    if (deviceId.isEmpty() || !deviceIdTemp.equals(deviceId)) {
                        Log.w("DeviceSettingsFragm", "BroadcastReceiver - onDeviceDeleted - deviceId missing in broadcast");
                    } else {

                        // Closes directly, without asking canClose() and without going through
                        // finishClose.
                        dismiss();

                    }
                }

            }

            else if (intent.getAction().equals("onDeleteDeviceError")) {

                if (!gatewayId.isEmpty() && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getGatewayId() != null && gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                    Log.w("DeviceSettingsFragm", "BroadcastReceiver - onDeleteDeviceError - currentGateway concerned - TODO");
                }

            }


            // UI Commands/States
            else if (intent.getAction().equals("onWsMessageReceived")) {

                // The message is passed as a JS string literal, not as an object. For example,
                // {"a":1} becomes javascript:processReply("{\"a\":1}"), and a null message arrives
                // in the page as the string "null".
                final String processReplyScript = String.format("javascript:processReply(%s);", toJsStringLiteral(message));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The script's return value is not needed, so the callback ignores it.
                    webView.evaluateJavascript(processReplyScript, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                        }
                    });
                    Log.i("DeviceSettingsFragm", "BroadcastReceiver - onWsMessageReceived - js called - evaluateJavascript used");
                } else {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(processReplyScript);
                        }
                    });
                    Log.i("DeviceSettingsFragm", "BroadcastReceiver - onWsMessageReceived - js called - loadUrl used");
                }
                Log.i("DeviceSettingsFragm", "BroadcastReceiver - onWsMessageReceived - js called: " + processReplyScript);

            }


            else if (intent.getAction().equals("onCanCloseReceived")) {

                if (intent.hasExtra("deviceId")) {
                    String deviceIdTemp = intent.getStringExtra("deviceId");

                    if (intent.hasExtra("canClose")) {
                        String canClose = intent.getStringExtra("canClose");

                        if ( canClose != null ) {
                            // Only a reply for this fragment's own deviceId is acted on.
                            if (deviceIdTemp.equals(deviceId)) { //only react if deviceId equals this window's device's deviceId
                                handleCanClose(canClose);
                            } else {
                                Log.w("DeviceSettingsFragm", "BroadcastReceiver - onWsMessageReceived - onCanCloseReceived - deviceId not equal");
                            }
                        } else {
                            Log.w("DeviceSettingsFragm", "BroadcastReceiver - onWsMessageReceived - onCanCloseReceived - canClose is null");
                        }
                    } else {
                        Log.w("DeviceSettingsFragm", "BroadcastReceiver - onWsMessageReceived - onCanCloseReceived - canClose missing");
                    }
                } else {
                    Log.w("DeviceSettingsFragm", "BroadcastReceiver - onWsMessageReceived - onCanCloseReceived - deviceId missing");
                }

            }


            else {
                Log.w("DeviceSettingsFragm", "BroadcastReceiver - NOT IMPLEMENTED ! " + intent.getAction());
            }
        }
    };

    private static String toJsStringLiteral(String value) {
        // quoted and escaped JS string literal; '%' escaped for javascript: URLs
        return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
    }

    /**
     * Receives either the decoded result of evaluateJavascript or the "canClose" extra of a
     * broadcast, and compares it to the yes and no constants ignoring case. Any other value does
     * nothing, so a pending timer still closes the dialog.
     */
    public void handleCanClose(String canClose) {
        if ( canClose != null ) {

            if (canClose.equalsIgnoreCase(Constants.yesValue)) {

                if (timerCanCloseEnabled && timerCanClose != null) {
                    // Cancelling first stops the timer task from calling finishClose a second
                    // time.
                    timerCanClose.cancel(); //cancel if running
                }
                finishClose();

            } else if (canClose.equalsIgnoreCase(Constants.noValue)) {

                if (timerCanCloseEnabled && timerCanClose != null) {
                    timerCanClose.cancel(); //cancel if running
                }

            }
        } else {
            Log.w("DeviceSettingsFragm", "canCLoseReceived - canClose is null");
        }
    }



    /**
     * Reached only from the test menu item, which has a listener only when device and its endpoint
     * exist. "false" sends the emergency alarm action and sets the test title, while "true" or ""
     * sends the stop alarm action and sets the off title. Any other value sends nothing.
     */
    public void onTestClicked(MenuItem item) {

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("deviceId", device.getId());
        parameters.put("endpoint", device.getControlEndpoint().endpoint);
        parameters.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());

        String currentValueString = determineCurrentValue();

        if (currentValueString != null) {

            // Toggle button state
            if (currentValueString.equals("false")) { // Test

                item.setTitle(R.string.menu_test_device);
                parameters.put("action", Constants.emergencyAlarmDeviceAction);

                Log.d("DeviceSettingsFragm", "onTestClicked - testSirenButton - OnClickListener - testSirenButton clicked - " + Constants.emergencyAlarmDeviceAction);
                Account.getSession().sendRequest(Constants.emergencyAlarmDeviceAction, parameters);

            } else if (currentValueString.equals("true") || currentValueString.isEmpty()) { // Off

                item.setTitle(R.string.menu_off_device);
                parameters.put("action", Constants.stopAlarmDeviceAction);

                Log.d("DeviceSettingsFragm", "onTestClicked - testSirenButton - OnClickListener - testSirenButton clicked - " + Constants.stopAlarmDeviceAction);
                Account.getSession().sendRequest(Constants.stopAlarmDeviceAction, parameters);

            }

        } else {
            Log.wtf("DeviceSettingsFragm", "onTestClicked - currentValueString is null");
        }

    }

}
