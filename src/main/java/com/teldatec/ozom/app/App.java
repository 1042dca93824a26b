/*
 * Holds process-wide state and helpers for the app as a static hub. onCreate fills in the shared
 * context, the system managers, the version data, the push registration id, the websocket session
 * and the time-zone table, and the static helpers read these afterwards. Activities report
 * themselves through setCurrentActivity and onPause, which track the foreground screen, dismiss
 * the shared popups and start a five-second timer that closes the connection when it runs out.
 * Settings and credentials are stored as strings in two private preference files, one named after
 * MainActivity and one after LoginActivity. The URL builders, temperature conversion, popups and
 * logging rely on fields that onCreate must have set first.
 */
package com.teldatec.ozom.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.teldatec.ozom.helpers.NotificationTask;
import com.teldatec.ozom.helpers.Version;
import com.teldatec.ozom.helpers.views.ClickableUrlSpan;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Constants;
import com.teldatec.ozom.websocket.WebSocketOperationManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Application subclass whose static fields are shared by every screen. Most of them are set in
 * onCreate, so static helpers that read appContext, appName, connectivityManager or the session
 * should only be called after the application has been created.
 */
@SuppressLint("DefaultLocale")
public class App extends Application{

    /**
     * Built in onCreate from the app name, version name, version code and API level, and sent as
     * the "agent" login parameter; it stays empty until then.
     */
    public static String userAgent = "";
    public static Context appContext;

    /**
     * Set to true by setCurrentActivity and to false by onPause. checkConnectivity uses it to
     * choose between showing a dialog and restarting at the login screen.
     */
    public static boolean isForeground = false;

    /**
     * Marker strings set in onCreate. log prints a message equal to one of them without the usual
     * line break, and prints the percent marker after "null" when the message is null.
     */
    public static String bulletPrefix, dashPrefix, percentPrefix, externalDataDir;
    /**
     * Gate for logDebug and log; while it is false, neither of them writes anything.
     */
    public static boolean debugEnabled = false;

    /**
     * Filled from the package info in onCreate. A failing lookup leaves the empty name and code 0,
     * which then appear in the user agent and in every URL built here.
     */
    public static String appVersionName = "";
    public static Integer appVersionCode = 0;

    /**
     * Account snapshots built around the session. logout replaces logoutAccount with a fresh one
     * before it clears the username and password.
     */
    public static Account logoutAccount, defaultAccount;

    /**
     * The activity last reported as resumed, or null after onPause. Popups, dialogs and
     * connectivity checks use it as their host.
     */
    public static Activity currentActivity;
    /**
     * Cached push registration id, loaded from preferences in onCreate or set by the background
     * registration; an empty value means there is no usable registration.
     */
    private static String registrationId;
    private com.google.android.gms.gcm.GoogleCloudMessaging gcm;
    public static ConnectivityManager connectivityManager;
    public static NotificationManager notificationManager;
    public static String appName;

    /**
     * Preference keys. The registration id is stored together with the version code it was
     * obtained under, so loadRegistrationId can discard it after an update.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Created lazily by onPause and reused afterwards; when it finishes, it closes the session
     * connection.
     */
    public static CountDownTimer countDownTimer;
    /**
     * True from the timer's first tick until the timer finishes or is cancelled. It stops onPause
     * from restarting a countdown that is already running.
     */
    private static boolean countdownRunning = false;
    public static boolean pendingRelogin = false;

    /**
     * Fallback returned by isPairingPopupShowAgain when the stored value is not exactly "true" or
     * "false".
     */
    private static boolean defaultPairingShowAgain = true;

    /**
     * Fallbacks for the notification, vibration and sound getters, used under the same rule;
     * getSoundChosen falls back to defaultSound when nothing is stored.
     */
    private static boolean defaultNotificationAllowed = true;
    private static boolean defaultVibrationAllowed = true;
    private static boolean defaultSoundAllowed = true;
    private static String defaultSound = "alert";

    /**
     * Builds the unit table lazily on the first call. The LinkedHashMap keeps "C" before "F", so
     * callers that list the entries see them in that order.
     */
    public static HashMap<String, String> getTemperatureUnits() {
        if (temperatureUnits == null) {
            temperatureUnits = new LinkedHashMap<String, String>();
            temperatureUnits.put("C", "Celsius");
            temperatureUnits.put("F", "Fahrenheit");
        }
        return temperatureUnits;
    }

    private static LinkedHashMap<String, String> temperatureUnits;

    /**
     * Loaded from the timezones XML resource by loadTimeZones and null until that has run. Its
     * insertion order is the index used by getTimeZoneIdAt, getTimeZoneNameAt and
     * determineIndexFromTimezone.
     */
    public static LinkedHashMap<String, String> timeZones;

    private static ArrayList<Object> pendingObjects = new ArrayList<Object>();

    /**
     * Single shared windows: showPopup owns errorPopup and showDialog owns infoPopup, and each
     * call replaces the previous window. onPause dismisses both.
     */
    public static PopupWindow errorPopup, infoPopup;
    /**
     * Held weakly so that the connection-lost dialog does not keep its activity alive.
     */
    public static WeakReference<ProgressDialog> connectionDialog;

    public enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }
    /**
     * Cache filled by getTracker, holding at most one tracker per type.
     */
    static HashMap<TrackerType, Tracker> trackers = new HashMap<>();

    /**
     * Set by checkAndStoreVersionName when no version was stored or when the running version
     * compares higher than the stored one.
     */
    public static boolean newVersionAvailable = false;
    public static boolean secondaryFlag = false;

    /**
     * Session manager created in onCreate and returned by getAccount; every Account built in this
     * class wraps it.
     */
    private static WebSocketOperationManager account;

    /**
     * If play services.jar is compatible with this application or not
     * @return false if it is not supported
     */
    private boolean checkPlayServices() {
        boolean returnBoolean = true;
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // A status of 0 is success in Play services result codes, and any other status ends with
        // false. A recoverable error needs a current activity to host its dialog. An unrecoverable
        // one finishes MainActivity if that screen is the current one.
        if (status != 0) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                if (App.currentActivity != null) {
                    GooglePlayServicesUtil.getErrorDialog(status,
                            App.currentActivity,
                            9000)
                            .show();
                }
                else {
                    Log.d("App", "checkPlayServices - currentActivity is null");
                }
            }
            else {
                Log.i("App", "This device is not supported.");
                if (App.currentActivity != null) {
                    if (App.currentActivity instanceof MainActivity) {
                        App.currentActivity.finish();
                    }
                }
                else {
                    Log.d("App", "checkPlayServices - currentActivity is null");
                }
            }
            returnBoolean = false;
        }
        return returnBoolean;
    }

    /**
     * Registration runs off the main thread because the register call blocks on the network. The
     * raw AsyncTask hands doInBackground an Object array; since execute receives a Void array, the
     * cast there succeeds.
     */
    private void registerGcm(){
        new AsyncTask() {

            protected String registerInBackground(Void... voids) {

                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(App.appContext);
                    }
                    // On success, the id is kept in the static field and then stored with the
                    // current version code. An IOException leaves the previous value in place and
                    // only changes the message that gets logged.
                    registrationId = gcm.register(new String[]{"YOUR_GCM_SENDER_ID"});

                    msg = "Device registered";

                    storeRegistrationId(App.appContext, registrationId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            protected void onRegistered(String msg) {
                Log.e("App", "Message onpostexec:" + msg);
            }

            @Override
            protected Object doInBackground(Object[] o) {
                return registerInBackground((Void[])o);
            }

            @Override
            protected void onPostExecute(Object o) {
                onRegistered((String)o);
            }

        }.execute(new Void[]{null, null, null});
    }

    private void loadTimeZones() throws IOException, XmlPullParserException {
        // A fresh map replaces any earlier table, so a failed or partial parse leaves only the
        // zones read up to that point.
        timeZones = new LinkedHashMap<String, String>();

        // When resources are not available, nothing is parsed and the table stays empty but not
        // null.
        XmlResourceParser xrp = getResources() != null ? getResources().getXml(R.xml.timezones_conf) : null;
        if (xrp != null) {
            try {
                // The first next() moves past the start of the document, so the loop begins at the
                // first element.
                xrp.next();
                int eventType = xrp.getEventType();
                String name;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    name = xrp.getName();
                    if (eventType == XmlPullParser.START_TAG) {

                        // Only zone elements that carry both a name and a value attribute are
                        // kept. A repeated name overwrites the value but keeps the position of its
                        // first occurrence, because putting an existing key again does not change
                        // LinkedHashMap order.
                        if (name.equalsIgnoreCase("zone")) {
                            String timezoneName = xrp.getAttributeValue(null, "name");
                            String timezoneValue = xrp.getAttributeValue(null, "value");
                            if (timezoneName != null && timezoneValue != null) {
                                timeZones.put(timezoneName, timezoneValue);
                            }
                        }
                    }
                    eventType = xrp.next();
                }
            } finally {
                // Closing the parser in finally releases it even when parsing throws; the
                // exception still reaches loadTimeZonesSafely.
                xrp.close();
            }
        }
        else {
            Log.w("App", "getTimeZonesFromXML - not yet possible");
        }
    }

    /**
     * Rounds a double number to the given number of decimal places.
     */
    public static double roundTo(double unroundedNumber, int commaPlaces) {
        // For example, roundTo(21.456, 1) uses the factor 10: 214.56 rounds to 215, and 215
        // divided by 10 gives 21.5. Halves round up as Math.round does, so 2.25 becomes 22.5, then
        // 23, then 2.3.
        int scaleDownDecimalPlaces = (int) Math.pow(10, commaPlaces);
        return (double) Math.round(unroundedNumber * scaleDownDecimalPlaces) / scaleDownDecimalPlaces;
    }

    public static synchronized Tracker getTracker(TrackerType trackerId) {
        // Synchronized so that two threads cannot both create and store a tracker for the same
        // type. Only APP_TRACKER and GLOBAL_TRACKER create one; for ECOMMERCE_TRACKER nothing is
        // cached, and every call returns null.
        Tracker tracker = null;
        if (!trackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(appContext);
            if (trackerId == TrackerType.APP_TRACKER) {
                tracker = analytics.newTracker("UA-00000000-0");
            } else if (trackerId == TrackerType.GLOBAL_TRACKER) {
                tracker = analytics.newTracker(R.xml.global_tracker);
            }

            if (tracker != null) {
                tracker.b("vendor");
                tracker.a(false);
                tracker.c(true);
                tracker.b(true);
                trackers.put(trackerId, tracker);
            }
        }

        // Later calls return the cached instance, so the setup above runs once per type.
        return trackers.get(trackerId);
    }

    public static WebSocketOperationManager getAccount() {
        return account;
    }

    public static Object findKeyByValue(Map<? extends Object, ? extends Object> map, Object value)
    {
        // Scans the keys in the map's iteration order and returns the first key whose value equals
        // the given one, so with duplicate values the result depends on that order. A null map, a
        // null value or no match gives null.
        if (map != null && value != null) {
            for (Object o : map.keySet()) {
                if (map.get(o).equals(value)) {
                    return o;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    public static String getTimeZoneIdAt(int index) {
        // Null means the table was never loaded, while an index at or past the end gives an empty
        // string. Index i here names the same zone as getTimeZoneNameAt(i) and the index from
        // determineIndexFromTimezone, since all of them follow insertion order.
        if (timeZones == null) {
            return null;
        }
        else if (index < App.timeZones.size()){
            return timeZones.keySet().toArray()[index].toString();
        }
        else {
            return "";
        }
    }

    /**
     * Returns the value stored under the i-th key, so this method and getTimeZoneIdAt(i) describe
     * the same zone.
     */
    public static String getTimeZoneNameAt(int index) {
        if (timeZones == null) {
            return null;
        }
        else if (index < App.timeZones.size()) {
            return timeZones.values().toArray()[index].toString();
        }
        else {
            return "";
        }
    }

    /**
     * Gets the current registration ID for application on GCM service.
     * <p/>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     * registration id.
     */
    private String loadRegistrationId(Context context) {
        // getAppPreferences returns null for a null context, so a non-null context is needed
        // before getString is called.
        SharedPreferences prefs = getAppPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("App", "getRegistrationId - Registration not found.");
            return "";
        }
        else {
            // Check if app was updated; if so, it must clear the registration ID
            // since the existing regID is not guaranteed to work with the
            // new app version.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            // getAppVersionCode throws a RuntimeException if the package cannot be found.
            int currentVersion = getAppVersionCode(context);
            if (registeredVersion != currentVersion) {
                Log.i("App", "getRegistrationId - App version changed.");
                return "";
            }
            else {
                return registrationId;
            }
        }
    }

    /**
     * Reads from the login preference file; a missing or empty value is returned as an empty
     * string.
     */
    public static String getCredential(Context context, String key) {
        SharedPreferences prefs = getLoginPreferences(context);
        String result = prefs.getString(key, "");
        if (result.isEmpty()) {
            Log.i("App", "Credential " + key + " not found.");
            return "";
        }
        return result;
    }

    public static String convertTemperature(String centigrades, String wantedType) {
        double temperatureConverted = 0.0;
        // Rounds the input to hundredths before converting: "21.456" times 100 is 2145.6, which
        // rounds to 2146, is stored as a short and is then divided back to 21.46.
        short temperatureRounded = (short) Integer.parseInt(String.valueOf(Math.round(Float.parseFloat(centigrades) * 100)), 10);

        temperatureConverted = (double) ((double) temperatureRounded) / 100d;
        // Any wanted type other than "F", in any case, including null or empty, leaves the value
        // in Celsius.
        if (wantedType != null && !wantedType.isEmpty()) {
            if (wantedType.equalsIgnoreCase("F")) {
                temperatureConverted =  (temperatureConverted * 1.8) + 32;
            }
        }
        // For example, 21.46 gives "21.5" in Celsius. For "F" it gives 21.46 × 1.8 + 32 = 70.628,
        // which is returned as "70.6".
        return String.valueOf(roundTo(temperatureConverted,1));
    }

    public static String buildRompUrl (String rapp, String gatewayId, String branch) {
        String url = "";
        // The host comes from the session status text. When that text matches none of the known
        // hosts, the host is empty, no URL is built and an empty string is returned.
        String tempServerHost = getServerHost();
        if (!tempServerHost.isEmpty()) {
            // The result holds the /romp/ path on that host, then platform=a, the optional rapp
            // and gatewayId, gostVersion, the optional branch, the encoded username, and a
            // trailing "#".
            url += "https://";
            url += tempServerHost;
            url += "/romp/";
            url += "?platform=a";

            // Values other than the username are appended as given, without URL encoding, so
            // callers must pass URL-safe text. A null or empty rapp, gatewayId or branch is left out.
            if (rapp != null && !rapp.isEmpty()) {
                url += "&rapp=" + rapp;
            }

            if (gatewayId != null && !gatewayId.isEmpty()) {
                url += "&gatewayId=" + gatewayId;
            }

            // gostVersion is added unconditionally as the version name and code joined by a dash;
            // for example, name 2.1 with code 35 gives gostVersion=2.1-35.
            url += "&gostVersion=" + appVersionName + "-" + appVersionCode;

            if (branch != null && !branch.isEmpty()) {
                url += "&branch=" + branch;
            }

            // A null username is left out. If encoding fails, the error is only printed and the
            // parameter is dropped.
            if (Account.getUsername() != null) {
                try {
                    url += "&username=" + URLEncoder.encode(Account.getUsername(), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            url += "#";
        }

        return url;
    }

    /**
     * Requires a known host and non-empty deviceId, applicationId and endpointId; task must be
     * non-null but may be empty. If any check fails, the result is an empty string. All values are
     * appended without URL encoding.
     */
    public static String buildTaskUrl (String task, String deviceId, String applicationId, String endpointId) {
        String url = "";
        String tempServerHost = getServerHost();
        if (!tempServerHost.isEmpty()
                && task != null
                && deviceId != null && !deviceId.isEmpty()
                && applicationId != null && !applicationId.isEmpty()
                && endpointId != null && !endpointId.isEmpty()) {

            url +=  "https://";
            url += tempServerHost;
            url += "/romp/";
            url += "?platform=a";
            url += "&gostVersion=" + appVersionName + "-" + appVersionCode;
            url += "&task=" + task;
            url += "&deviceId=" + deviceId;
            url += "&appId=" + applicationId;
            url += "&endpoint=" + endpointId;
        }

        return url;
    }

    public static String buildDeviceUrl (String task, String deviceId, String applicationId, String endpointId, String deviceName, String gatewayId, String userName, String branch) {
        // Builds on buildTaskUrl, so an empty base URL means one of its checks failed, and nothing
        // is appended.
        String url = App.buildTaskUrl(task, deviceId, applicationId, endpointId);

        // The extra parameters are added all together or not at all. deviceName may be empty but
        // not null, while gatewayId, userName and branch must be non-empty.
        if (!url.isEmpty() && deviceName != null && gatewayId != null && !gatewayId.isEmpty() && userName != null && !userName.isEmpty() && branch != null && !branch.isEmpty()) {
            String encodedDeviceName = "";
            String encodedUserName = "";
            try {
                // The device name and the user name are URL-encoded. Every JVM supports UTF-8, so
                // the empty defaults are kept only if that encoding were missing.
                encodedDeviceName = URLEncoder.encode(deviceName, "utf-8");
                encodedUserName = URLEncoder.encode(userName, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            url += "&deviceName=" + encodedDeviceName;
            url += "&gatewayId=" + gatewayId;
            url += "&userName=" + encodedUserName;
            url += "&branch=" + branch;
        }
        return url;
    }

    /**
     * Called as activities resume. It marks the app as being in the foreground, and for the main,
     * login and account-creation screens it asks the session to send the login command once it is
     * connected.
     */
    public static void setCurrentActivity(Activity activity) {
        isForeground = true;
        currentActivity = activity;
        if (currentActivity != null &&
                (currentActivity.getClass().equals(MainActivity.class) || currentActivity.getClass().equals(LoginActivity.class) || currentActivity.getClass().equals(CreateAccountActivity.class))) {
            if (Account.getSession() != null) {
                // An already open socket is only logged; the login command is still queued.
                if (WebSocketOperationManager.client != null && WebSocketOperationManager.client.webSocket != null && WebSocketOperationManager.client.webSocket.isOpen()) {
                    Log.w("App", "onResume - activity is " + currentActivity.getClass() + ", websocket connection is already open, still  attempt open connection and login");
                }

                Log.d("App", "onResume - activity is " + currentActivity.getClass() + ", attempt open connection and login");
                Account.getSession().sendWhenConnected(Constants.loginCommand);
            } else {
                Log.wtf("App", "onResume - activity is " + currentActivity.getClass() + ", account.getWsom() is null");
            }
        }
        else {
            Log.d("App", "onResume - " + (currentActivity == null ? "activity is null" : "activity is of class: " + currentActivity.getClass()));
        }
    }

    /**
     * Writes one string setting into the app preference file. The lookup beforehand only decides
     * whether the log says the key is new or being replaced.
     */
    private static void saveGcmSetting(Context context, String nameToLookFor, String valueForName){
        final SharedPreferences prefs = getAppPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        String gcmSetting = getGcmSetting(context, nameToLookFor);
        if(gcmSetting==null || gcmSetting.isEmpty()){
            Log.i("App", "Extending GCMNotificationSetting: " + nameToLookFor);
        }
        else{
            Log.i("App", "Overriding GCMNotificationSetting: " + nameToLookFor);
        }

        editor.putString(nameToLookFor, valueForName);
        // apply writes to disk asynchronously, but later reads in this process already see the new
        // value.
        editor.apply();
    }

    /**
     * Stores the username, the password as given under the "md5password" key, and the websocket
     * URL in the login preference file. Nothing is written when the context is null.
     */
    public static void saveCredentials(Context context, String username, String password, String wsUrl) {
        // save user credentials
        final SharedPreferences prefs = getLoginPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("username", username);
            editor.putString("md5password", password);
            editor.putString("wsurl", wsUrl);
            editor.apply();
        }
    }

    /**
     * Copies the text into a new spannable so its spans can be changed, then replaces every
     * URLSpan with a ClickableUrlSpan over the same character range. Text without links is set
     * back unchanged.
     */
    public static void makeLinksClickable(TextView textView) {
        Spannable spannable =  new SpannableString(textView.getText());
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);

        for (URLSpan span : spans) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            ClickableUrlSpan clickableUrlSpan = new ClickableUrlSpan(span.getURL());
            spannable.setSpan(clickableUrlSpan, start, end, 0);
        }

        textView.setText(spannable);
    }

    /**
     * Info-level shortcut for log; the debug check is repeated inside log.
     */
    public static void logDebug(Object stringOrException) {
        if(debugEnabled) {
            log(stringOrException, false);
        }
    }

    /**
     * Does nothing unless debugEnabled is true. An exception argument forces error level. The
     * class, method and line shown in the output are taken from a fixed frame of the current
     * thread's stack trace.
     */
    public static void log(Object stringOrException, boolean forceLogAsError) {
        if(debugEnabled) {
            String output = "";
            if (stringOrException == null) {
                output += "null " + percentPrefix;
            } else {
                if (stringOrException instanceof Exception) {
                    forceLogAsError = true;
                    StackTraceElement[] trace = ((Exception) stringOrException).getStackTrace();
                    output += "Exception at " + trace[2].getFileName() + " line " + trace[2].getLineNumber() + ": " + stringOrException;
                } else {
                    output = stringOrException.toString();
                }
            }
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            String fileName = trace[4].getClassName();
            fileName = fileName.substring(fileName.lastIndexOf('.') + 1);
            String lastChar = "";
            // A message that is just one of the prefix markers stays on the same line as the
            // thread id; any other message starts on a new, indented line.
            if (output.equals(dashPrefix) || output.equals(bulletPrefix) || output.equals(percentPrefix)) {
                lastChar = "";
            } else {
                lastChar = "\n\t";
            }
            // For example, the message "done" on thread 1 becomes "T[1] ", followed by a newline
            // and a tab, then "done".
            output = "T[" + Thread.currentThread().getId() + "] " + lastChar + output;
            if (forceLogAsError) {
                // The tag is the lowercased app name plus " position", so appName must be set
                // before any message is written.
                Log.e(appName.toLowerCase() + " position", "at " + fileName + "." + trace[4].getMethodName() + "(" + fileName + ".java:" + trace[4].getLineNumber() + ") " + output);
            } else {
                Log.i(appName.toLowerCase() + " position", "at " + fileName + "." + trace[4].getMethodName() + "(" + fileName + ".java:" + trace[4].getLineNumber() + ") " + output);
            }
        }
    }

    /**
     * Stored as a string under "soundchosen"; getSoundChosen falls back to the default sound when
     * nothing is stored.
     */
    public static void setSoundChosen(String uri){
        saveGcmSetting(appContext, "soundchosen", uri);
    }

    public static void showErrorPopup(String titleText, String messageText, View view) {
        showPopup("error", titleText, messageText, view);
    }

    public static void showDialog(String titleText, String messageText, View view, View.OnClickListener cancelListener, View.OnClickListener agreeListener) {
        // The empty strings select the String overload, which wraps them into empty Spanned
        // labels, so both buttons keep the texts from the layout.
        showDialog(titleText, messageText, view, cancelListener, agreeListener, "", "");
    }

    public static void showDialog(String titleText, String messageText, View view, View.OnClickListener cancelListener, View.OnClickListener agreeListener, Spanned cancelString, Spanned agreeString) {
        showDialog(titleText, messageText, view, cancelListener, agreeListener, cancelString, agreeString, null, null);
    }

    /**
     * Requires currentActivity to be set and the title, message and both labels to be non-null. An
     * empty title, message or label leaves the layout's text in place.
     */
    public static void showDialog(String titleText, String messageText, View view, View.OnClickListener cancelListener, View.OnClickListener agreeListener, Spanned cancelString, Spanned agreeString, CompoundButton.OnCheckedChangeListener onCheckedListener, String showAgainCheckboxDescription) {
        // Only one info dialog exists at a time: a showing one is dismissed before the new window
        // replaces the shared field.
        if (App.infoPopup != null && App.infoPopup.isShowing()) {
            App.infoPopup.dismiss();
        }

        LayoutInflater layoutInflater = App.currentActivity.getLayoutInflater();
        View customInfoDialog = layoutInflater.inflate(R.layout.custom_dialog, null, false);
        // -1 is MATCH_PARENT for both width and height, so the popup covers the whole window.
        App.infoPopup = new PopupWindow(customInfoDialog, -1, -1);

        TextView customDialogTitle = (TextView)customInfoDialog.findViewById(R.id.custom_dialog_textView_title);
        if(!titleText.isEmpty()){
            customDialogTitle.setText(titleText);
        }

        TextView customDialogText = (TextView)customInfoDialog.findViewById(R.id.custom_dialog_textView_text);
        if(!messageText.isEmpty()) {
            customDialogText.setText(messageText);
        }

        Button customDialogAgree = (Button)customInfoDialog.findViewById(R.id.button_custom_dialog_agree);
        if(agreeString.length() > 0) {
            customDialogAgree.setText(agreeString);
        }

        Button customDialogCancel = (Button)customInfoDialog.findViewById(R.id.button_custom_dialog_cancel);
        if(cancelString.length() > 0) {
            customDialogCancel.setText(cancelString);
        }

        // Without a cancel listener, the cancel button just dismisses this dialog. The agree
        // listener is set as given and may be null.
        if(cancelListener == null) {
            cancelListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App.infoPopup.dismiss();
                }
            };
        }
        customDialogCancel.setOnClickListener(cancelListener);
        customDialogAgree.setOnClickListener(agreeListener);

        // The show-again bar is shown only when a checked-change listener is given, and its
        // description text is replaced only when one is passed.
        if (onCheckedListener != null) {
            LinearLayout customDialogBarCenterBottom = (LinearLayout) customInfoDialog.findViewById(R.id.custom_dialog_bar_center_bottom);
            customDialogBarCenterBottom.setVisibility(View.VISIBLE);
            CheckBox customDialogCheckboxShowAgain = (CheckBox) customDialogBarCenterBottom.findViewById(R.id.checkBox_show_again);
            customDialogCheckboxShowAgain.setOnCheckedChangeListener(onCheckedListener);
            if (showAgainCheckboxDescription != null) {
                TextView customDialogCheckboxDescription = (TextView) customDialogBarCenterBottom.findViewById(R.id.textView_show_again);
                customDialogCheckboxDescription.setText(showAgainCheckboxDescription);
            }
        }

        // A focusable popup receives key input such as back presses.
        App.infoPopup.setFocusable(true);
        App.infoPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Without an anchor view, the dialog is built but never shown.
        if (!App.infoPopup.isShowing()) {
            if (view == null) {
                Log.d("App", "showInfoDialog - SHOW!: view is null");
            }
            else {
                App.infoPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
            }
        }
    }


    /**
     * Wraps the plain labels in SpannedString so that every overload ends in the Spanned variant.
     */
    public static void showDialog(String titleText, String messageText, View view, View.OnClickListener cancelListener, View.OnClickListener agreeListener, String cancelString, String agreeString) {
        showDialog(titleText, messageText, view, cancelListener, agreeListener, new SpannedString(cancelString),new SpannedString(agreeString), null, null);
    }

    public static void showDialog(String titleText, String messageText, View view, View.OnClickListener cancelListener, View.OnClickListener agreeListener, String cancelString, String agreeString, CompoundButton.OnCheckedChangeListener onCheckedListener, String showAgainCheckboxDescription) {
        showDialog(titleText, messageText, view, cancelListener, agreeListener, new SpannedString(cancelString),new SpannedString(agreeString), onCheckedListener, showAgainCheckboxDescription);
    }

    /**
     * A kind of "info" gives a white-on-blue rounded cancel button, and "error" gives red text
     * with no background; any other kind keeps the layout's style.
     */
    public static void showPopup(String kind, String titleText, String messageText, final View anchor) {
        try {
            // A failure while dismissing is only logged. The finally block clears the field, so a
            // new window is built either way.
            if (App.errorPopup != null && App.errorPopup.isShowing()) {
                App.errorPopup.dismiss();
            }
        }
        catch (Exception e) {
            Log.d("App", "showPopup - App.popupWindowError.dismiss() resulted in an exception");
        }
        finally {
            App.errorPopup = null;
        }

        // Without a current activity, nothing is inflated and errorPopup stays null.
        if (App.currentActivity == null) {
            Log.w("App", "showPopup - App.currentActivity is null" );
        }
        else {
            LayoutInflater layoutInflater = App.currentActivity.getLayoutInflater();
            View customInfoDialog = layoutInflater.inflate(R.layout.error_popup, null, false);
            App.errorPopup = new PopupWindow(customInfoDialog, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            TextView popupTextTitle = (TextView) customInfoDialog.findViewById(R.id.error_popup_textView_title);
            if (!titleText.isEmpty()) {
                popupTextTitle.setText(titleText);
            }

            TextView popupTextText = (TextView) customInfoDialog.findViewById(R.id.error_popup_textView_text);
            if (!messageText.isEmpty()) {
                popupTextText.setText(messageText);
            }

            Button customDialogCancel = (Button) customInfoDialog.findViewById(R.id.button_error_popup_cancel);

            if (kind.equals("info")) {
                customDialogCancel.setTextColor(App.currentActivity.getResources().getColor(R.color.white));
                customDialogCancel.setBackgroundResource(R.drawable.button_style_blue_rounded);
            }
            else if(kind.equals("error")) {
                customDialogCancel.setTextColor(App.currentActivity.getResources().getColor(R.color.red_corp));
                customDialogCancel.setBackgroundResource(0);
            }

            customDialogCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App.errorPopup.dismiss();
                }
            });

            App.errorPopup.setFocusable(true);
            App.errorPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (!App.errorPopup.isShowing()) {
                try {
                    if (anchor == null) {
                        Log.d("App", "showErrorPopup - SHOW!: view is null");
                    } else {
                        // Showing the popup is posted to the anchor's queue rather than done
                        // immediately, so it runs on the UI thread after the current work; a
                        // failure at that point is only logged.
                        anchor.post(new Runnable() {
                            public void run() {

                                if (anchor != null) {
                                    try {
                                        App.errorPopup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
                                    } catch (Exception e) {
                                        Log.d("App", "showPopup - Attempt to show popup resulted in an exception");
                                    }
                                } else {
                                    Log.wtf("App", "showErrorPopup - popup anchor fView is null");
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.d("App", "showPopup - Attempt to show popup resulted in an exception");
                }
            }
        }
    }

    /**
     * Stored as "true" or "false"; isPairingPopupShowAgain reads it back.
     */
    public static void setPairingPopupShowAgain(boolean pairingShowAgain) {
        saveGcmSetting(appContext, "pairing_popup_show_again", String.valueOf(pairingShowAgain));
    }

    /**
     * Treats the input as a whole number of hundredths: "2150" rounds to 2150, and dividing by 100
     * gives 21.5. For "F" this becomes 21.5 × 1.8 + 32 = 70.7.
     */
    public static float convertTemperatureFloat(String centigrads, String wantedType) {
        short numericVal = (short) Integer.parseInt(String.valueOf(Math.round(Float.parseFloat(centigrads) * 1)), 10);

        double convertedDouble = (double) ((double) numericVal) / 100d;

        if (wantedType != null && !wantedType.isEmpty()) {
            if (wantedType.equalsIgnoreCase("F")) {
                convertedDouble =  (convertedDouble * 1.8) + 32;
            }
        }
        return Float.valueOf(String.valueOf(roundTo(convertedDouble,1)));
    }

    public static int determineIndexFromTimezone(String ZoneId){
        int result = -1;

        // Returns -1 for an unloaded or empty table, a null or empty id, or an id that is not in
        // the table.
        if (App.timeZones == null || App.timeZones.size() <= 0 || ZoneId == null || ZoneId.isEmpty()) {
            Log.w("App", "determineIndexFromTimezoneString - App.timeZonesHashMap == null ? " + (App.timeZones == null) + " || App.timeZonesHashMap.size() <= 0 || timezone == null ? " + (ZoneId == null) + " || timezone.isEmpty()" );
        }
        else {
            if (App.timeZones.containsKey(ZoneId)) {
                //convert TimeZone LinkedHashMap into a list which is searchable by index
                List<String> valueList = new ArrayList<>(App.timeZones.keySet());

                // indexOf gives the insertion position, which is the same index that
                // getTimeZoneIdAt maps back to the id.
                result = valueList.indexOf(ZoneId);

            } else {
                Log.w("App", "determineIndexFromTimezoneString - App.timeZonesHashMap.containsValue(timezone) is false");
            }
        }

        return result;
    }

    /**
     * Preference file named after MainActivity's simple name, holding the push registration and
     * the notification settings; a null context gives null.
     */
    private static SharedPreferences getAppPreferences(Context context) {
        SharedPreferences prefs = null;
        if (context != null && MainActivity.class != null && MainActivity.class.getSimpleName() != null) {
            prefs = context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        }

        return prefs;
    }

    public static String getRegistrationId() {
        return registrationId;
    }

    /**
     * A missing or empty value comes back as an empty string.
     */
    private static String getGcmSetting(Context context, String key){
        SharedPreferences prefs = getAppPreferences(context);
        String result = prefs.getString(key, "");
        if (result.isEmpty()) {
            Log.i("App", "getGCMNotificationSetting - notificationSetting " + key + " not found.");
            return "";
        }

        return result;
    }

    public static void showInfoPopup(String titleText, String messageText, View view) {
        showPopup("info", titleText, messageText, view);
    }

    public static void setNotificationAllowed(boolean areNotificationsAllowed) {
        saveGcmSetting(appContext, "notificationallowed", String.valueOf(areNotificationsAllowed));
    }

    /**
     * A missing package is turned into an unchecked RuntimeException.
     */
    private static int getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Computes 10 to the power of pitch/10000, subtracts 1 and rounds the result: "0" gives "0",
     * "10000" gives "9" and "20000" gives "99".
     */
    public static String toLinearValue(String pitch) {
        return  String.valueOf((Math.round((Math.pow(10, (Double.parseDouble(pitch)) / 10000) - 1))));
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // Saving the version code together with the id is what lets loadRegistrationId reject the
        // id after an update.
        final SharedPreferences prefs = App.getAppPreferences(context);
        int appVersion = getAppVersionCode(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }

    public static void setVibrationAllowed(boolean areVibrationsAllowed) {
        saveGcmSetting(appContext, "vibrationallowed", String.valueOf(areVibrationsAllowed));
    }

    /**
     * Only the exact strings "true" and "false" count; anything else, including an empty value,
     * returns the default of true.
     */
    public static boolean isPairingPopupShowAgain() {
        String result = getGcmSetting(appContext, "pairing_popup_show_again");
        if (result == null || result.isEmpty() || !(result.equals("true") || result.equals("false"))) {
            return defaultPairingShowAgain;
        }
        else {
            return Boolean.valueOf(result);
        }
    }

    /**
     * Separate preference file named after LoginActivity, holding the credentials, the websocket
     * URL, the stored version name and the run count.
     */
    private static SharedPreferences getLoginPreferences(Context context) {
        SharedPreferences prefs = null;
        if (context != null && LoginActivity.class != null && LoginActivity.class.getSimpleName() != null) {
            prefs = context.getSharedPreferences(LoginActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static void setSoundAllowed(boolean areSoundsAllowed) {
        saveGcmSetting(appContext, "soundallowed", String.valueOf(areSoundsAllowed));
    }

    /**
     * Parses the value the same way as isPairingPopupShowAgain, with a default of true.
     */
    public static boolean isNotificationAllowed() {
        String result = getGcmSetting(appContext, "notificationallowed");
        if (result == null || result.isEmpty() || !(result.equals("true") || result.equals("false"))) {
            return defaultNotificationAllowed;
        }
        else {
            return Boolean.valueOf(result);
        }
    }

    /**
     * Called when an activity pauses. It clears the foreground flag and the current activity, and
     * dismisses both shared popups. When resetTimer is true, the five-second timer starts unless
     * it is already counting down.
     */
    public static void onPause(boolean resetTimer) {
        App.isForeground = false;
        if (App.errorPopup != null && App.errorPopup.isShowing()) {
            App.errorPopup.dismiss();
            Log.d("App", "onPause - popupWindowError dismissed");
        }

        if (App.infoPopup != null && App.infoPopup.isShowing()) {
            App.infoPopup.dismiss();
            Log.d("App", "onPause - popupWindowInfoDialog dismissed");
        }

        App.currentActivity = null;
        if (App.countDownTimer == null) {
            Log.d("App", "onPause - init countdowntimer");
            // Runs for 5000 ms with a tick every 1000 ms. For example, a tick with 3990 ms
            // remaining logs 3 + 1 = 4 seconds.
            App.countDownTimer = new CountDownTimer(5000, 1000) {

                public void onTick(long millisUntilFinished) {
                    Log.d("App", "onPause - countdowntimer: " + "Web Socket connection closes in ".concat(String.valueOf((millisUntilFinished / 1000) + 1)).concat(" seconds."));
                    App.countdownRunning = true;
                }

                public void onFinish() {
                    // Closes the connection once the countdown completes; cancelCountdown prevents
                    // this.
                    Account.getSession().toggleConnection(true);
                    App.countdownRunning = false;
                    Log.d("App", "onPause - countdowntimer closes connection");
                }
            };
        }

        // Because countdownRunning turns true on the first tick, a second pause during the
        // countdown does not restart it.
        if(resetTimer && !App.countdownRunning) {
            App.countDownTimer.start();
        }
    }

    public static boolean isVibrationAllowed() {
        String result = getGcmSetting(appContext, "vibrationallowed");
        if (result == null || result.isEmpty() || !(result.equals("true") || result.equals("false"))) {
            return defaultVibrationAllowed;
        }
        else {
            return Boolean.valueOf(result);
        }
    }

    /**
     * mainThread tells whether the caller is already on the UI thread; if it is not, the dialog is
     * posted through runOnUiThread.
     */
    public static void checkConnectivity(final boolean mainThread) {
        if (App.currentActivity != null) {
            Log.d("App", "checkConnectivity - App.currentActivity.getClass(): " + App.currentActivity.getClass() + " App.isForeground: " + App.isForeground + " App.currentActivity.isFinishing(): " + App.currentActivity.isFinishing());
        }

        if (!isConnected()) {
            // The dialog path is taken only when an activity is set, the app is in the foreground
            // and that activity is not finishing. Every other offline case starts the login screen
            // in a new, cleared task that carries the logout message.
            if ((App.currentActivity != null) && (App.currentActivity == null || (App.isForeground && !App.currentActivity.isFinishing()))) {
                Log.d("App", "checkConnectivity - currentActivity not null");
                if (mainThread) {
                    showConnectionLostDialog();
                } else if ((App.currentActivity != null) && !App.currentActivity.isFinishing()) {
                    App.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showConnectionLostDialog();
                        }
                    });
                } else {
                    Log.d("App", "checkConnectivity - App.currentActivity == null");
                }
            } else {
                if (App.currentActivity == null) {
                    Log.d("App", "checkConnectivity - currentActivity null");
                } else {
                    Log.d("App", "checkConnectivity - currentActivity not null and app not foreground or currentActivity finishing - start loginActivity");
                }
                Intent mainIntent = new Intent(appContext, LoginActivity.class);
                mainIntent.putExtra("com.teldatec.ozom.app.AppMESSAGE", "onLogoutSuccess");
                // CLEAR_TASK only takes effect together with NEW_TASK, which is also needed to
                // start an activity from the application context.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(mainIntent);
            }
        } else {
            // With a network present, the session reconnects only if it is idle.
            Account.getSession().connectIfIdle();
        }
    }

    public static boolean isSoundAllowed() {
        String result = getGcmSetting(appContext, "soundallowed");
        if (result == null || result.isEmpty() || !(result.equals("true") || result.equals("false"))) {
            return defaultSoundAllowed;
        }
        else {
            return Boolean.valueOf(result);
        }
    }

    /**
     * Falls back to the default sound name when nothing is stored.
     */
    public static String getSoundChosen() {
        String result = getGcmSetting(appContext, "soundchosen");
        if (result == null || result.isEmpty()) {
            return defaultSound;
        }
        else {
            return result;
        }
    }

    public static String generateUuid() {
        // Returns 32 lowercase hex characters without dashes; Locale.US keeps the lowercasing
        // independent of the device language.
        return UUID.randomUUID().toString().replace("-","").toLowerCase(Locale.US);
    }

    /**
     * Cancels only while the countdown is running; the timer object is kept so onPause can reuse
     * it.
     */
    public static void cancelCountdown() {
        if (App.countDownTimer != null && App.countdownRunning) {
            App.countDownTimer.cancel();
            App.countdownRunning = false;
        }
    }

    /**
     * Checks if the connection is open
     */
    public static boolean isConnected() {
        // Needs connectivityManager, which onCreate sets. No active network counts as not
        // connected.
        NetworkInfo networkinfo = App.connectivityManager.getActiveNetworkInfo();
        return (networkinfo != null && networkinfo.isConnected());
    }

    public static boolean isWifiConnected() {
        NetworkInfo networkinfo = App.connectivityManager.getActiveNetworkInfo();
        // Checks only the type of the active network, not whether it is connected.
        return (networkinfo != null && (networkinfo.getType() == ConnectivityManager.TYPE_WIFI));
    }

    public static String getWifiInfo() {
        String unknownWifiSuperstring = "";
        if (appContext != null && appContext.getApplicationContext() != null && appContext.getApplicationContext().getSystemService(WIFI_SERVICE) != null) {
            WifiManager wm = (WifiManager) appContext.getApplicationContext().getSystemService(WIFI_SERVICE);
            wm.getConnectionInfo();
        }
        return unknownWifiSuperstring;
    }

    public static boolean isMainThread() {
        boolean fromMainThread = Looper.myLooper() == Looper.getMainLooper();

        return fromMainThread;
    }

    /**
     * True while the keyguard restricts input, that is, while the lock screen is showing.
     */
    public static boolean isDeviceLocked() {
        KeyguardManager km = (KeyguardManager)appContext.getSystemService(Context.KEYGUARD_SERVICE);
        return km.inKeyguardRestrictedInputMode();
    }

    /**
     * A device set to Spanish gets the Spanish docs path; every other language falls back to
     * English.
     */
    public static String getDocsUrl() {
        String docsUrl = "";
        String deviceLanguage = "";

        docsUrl += "https://";
        docsUrl += "docs.vendor.example/";
        deviceLanguage = appContext.getResources().getConfiguration().locale.getLanguage();
        if(!deviceLanguage.equals("es")){
            docsUrl += "en";
        }else{
           docsUrl += deviceLanguage;
        }
        return docsUrl;
    }

    public static String getHelpUrl() {
        String helpUrl = "";

        helpUrl += "https://";
        helpUrl += "support.vendor.example/";

        return helpUrl;
    }

    /**
     * Searches the session status text for four known host names in a fixed order, and the first
     * match wins. No match gives an empty string, which makes the URL builders return empty
     * results.
     */
    public static String getServerHost() {
        String serverHost = "";
        if (Account.getSession().getStatus().contains("api.vendor.example")) {
            serverHost = "api.vendor.example";
        }
        else if (Account.getSession().getStatus().contains("dev.vendor.example")) {
            serverHost = "dev.vendor.example";
        }
        else if (Account.getSession().getStatus().contains("partner.vendor.example")) {
            serverHost = "partner.vendor.example";
        }
        else if (Account.getSession().getStatus().contains("demo.vendor.example")) {
            serverHost = "demo.vendor.example";
        }
        return serverHost;
    }

    /**
     * Reads a boolean resource, so the answer comes from the resource qualifiers of the current
     * configuration.
     */
    public static boolean isTablet() {
        return appContext.getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean hasTelephony() {
        // From API 23 on, the system feature check is used. Older versions treat a non-null line
        // number from the telephony manager as telephony being present.
        if (Build.VERSION.SDK_INT >= 23) {
            PackageManager pm = appContext.getPackageManager();
            return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        }
        else {
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            return (tm.getLine1Number() != null);
        }
    }

    /**
     * The steps run in order: the close timer is cancelled, a new logout account is built around
     * the session, the credentials are cleared, a local "onLogout" broadcast is sent, and the
     * connection is toggled last.
     */
    public static void logout() {
        if (App.countDownTimer != null) {
            App.countDownTimer.cancel();
        }

        if (App.logoutAccount != null && Account.getUsername() != null) {
            Log.d("App", "Account - logout - username: " + Account.getUsername());
        }
        else {
            Log.d("App", "Account - logout - account or username is already null");
        }

        App.logoutAccount = new Account(App.getAccount());

        Account.setUsername((String) null);
        Account.setPassword(null);
        // Only the stored password is erased; the stored username and websocket URL stay.
        clearStoredPassword();
        // the screens waiting for "onLogout" close themselves
        android.support.v4.content.LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("onLogout"));
        // The login screen is not finished, so it stays open.
        if (currentActivity != null && !(currentActivity instanceof LoginActivity)) {
            currentActivity.finish();
        }
        Account.getSession().toggleConnection(true);
    }

    /**
     * Returns a new map on each call. The token is added only when a registration id is known;
     * platform, version, rev, agent, build and channel are always set, and arch is added when the
     * os.arch property is non-empty.
     */
    public static Map<String,String> assembleLoginParams() {
        Map<String, String> loginParams = new HashMap<String,String>();
        if (App.getRegistrationId() != null && !App.getRegistrationId().isEmpty()) {
            loginParams.put("token", App.getRegistrationId());
        }
        else {
            Log.w("App", "assembleLoginParams - GCM registration id missing!");
        }
        loginParams.put("platform", "gcm");
        loginParams.put("version", App.appVersionName);
        loginParams.put("rev", "1.0");
        loginParams.put("agent", App.userAgent);
        loginParams.put("build", "prod");
        String hardwareArchitecture = System.getProperty("os.arch");
        if (hardwareArchitecture != null && !hardwareArchitecture.isEmpty()) {
            loginParams.put("arch", hardwareArchitecture);
        }
        loginParams.put("channel", "vendor");
        return loginParams;
    }

    /**
     * Does nothing without a current activity that is still running. The dialog is indeterminate
     * and cancelable, and a failure to show it is only logged.
     */
    public static void showConnectionLostDialog() {
        if (App.currentActivity != null && !App.currentActivity.isFinishing()) {
            String connectionErrorTitle = App.appContext.getResources().getString(R.string.error_message_login_error_title);
            String connectionMessage = App.appContext.getResources().getString(R.string.error_message_login_error_message_connection);
            try {
                ProgressDialog pd = ProgressDialog.show(App.currentActivity, connectionErrorTitle, connectionMessage, true, true);
                App.connectionDialog = new WeakReference<ProgressDialog>(pd);
            }
            catch (Exception e) {
                Log.d("App", "launchConnectionLostRingDialog - weakReference<ProgressDialog> crashed");
            }
        }
    }

    /**
     * Puts an empty password instead of removing the key. The login preferences must exist, so
     * appContext has to be set.
     */
    public static void clearStoredPassword() {
        final SharedPreferences prefs = App.getLoginPreferences(App.appContext);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("md5password", "");
        editor.apply();
    }

    /**
     * A first run, or a running version that compares higher than the stored one, sets
     * newVersionAvailable. The current name is stored afterwards either way, so a later start with
     * the same version reports false. If parsing or comparing throws, the flag keeps its previous
     * value, but the name is still stored.
     */
    public static void checkAndStoreVersionName() {
        String storedVersionName = App.getCredential(App.appContext, "versionname");

        if (storedVersionName.isEmpty()) {
            App.newVersionAvailable = true;
            Log.i("App", "checkAndStoreVersionName - no stored version found - added to preferences");
        }
        else {
            try {
                Version storedVersion = new Version(storedVersionName);

                Version currentVersion = new Version(App.appVersionName);

                int comparison = currentVersion.compareVersion(storedVersion);

                if (comparison > 0 ) {
                    App.newVersionAvailable = true;
                    Log.i("App", "checkAndStoreVersionName - newer version used " + comparison);
                }
                else {
                    App.newVersionAvailable = false;
                    Log.i("App", "checkAndStoreVersionName - known version or even older one used: " + comparison);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        App.getLoginPreferences(App.appContext).edit().putString("versionname", App.appVersionName).apply();
    }

    /**
     * Reads, increments and writes the count; for example, a stored 4 becomes 5. With no stored
     * value the count starts at 0, so the first start writes 1.
     */
    public static void incrementRunCount() {
        final SharedPreferences prefs = App.getLoginPreferences(App.appContext);
        int numRun = prefs.getInt("numRun", 0);
        numRun++;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("numRun", numRun).apply();
    }

    /**
     * Startup order matters here: appContext, the prefixes and appName must exist before logging,
     * and the version fields before the user agent. The session must exist before its URL is set.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Notification channels exist from Android O on; the alert channel is created before any
        // notification can be posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationTask.createAlertChannel((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE), this.getPackageName(), this.getString(R.string.title_section_alerts));
        }

        try {
            // Updates the security provider through Play services for TLS connections; either
            // failure is only logged, and startup continues.
            com.google.android.gms.security.ProviderInstaller.installIfNeeded(this.getApplicationContext());
        } catch (com.google.android.gms.common.GooglePlayServicesRepairableException ge) {
            Log.w("App", "Could not enable TLS.", ge);
        } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException me) {
            Log.w("App", "Could not enable TLS.", me);
        }

        // Must be set before the steps below, which read appContext.
        App.appContext = this.getApplicationContext();

        int systemApiVersion = android.os.Build.VERSION.SDK_INT;

        Log.d("App", "onCreate - CLEAR_SHARED_PREFERENCES_ON_APP_START not true");

        // The prefixes are set before the first logDebug, which compares its message against them.
        App.bulletPrefix = "* ";

        App.dashPrefix = "- ";

        App.percentPrefix = "% ";

        App.appName = App.appContext.getResources().getString(R.string.app_name);

        // Depends on appName, which is set on the line above.
        App.externalDataDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "data" + File.separator + "com.teldatec." + appName.toLowerCase() + File.separator;

        App.logDebug(App.dashPrefix);

        App.connectivityManager = (ConnectivityManager) App.appContext.getSystemService(App.appContext.CONNECTIVITY_SERVICE);

        App.notificationManager = (NotificationManager) App.appContext.getSystemService(NOTIFICATION_SERVICE);

        try {
            // The version fields are read before the user agent is built from them below.
            App.appVersionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0 ).versionName;
            App.appVersionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0 ).versionCode;

        } catch (Exception e) {
            App.logDebug(e);
        }

        // user agent is used on login
        App.userAgent = App.appName + " " + App.appVersionName + " rv:" + App.appVersionCode + " Android Linux " + systemApiVersion;

        // Without usable Play services, no registration is attempted, and registrationId stays
        // unset, so assembleLoginParams adds no token.
        if (checkPlayServices()) {
            gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(this);
            registrationId = loadRegistrationId(App.appContext);

            // An empty id, whether never stored or stored under another version code, starts the
            // background registration.
            if (registrationId.isEmpty()) {
                registerGcm();
            }
        } else {
            Log.i("App", "No valid Google Play Services APK found.");
        }

        account = new WebSocketOperationManager();
        App.logoutAccount = new Account(account);
        App.defaultAccount = new Account(account);

        // A status already set on the new session is kept. Otherwise the stored websocket URL is
        // passed, or the default endpoint when none is stored.
        if (App.getAccount().getStatus() != null && !App.getAccount().getStatus().isEmpty()) {
            Log.i("App", "onCreate - wso url: " + App.getAccount().getStatus());
        }
        else {
            String storedWsoUrl = App.getCredential(App.appContext, "wsurl");
            if (!storedWsoUrl.isEmpty()) {
                App.getAccount().sendMessage(storedWsoUrl);
                Log.i("App", "onCreate - wso url set to " + storedWsoUrl);
            }
            else {
                App.getAccount().sendMessage("wss://api.vendor.example:443/glient");
                Log.i("App", "onCreate - wso url set to wss://api.vendor.example:443/glient");
            }
        }

        App.incrementRunCount();

        // Parsing errors are printed, and startup continues with whatever zones were read.
        loadTimeZonesSafely();
    }

    /**
     * Wraps loadTimeZones so that its checked exceptions are printed instead of thrown.
     */
    public void loadTimeZonesSafely() {
        try {
            loadTimeZones();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
