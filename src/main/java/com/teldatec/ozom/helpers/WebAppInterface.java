/*
 * Exposes methods that JavaScript in a WebView can call, turning them into local broadcasts,
 * navigation on the main activity, or messages to the current gateway. Which constructor is used
 * decides the state. deviceId is set only by the constructor taking a WebView and a device id.
 * canCloseCallback and navigate act only while serverId is empty, so an instance built with a
 * non-empty serverId can only send.
 */
package com.teldatec.ozom.helpers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.MainActivity;
import com.teldatec.ozom.model.Account;

/**
 * Bridge between the javascript of a web view and the app
 */
public class WebAppInterface {
    private Context context;
    private String deviceId;
    private String serverId;
    private WebView webView;

    public WebAppInterface(Context context) {
        this.context = context;
        serverId = "";
    }

    public WebAppInterface(WebView webView) {
        this.webView = webView;
        serverId = "";
    }

    public WebAppInterface(WebView webView, String deviceId) {
        this.webView = webView;
        serverId = "";
        this.deviceId = deviceId;
    }

    public WebAppInterface(WebView webView, String deviceId, String serverId) {
        this.webView = webView;
        this.serverId = "";
        this.serverId = serverId;
    }

    /**
     * Broadcast the canClose value received via javascript
     */
    @JavascriptInterface
    public void canCloseCallback(String value) {
        // The broadcast carries this instance's deviceId together with the value received from
        // JavaScript.
        if (serverId != null &&serverId.isEmpty()) {
            if(value != null) {
                Log.i("WebAppInterface", "canCloseCallback - value: " + value);
                Intent intent = new Intent("onCanCloseReceived");
                intent.putExtra("deviceId", deviceId);
                intent.putExtra("canClose", value);

                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            }
        }
    }

    /**
     * Show view via javascript
     */
    @JavascriptInterface
    public void navigate(String page) {
        Log.i("WebAppInterface", "navigate");
        if (serverId != null &&serverId.isEmpty()) {
            if(page == null) {
                Log.i("WebAppInterface", "navigate - page == null");
            } else {
                Log.i("WebAppInterface", "navigate - page: " + page);
                // Requires the current activity to be a MainActivity; any other activity makes
                // this cast throw ClassCastException.
                MainActivity currentActivity = (MainActivity) App.currentActivity;
                // "colorPicker" and "groups" have dedicated views; any other page name goes to
                // showPage together with the device id.
                if(page.equals("colorPicker")) {
                    currentActivity.showColorPicker(deviceId);
                } else if(page.equals("groups")) {
                    currentActivity.showDevice(deviceId, "");
                } else {
                    currentActivity.showPage(deviceId, page);
                }
            }
        }
    }

    /**
     * Send basic string to API via javascript
     */
    @JavascriptInterface
    public void send(String toast) {
        // Does nothing when no gateway is selected. Otherwise the string is sent together with
        // serverId.
        if(Account.getApiClient().getCurrentGateway() != null) {
            Account.getApiClient().getCurrentGateway().sendMessage(toast, serverId);
        }
    }
}
