/*
 * Holds the gateways loaded from JSON, tracks which one is current, and routes incoming
 * per-gateway data to the matching Gateway found by id. Most update methods look the gateway up
 * with findGatewayById and skip their work while paused is true, and several then send a local
 * broadcast so other components can refresh. setCurrentGateway saves the chosen id as an account
 * credential and determineCurrentGateway reads it back, so gateways must be loaded before a
 * current one can be found. Device lists arriving off the main thread are coalesced through a
 * single Timer.
 */
package com.teldatec.ozom.websocket;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.helpers.ConfigLoader;
import com.teldatec.ozom.helpers.RuleHelper;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Constants;
import com.teldatec.ozom.model.Device;
import com.teldatec.ozom.model.DeviceStore;
import com.teldatec.ozom.model.Gateway;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import android.support.v4.content.LocalBroadcastManager;

public class DeviceManager {
    private Gateway currentGateway;
    /**
     * True from the moment a device list is scheduled off the main thread until that timer task
     * starts running; since both branches in createOrUpdateDeviceList reschedule, it only picks
     * the branch and log message.
     */
    private boolean deviceListScheduled = false;
    private WebSocketOperationManager listener;
    private String tag = "DeviceManager";
    /**
     * Static but assigned in the constructor, so each new DeviceManager replaces the instance
     * getGatewayCache returns to every caller.
     */
    private static RuleHelper gatewayCache;
    private DeviceStore deviceStore;
    /**
     * Holds the single pending debounce Timer; scheduleDeviceListUpdate cancels and replaces it on
     * every call.
     */
    private Timer timer;
    private TimerTask timerTask;
    public ConfigLoader notifier = new ConfigLoader();
    /**
     * While true, the device, rule, alert and event update methods drop their input; state,
     * metadata, gateway object and selection calls still run.
     */
    private boolean paused = false;
    /**
     * Order matters: findGatewayIndex returns the first match, the fallback in
     * determineCurrentGateway uses index 0, and next or previous cycling walks this list by index.
     */
    private ArrayList<Gateway> gateways = new ArrayList<Gateway>();

    public DeviceManager(WebSocketOperationManager wsop) {
        this.listener = wsop;
        this.deviceStore = new DeviceStore();
        gatewayCache = new RuleHelper();
    }

    public static RuleHelper getGatewayCache() {
        return gatewayCache;
    }

    /**
     * Scans in list order and returns the index of the first gateway whose status equals
     * readyState and whose getLevel() equals the argument, else -1; determineCurrentGateway passes
     * role constants, so this matches a level, not an id. Example: with [unready owner, ready
     * user], ownerRole gives -1 and userRole gives 1.
     */
    public int findGatewayIndex(String gatewayId) {
        for (int i = 0; i < this.gateways.size(); i++) {
            Gateway gw = this.gateways.get(i);
            if (gw != null && gw.getStatus() != null && gw.getStatus().equals(Constants.readyState) && gw.getLevel().equals(gatewayId)) {
                return i;
            }
        }
        return -1;
    }

    public DeviceStore getDeviceStore() {
        return this.deviceStore;
    }

    // 0 determines the current gateway, 1 selects the next one and -1 the previous one
    public void determineCurrentGateway(int iPreviousOrNextOrDetermine) {
        // Direction 0 picks a gateway only when none is current; 1 and -1 step with wrap-around
        // and need at least two gateways; every call first tries to restore the gateway saved
        // under chosengatewayid and ends with an onCurrentGatewayChanged broadcast if the id
        // changed.
        String previouslyChosenGatewayId = null;
        if (null != getCurrentGateway()) {
            previouslyChosenGatewayId = getCurrentGateway().getGatewayId();
        }
        // The saved id is restored only when an account and a non-empty username exist; because
        // setCurrentGateway saves each choice, it normally names the current gateway already.
        if (!(App.logoutAccount == null || Account.getUsername() == null || Account.getUsername().isEmpty())) {
            String savedGatewayId = App.logoutAccount.getCredential(App.appContext, "chosengatewayid");
            if (!(savedGatewayId == null || savedGatewayId.isEmpty())) {
                // A saved id that is not in the loaded list is ignored, leaving the current
                // gateway as it was.
                Gateway newCurrentGateway = findGatewayById(savedGatewayId);
                if (newCurrentGateway != null) {
                    Log.d(this.tag, "Gateway - determineCurrentGateway - new currentGateway from shared preferences - previouslyChosenGatewayId: " + savedGatewayId);
                    setCurrentGateway(newCurrentGateway);
                }
            }
        } else {
            Log.w(this.tag, "determineCurrentGateway - App.account == null || App.account.getUserName() == null || App.account.getUserName().isEmpty()");
        }
        int i;
        // Preference order: the first ready gateway with owner level, then the first ready gateway
        // with user level, then whatever gateway sits at index 0 regardless of state.
        if (iPreviousOrNextOrDetermine == 0 && getCurrentGateway() == null) {
            i = 0;
            while (i < this.gateways.size()) {
                if (getCurrentGateway() == null) {
                    if (findGatewayIndex(Constants.ownerRole) > -1) {
                        i = findGatewayIndex(Constants.ownerRole);
                        setCurrentGateway(this.gateways.get(i));
                        Log.d(this.tag, "Gateway - determineCurrentGateway - new currentGateway - ownerGateway at " + i);
                        break;
                    } else if (findGatewayIndex(Constants.userRole) > -1) {
                        i = findGatewayIndex(Constants.userRole);
                        setCurrentGateway(this.gateways.get(i));
                        Log.d(this.tag, "Gateway - determineCurrentGateway - new currentGateway - userGateway at " + i);
                        break;
                    }
                }
                i++;
            }
            // Fallback when no ready gateway matched either role; with an empty list the current
            // gateway stays null.
            if (getCurrentGateway() == null && !this.gateways.isEmpty()) {
                setCurrentGateway(this.gateways.get(0));
                Log.d(this.tag, "Gateway - determineCurrentGateway - new currentGateway - first gateway");
            }
            if (getCurrentGateway() == null) {
                Log.d(this.tag, "determineCurrentGateway - No Gateway found.");
            }
        } else if (iPreviousOrNextOrDetermine == 1 && getCurrentGateway() != null && this.gateways.size() > 1) {
            // Wraps around: with three gateways and current at index 2, next selects index 0; a
            // current gateway missing from the list gives indexOf -1, so next selects index 0.
            i = this.gateways.indexOf(getCurrentGateway());
            if (i + 1 < this.gateways.size()) {
                setCurrentGateway(this.gateways.get(i + 1));
            } else {
                setCurrentGateway(this.gateways.get(0));
            }
        } else if (iPreviousOrNextOrDetermine == -1 && getCurrentGateway() != null && this.gateways.size() > 1) {
            // With current at index 0 of three, previous wraps to index 2; a missing current
            // gateway gives -1, so previous selects the last one.
            i = this.gateways.indexOf(getCurrentGateway());
            if (i - 1 >= 0) {
                setCurrentGateway(this.gateways.get(i - 1));
            } else {
                setCurrentGateway(this.gateways.get(this.gateways.size() - 1));
            }
        } else {
            // Reached for direction 0 with a gateway already current, for stepping with fewer than
            // two gateways or none current, and for any other direction value.
            Log.d(this.tag, "determineCurrentGateway - direction: " + String.valueOf(iPreviousOrNextOrDetermine) + "; isCurrentGatewayNull: " + String.valueOf(getCurrentGateway() == null));
        }
        // No broadcast on the first choice, when there was no earlier id, or when the selection
        // lands on the same id.
        if (previouslyChosenGatewayId != null && getCurrentGateway().getGatewayId() != null && !getCurrentGateway().getGatewayId().equals(previouslyChosenGatewayId)) {
            Intent refreshApp = new Intent("onCurrentGatewayChanged");
            refreshApp.putExtra("gatewayId", getCurrentGateway().getGatewayId());
            LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(refreshApp);
        }
    }

    /**
     * Stores the gateway and, when it is non-null and logoutAccount exists, saves its id as the
     * chosengatewayid credential that determineCurrentGateway restores; passing null clears only
     * the field, leaving the saved id in place.
     */
    public void setCurrentGateway(Gateway currentGateway) {
        this.currentGateway = currentGateway;
        if (this.currentGateway != null) {
            if (App.logoutAccount == null || Account.getUsername() == null || Account.getUsername().isEmpty()) {
                Log.d(this.tag, "setCurrentGateway - App.account == null || App.account.getUserName() == null || App.account.getUserName().isEmpty()");
            }
            if (!(App.logoutAccount == null || Account.getUsername() == null)) {
                Log.d(this.tag, "setCurrentGateway - App account name: " + Account.getUsername());
            }
            if (App.logoutAccount != null) {
                App.logoutAccount.saveCredential(App.appContext, "chosengatewayid", this.currentGateway.getGatewayId());
            }
            return;
        }
        Log.d(this.tag, "setCurrentGateway - currentgateway set to null");
    }

    // Applies the device list after a 300 ms delay so that bursts of updates are coalesced
    public void scheduleDeviceListUpdate(final Gateway gateway, final ArrayList<Device> devices) {
        // The task captures this call's gateway and device list, so only the list from the latest
        // schedule that was not cancelled gets applied.
        this.timerTask = new TimerTask() {
            @Override
            public void run() {
                Log.d(DeviceManager.this.tag, "startOrRestartTimer timerTaskDeviceList run");
                // Reset first so a list arriving while this task runs is logged as a fresh
                // schedule in createOrUpdateDeviceList.
                DeviceManager.this.deviceListScheduled = false;
                gateway.setDevices(devices);
                // Group membership is refreshed only after the new devices are set, and only for
                // gateways reporting gagent support.
                if (gateway.getGagentSupported()) {
                    gateway.refreshGroupMembership();
                }
                // This broadcast is sent from the Timer's own thread, not the main thread.
                Intent refreshApp = new Intent("onDeviceListUpdated");
                refreshApp.putExtra("gatewayId", gateway.getGatewayId());
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(refreshApp);
            }
        };
        // Every schedule creates its own Timer and cancels the one before it.
        if (this.timer != null) {
            this.timer.cancel();
        }
        // A cancelled Timer cannot accept new tasks, so a fresh Timer is needed for each schedule.
        this.timer = new Timer();
        this.timer.schedule(this.timerTask, 300);
    }

    /**
     * Unknown gateway ids and the paused state both drop the event data without logging.
     */
    public void forwardToGateway(Object data, String gatewayId) {
        if (!this.paused) {
            Gateway gateway = findGatewayById(gatewayId);
            if (gateway != null) {
                gateway.createOrUpdateEventList(data);
            }
        }
    }

    /**
     * Resolves the gateway through Account.getApiClient() rather than this manager's list and
     * ignores paused; only the unreachable state or label is applied, stored as unreachableState,
     * and any other non-empty state is just logged. An empty id leaves gateway null, so an
     * unreachable message then only logs.
     */
    public void refreshGatewayState(String gatewayId, String state) {
        Gateway gateway = null;
        if (!gatewayId.isEmpty()) {
            gateway = Account.getApiClient().findGatewayById(gatewayId);
        }
        if (!state.isEmpty()) {
            if (state.equals(Constants.unreachableState) || state.equals(Constants.unreachableLabel)) {
                if (gateway != null) {
                    gateway.setStatus(Constants.unreachableState);
                    Log.d(this.tag + " refreshGatewayState", "gatewayId: " + gatewayId + ", new state: " + gateway.getStatus());
                    return;
                }
                Log.d(this.tag + " refreshGatewayState", "gatewayId: " + gatewayId + " not found, message was not applied: " + state + " => TODO!");
                return;
            }
            Log.d(this.tag + " refreshGatewayState", "gatewayId: " + gatewayId + ", message was not applied: " + state + " => TODO!");
        }
    }

    /**
     * Hands the payload and three extra strings to Gateway.upsertTempDevice; dropped when paused
     * or the id is unknown.
     */
    public void forwardRequest(String gatewayId, String payload, String t1, String t2, String t3) {
        if (!this.paused) {
            Gateway gateway = findGatewayById(gatewayId);
            if (gateway != null) {
                gateway.upsertTempDevice(payload, t1, t2, t3);
            }
        }
    }

    public void updateGatewayData(String gatewayId, JSONArray data) {
        if (!this.paused) {
            Gateway gateway = findGatewayById(gatewayId);
            if (gateway != null) {
                gateway.replaceTempDevices(data);
            }
        }
    }

    /**
     * The device list is built at once but applied only through the 300 ms timer and only when
     * called off the main thread; a call on the main thread builds the list and schedules nothing.
     */
    public void createOrUpdateDeviceList(JSONArray data, String gatewayId) {
        if (!this.paused) {
            Gateway gateway = findGatewayById(gatewayId);
            if (gateway == null) {
                return;
            }
            ArrayList<Device> devices = gateway.createDeviceList(data);
            if (Looper.myLooper() != Looper.getMainLooper()) {
                if (!this.deviceListScheduled) {
                    scheduleDeviceListUpdate(gateway, devices);
                    // Set after scheduling; the timer task clears it again when it runs.
                    this.deviceListScheduled = true;
                    Log.d(this.tag, "createOrUpdateDeviceList timerDeviceList scheduled");
                } else if (this.deviceListScheduled) {
                    // Only the latest list survives a burst: updates at 0, 100 and 250 ms are
                    // applied once, at 550 ms, with the third list. scheduleDeviceListUpdate
                    // cancels the pending Timer.
                    scheduleDeviceListUpdate(gateway, devices);
                    Log.d(this.tag, "createOrUpdateDeviceList timerDeviceList cancelled and rescheduled");
                }
            }
        }
    }

    public void insertOrUpdateDevice(JSONObject data, String gatewayId) {
        if (!this.paused) {
            Gateway gateway = findGatewayById(gatewayId);
            if (gateway != null) {
                gateway.insertOrUpdateDevice(data);
            } else {
                Log.d(this.tag, "insertOrUpdateDevice - gateway is null");
            }
        }
    }

    /**
     * Unlike most update methods this runs even while paused.
     */
    public void updateGatewayObject(JSONObject data, String gatewayId, String type) {
        Gateway currentGateway = findGatewayById(gatewayId);
        if (currentGateway != null) {
            currentGateway.updateGatewayObject(data, type);
        } else {
            Log.d(this.tag, "updateGatewayObject - currentGateway is null ! - gatewayId: " + gatewayId);
        }
    }

    /**
     * Appends one Gateway per array element without clearing or checking for duplicates, so a
     * second load doubles the list unless clearGateways runs first; each element must be a
     * JSONObject or the cast throws ClassCastException. Returns true whenever it completes.
     */
    public boolean loadGateways(JSONArray data) {
        for (int i = 0; i < data.size(); i++) {
            Gateway gateway = new Gateway((JSONObject) data.get(i), this.listener);
            this.gateways.add(gateway);
        }
        return true;
    }

    /**
     * Returns Gateway.applyAlert's result, and false when paused or when the gateway id is
     * unknown.
     */
    public boolean updateAlertWithSnapshot(JSONArray alerts, String gatewayId, String ruleId, String state, String triggeredAt) {
        if (!this.paused) {
            Gateway gateway = findGatewayById(gatewayId);
            if (gateway != null) {
                return gateway.applyAlert(alerts, ruleId, state, triggeredAt);
            }
            Log.d(this.tag, "updateAlertWithSnapshot - gateway is null: " + gatewayId);
        }
        return false;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers affect lookups and cycling
     * here.
     */
    public ArrayList<Gateway> getGateways() {
        return this.gateways;
    }

    /**
     * An empty id is ignored; unlike switchToGateway, no status check, info request or broadcast
     * happens here.
     */
    public void selectGatewayById(String id) {
        if (!id.isEmpty()) {
            Gateway newCurrentGateway = findGatewayById(id);
            if (newCurrentGateway != null) {
                setCurrentGateway(newCurrentGateway);
            } else {
                Log.w(this.tag, " - new gateway not found - id: " + id);
            }
        }
    }

    public void removeGatewayDevice(String id, String gatewayId) {
        if (!this.paused) {
            Gateway gateway = findGatewayById(gatewayId);
            if (gateway != null) {
                gateway.deleteOrUpdateDevice(id);
            } else {
                Log.d(this.tag, "deleteOrUpdateDevice - gateway is null");
            }
        }
    }

    /**
     * The broadcast goes out only after the rule list has been rebuilt; an unknown gateway is
     * logged at wtf level instead.
     */
    public void createOrUpdateRulesList(JSONArray data, String gatewayId) {
        if (!this.paused) {
            Gateway gateway = findGatewayById(gatewayId);
            if (gateway != null) {
                gateway.createRuleList(data);
                Intent refreshApp = new Intent("onRulesListUpdated");
                refreshApp.putExtra("gatewayId", gateway.getGatewayId());
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(refreshApp);
                return;
            }
            Log.wtf(this.tag, "createOrUpdateRulesList - gateway not found");
        }
    }

    /**
     * Passes the data to Gateway.updateMetadata, even while paused; unknown ids are ignored.
     */
    public void addDevice(JSONObject data, String gatewayId) {
        Gateway gateway = findGatewayById(gatewayId);
        if (gateway != null) {
            gateway.updateMetadata(data);
        }
    }

    /**
     * Refuses unknown gateways and those whose status is null, errorState, unreachableState or
     * unreachableLabel, returning false; otherwise it selects the gateway, asks it for gateway
     * info and broadcasts onCurrentGatewayChanged even if it was already current.
     */
    public boolean switchToGateway(String newGatewayId) {
        Gateway newCurrentGateway = findGatewayById(newGatewayId);
        if (newCurrentGateway == null || newCurrentGateway.getStatus() == null || newCurrentGateway.getStatus().equals(Constants.errorState) || newCurrentGateway.getStatus().equals(Constants.unreachableState) || newCurrentGateway.getStatus().equals(Constants.unreachableLabel)) {
            return false;
        }
        setCurrentGateway(newCurrentGateway);
        this.currentGateway.requestGatewayInfo();
        Intent refreshApp = new Intent("onCurrentGatewayChanged");
        refreshApp.putExtra("gatewayId", getCurrentGateway().getGatewayId());
        LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(refreshApp);
        return true;
    }

    /**
     * Passes the id to Gateway.onRuleRemoved.
     */
    public void removeDevice(String id, String gatewayId) {
        if (!this.paused) {
            Gateway gateway = findGatewayById(gatewayId);
            if (gateway != null) {
                gateway.onRuleRemoved(id);
            }
        }
    }

    /**
     * Alerts are rebuilt before onAlertListUpdated is broadcast, so receivers see the new list.
     */
    public void updateAlertList(JSONArray data, String gatewayId) {
        if (!this.paused) {
            Gateway gateway = findGatewayById(gatewayId);
            if (gateway == null) {
                return;
            }
            gateway.createAlerts(data);
            Intent refreshApp = new Intent("onAlertListUpdated");
            refreshApp.putExtra("gatewayId", gateway.getGatewayId());
            LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(refreshApp);
        }
    }

    public void updateAlertEntry(JSONObject data, String gatewayId) {
        if (!this.paused) {
            Gateway gateway = findGatewayById(gatewayId);
            if (gateway != null) {
                gateway.updateAlert(data);
            } else {
                Log.d(this.tag, "updateAlertList - gateway is null: " + gatewayId);
            }
        }
    }

    public Gateway getCurrentGateway() {
        return this.currentGateway;
    }

    /**
     * Linear scan returning the first gateway whose id equals the argument; a null argument
     * matches nothing because equals(null) is false.
     */
    public Gateway findGatewayById(String evGatewayId) {
        for (int i = 0; i < this.gateways.size(); i++) {
            Gateway gateway = this.gateways.get(i);
            if (gateway.getGatewayId().equals(evGatewayId)) {
                return gateway;
            }
        }
        return null;
    }

    /**
     * Passes the data to Gateway.createOrUpdateAlerts.
     */
    public void updateUserList(JSONArray data, String gatewayId) {
        if (!this.paused) {
            Gateway gateway = findGatewayById(gatewayId);
            if (gateway != null) {
                gateway.createOrUpdateAlerts(data);
            }
        }
    }

    /**
     * Passes the data to Gateway.updateEventList.
     */
    public void updateRule(JSONObject data, String gatewayId) {
        if (!this.paused) {
            Gateway gateway = findGatewayById(gatewayId);
            if (gateway != null) {
                gateway.updateEventList(data);
            }
        }
    }

    /**
     * Devices are cleared on every gateway before the list is emptied; setCurrentGateway(null)
     * keeps the saved chosengatewayid, so determineCurrentGateway can restore it after gateways
     * are reloaded.
     */
    public void clearGateways() {
        for (int i = 0; i < this.gateways.size(); i++) {
            this.gateways.get(i).clearDevices();
        }
        setCurrentGateway(null);
        this.gateways.clear();
        Intent refreshApp = new Intent("onGatewayArrayListCleared");
        refreshApp.putExtra("message", "Gateway ArrayList Cleared");
        LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(refreshApp);
    }
}
