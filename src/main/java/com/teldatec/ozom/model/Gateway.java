/*
 * Holds the app-side state of one gateway: its settings, users, alert contacts, devices, rules
 * (also split into four mode lists), pairing temp devices, alerts, events and device groups. All
 * of it is filled from parsed JSON and then patched by later messages. The JSON constructor parses
 * the first snapshot and, when it is given a WebSocketOperationManager, stores it and sends a
 * request at once. Each request method sends a map holding only gatewayId through that connection
 * and does nothing when there is none. Incoming data flows through the create, update and apply
 * methods, which rebuild or patch the lists; hasDevice filters events and alerts down to known
 * devices. Changes to the cached flag, status, mode and temp devices are announced as
 * LocalBroadcastManager intents on App.appContext, and several edits lock on the list object they
 * change.
 */
package com.teldatec.ozom.model;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.helpers.Version;
import com.teldatec.ozom.websocket.WebSocketOperationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Gateway {
    /**
     * Three-state flag: true or false when the "gerver" value is "online" or "offline", and null
     * when that value is anything else or has never been set.
     */
    private Boolean online;
    private String gatewayId;
    private String gagentApi;       // gAgent API
    /**
     * Set only while a non-empty gagent_api is being parsed: true when Version.compareVersion
     * against 0.0.3 returns zero or more, false otherwise. It stays false until then.
     */
    private boolean gagentSupported; // support for gAgent version
    private String internalIp;
    private String publicIp;
    private String wifiChannel;
    private String zigbeeChannel;
    private String protocol;
    private String status;
    private String mode;
    private String name;
    private String location;
    private String level;
    private String timezone; // gateway timezone
    private JSONObject rawJson;
    private String tempUnit;
    /**
     * Set from the "cached" key in the constructor and from the cachedFlag argument of
     * updateGatewayObject, which broadcasts only when the value actually flips.
     */
    private boolean cached;
    private String branch;
    /**
     * Derived inside setBranch: true for a branch starting with "roc-". A null or empty branch
     * leaves it unchanged.
     */
    private boolean rocBranch;
    private String since;
    private String connected;
    private String disconnected;
    private String ownerUsername; // account owner username
    private String ownerName;
    private String ownerGender;
    private String kind;
    private String vendor;
    /**
     * Other methods lock on this list object itself, and hasDevice scans it to decide which events
     * and alerts are kept.
     */
    private ArrayList<Device> devices = new ArrayList<Device>();
    private ArrayList<Rule> rules = new ArrayList<Rule>();
    /**
     * The four mode lists hold the same Rule objects as rules, not copies. splitRulesByMode fills
     * them and puts each smart-mode rule into at most one list, chosen by its smart mode fact.
     */
    private ArrayList<Rule> modeOneRules = new ArrayList<>(); // mode one (off) rules
    private ArrayList<Rule> modeTwoRules = new ArrayList<>(); // mode two (home) rules
    private ArrayList<Rule> modeThreeRules = new ArrayList<>(); // mode three (away) rules
    private ArrayList<Rule> modeFourRules = new ArrayList<>(); // mode four (night) rules
    /**
     * Keyed by TempDevice id through findTempDevice; filled by upsertTempDevice and
     * replaceTempDevices.
     */
    private ArrayList<TempDevice> tempDevices = new ArrayList<>();
    private ArrayList<GatewayUser> gatewayUsers = new ArrayList<>();
    private ArrayList<Contact> alertContacts = new ArrayList<>();
    private ArrayList<Alert> alerts = new ArrayList<>();
    private ArrayList<Event> events = new ArrayList<>();
    /**
     * Each group is matched by getCluster, and its getValues map holds member keys of the form
     * deviceId_endpoint, each stored as both key and value.
     */
    private ArrayList<DeviceProperty2> groups = new ArrayList<>(); // groups of devices with common attributes
    /**
     * While this is null, every request method sends nothing and sendMessage logs and aborts.
     */
    private WebSocketOperationManager connection;
    private String logTag = "Gateway";   // tag for log messages

    /**
     * Sets only the three defaults: every other field stays null, the lists stay empty and no
     * connection is set.
     */
    public Gateway() {
        this.gagentSupported = false;
        this.tempUnit = "c";    // default country temp unit symbol
        this.rocBranch = false;
    }

    /**
     * Reads only the keys that are present. Apart from branch, kind and vendor, a present key must
     * hold a non-null value, because toString is called on it.
     */
    public Gateway(JSONObject gatewayJson, WebSocketOperationManager wsom) {
        this.gagentSupported = false;
        this.tempUnit = "c";    // default country temp unit symbol
        this.rocBranch = false;

        if (gatewayJson.containsKey("id")) {
            setGatewayId(gatewayJson.get("id").toString());
        }
        if (gatewayJson.containsKey("branch")) {
            // A JSON null branch becomes "", which setBranch treats as empty, so rocBranch keeps
            // its default false.
            if (gatewayJson.get("branch") == null) {
                setBranch("");
            } else {
                setBranch(gatewayJson.get("branch").toString());
            }
        }
        if (gatewayJson.containsKey("cached")) {
            // cached is true only when the value's text equals Constants.yesValue; any other text,
            // including empty, gives false. An absent key leaves the default false.
            String checkCached = (String) gatewayJson.get("cached").toString();
            if (!checkCached.isEmpty() && checkCached.equals(Constants.yesValue)) {
                setCached(true);
            } else {
                setCached(false);
            }
        }
        if (gatewayJson.containsKey("location")) {
            setLocation(gatewayJson.get("location").toString());
        }
        if (gatewayJson.containsKey("name")) {
            setName(gatewayJson.get("name").toString());
        }
        // connected, disconnected and since are kept as raw strings, not parsed into dates.
        if (gatewayJson.containsKey("connected")) {
            this.connected = gatewayJson.get("connected").toString();
        }
        if (gatewayJson.containsKey("disconnected")) {
            this.disconnected = gatewayJson.get("disconnected").toString();
        }
        if (gatewayJson.containsKey("since")) {
            this.since = gatewayJson.get("since").toString();
        }
        if (gatewayJson.containsKey("level")) {
            setLevel(gatewayJson.get("level").toString());
        }
        // Each element must be a JSON object. Missing fields default to "" for strings, null for
        // created and since, and an empty JSONObject for phone.
        if (gatewayJson.containsKey("users")) {
            JSONArray usersArray = (JSONArray) gatewayJson.get("users");
            for (int i = 0; i < usersArray.size(); i++) {
                JSONObject userInfo = (JSONObject) usersArray.get(i);

                String userName = "";
                String userLevel = "";
                String userUsername = "";
                String userGender = "";
                JSONObject userPhone = new JSONObject();
                Object userCreated = null;
                Object userSinceObject = null;
                if (userInfo.containsKey("name")) {
                    userName = userInfo.get("name").toString();
                }
                if (userInfo.containsKey("level")) {
                    userLevel = userInfo.get("level").toString();
                }
                if (userInfo.containsKey("username")) {
                    userUsername = (String) userInfo.get("username").toString();
                }
                if (userInfo.containsKey("phone")) {
                    // Only an object phone is kept. A non-empty string phone is logged, and the
                    // user still gets the empty JSONObject.
                    if (userInfo.get("phone") instanceof JSONObject) {
                        userPhone = (JSONObject) (userInfo.get("phone"));
                    } else if (userInfo.get("phone") instanceof String && !userInfo.get("phone").toString().isEmpty()) {
                        Log.d(logTag, "users - phone: " + userInfo.get("phone").toString());
                    }
                }
                if (userInfo.containsKey("created")) {
                    userCreated = userInfo.get("created");
                }
                if (userInfo.containsKey("gender")) {
                    userGender = userInfo.get("gender").toString();
                }
                if (userInfo.containsKey("since")) {
                    userSinceObject = userInfo.get("since");
                }
                // Argument order is level, name, username, phone, created, gender, since.
                // determineGatewayOwner and findOwnerLevel read these back through getters whose
                // names differ from these fields.
                GatewayUser user = new GatewayUser(userLevel, userName, userUsername, userPhone, userCreated, userGender,
                        userSinceObject);
                gatewayUsers.add(user);
            }
        }
        // Non-object entries are skipped. Contacts are appended to the list, which is still empty
        // at this point.
        if (gatewayJson.containsKey("alert_contacts")) {
            JSONArray alertContactsArray = (JSONArray) gatewayJson.get("alert_contacts");
            for (int y = 0; y < alertContactsArray.size(); y++) {
                if (alertContactsArray.get(y) instanceof JSONObject) {
                    JSONObject contact = (JSONObject) ((alertContactsArray).get(y));
                    getAlertContacts().add(new Contact(contact));
                }
            }
        }
        // This must come after the id is parsed, because requestGatewayInfo puts getGatewayId into
        // its payload. If the id key is missing, the request carries a null id.
        if (wsom != null) {
            Log.i(logTag, "wsom not null - requestGatewayInfo for " + getGatewayId());
            // Requires at least gateway ID
            setConnection(wsom);
            requestGatewayInfo();
        } else {
            Log.i(logTag, "wsom null - gatewayInfo not requested for " + getGatewayId());
        }
        // Missing or null kind falls back to "gateway", and vendor falls back to
        // Constants.migpsTag. updateGatewayObject applies the same rule again on every update.
        if (gatewayJson.containsKey("kind") && gatewayJson.get("kind") != null) {
            this.kind = gatewayJson.get("kind").toString();
        } else {
            this.kind = "gateway";
        }
        if (gatewayJson.containsKey("vendor") && gatewayJson.get("vendor") != null) {
            this.vendor = gatewayJson.get("vendor").toString();
        } else {
            this.vendor = Constants.migpsTag;
        }
    }

    /**
     * Linear scan where the first group whose cluster equals the id wins. group is reset to null
     * on each mismatch, so a miss or an empty list returns null. Every group needs a non-null
     * cluster, because equals is called on it.
     */
    public DeviceProperty2 findGroup(String deviceGroupId) {
        DeviceProperty2 group = null;
        for (int i = 0; i < getGroups().size(); i++) {
            group = getGroups().get(i);
            if (group.getCluster().equals(deviceGroupId)) {
                break;
            } else {
                group = null;
            }
        }
        return group;
    }

    public String getVendor() {
        return this.vendor;
    }

    /**
     * Sends a map holding only gatewayId through connection.requestGatewayInfo, the same call and
     * payload as requestDeviceList.
     */
    public void requestUnbind() {
        Map<String, String> map = new HashMap<>();
        map.put("gatewayId", getGatewayId());
        if (getConnection() != null) {
            getConnection().requestGatewayInfo(map);
        }
    }

    /**
     * Sends the gatewayId map through connection.sendGatewayAction. The JSON constructor calls
     * this as soon as a connection is supplied.
     */
    public void requestGatewayInfo() {
        Map<String, String> map = new HashMap<>();
        map.put("gatewayId", getGatewayId());
        if (getConnection() != null) {
            getConnection().sendGatewayAction(map);
        }
    }

    /**
     * Same payload and call as requestUnbind: only gatewayId, through
     * connection.requestGatewayInfo.
     */
    public void requestDeviceList() {
        Map<String, String> map = new HashMap<>();
        map.put("gatewayId", getGatewayId());
        if (getConnection() != null) {
            getConnection().requestGatewayInfo(map);
        }
    }

    /**
     * Asks the connection for events. The reply is expected to come back through
     * createOrUpdateEventList or updateEventList.
     */
    public void requestEventList() {
        Map<String, String> map = new HashMap<>();
        map.put("gatewayId", getGatewayId());
        if (getConnection() != null) {
            getConnection().getEvents(map);
        }
    }

    /**
     * Asks the connection for alerts for this gateway, with gatewayId as the only key.
     */
    public void requestAlertList() {
        Map<String, String> map = new HashMap<>();
        map.put("gatewayId", getGatewayId());
        if (getConnection() != null) {
            getConnection().getAlerts(map);
        }
    }

    /**
     * Asks the connection for rules. createRuleList rebuilds rules and the mode lists from the
     * reply.
     */
    public void requestRuleList() {
        Map<String, String> map = new HashMap<>();
        map.put("gatewayId", getGatewayId());
        if (getConnection() != null) {
            getConnection().getRules(map);
        }
    }

    /**
     * Clears the four mode lists first, so calling it again never duplicates entries. Null rules,
     * non-smart-mode rules and rules with a null fact are skipped, and a fact that matches none of
     * the four constants is dropped. Example: a smart-mode rule whose fact equals
     * Constants.awayMode lands only in modeThreeRules.
     */
    public void splitRulesByMode() {
        clearModeRules();
        for (int i = 0; i < rules.size(); i++) {
            Rule rule = rules.get(i);
            if (rule != null && rule.getType() != null && rule.getType().equals(Constants.smartModeRuleType)) {
                if (rule.getSmartModeFact() != null) {
                    if (rule.getSmartModeFact().equals(Constants.offMode)) {
                        modeOneRules.add(rule);
                    } else if (rule.getSmartModeFact().equals(Constants.homeMode)) {
                        modeTwoRules.add(rule);
                    } else if (rule.getSmartModeFact().equals(Constants.awayMode)) {
                        modeThreeRules.add(rule);
                    } else if (rule.getSmartModeFact().equals(Constants.nightMode)) {
                        modeFourRules.add(rule);
                    }
                }
            }
        }
    }

    /**
     * Locks on the list itself, the same monitor that insertOrUpdateDevice and
     * deleteOrUpdateDevice hold.
     */
    public void clearDevices() {
        synchronized (devices) {
            this.devices.clear();
        }
    }

    public void clearRules() {
        synchronized (rules) {
            this.rules.clear();
        }
    }

    public void clearAlerts() {
        synchronized (alerts) {
            this.alerts.clear();
        }
    }

    public void clearEvents() {
        synchronized (events) {
            this.events.clear();
        }
    }

    /**
     * Each list is cleared under its own lock, one after another, so another thread could see some
     * lists already cleared and others not.
     */
    public void clearModeRules() {
        synchronized (modeOneRules) {
            this.modeOneRules.clear();
        }
        synchronized (modeTwoRules) {
            this.modeTwoRules.clear();
        }
        synchronized (modeThreeRules) {
            this.modeThreeRules.clear();
        }
        synchronized (modeFourRules) {
            this.modeFourRules.clear();
        }
    }

    /**
     * Every user whose getUserId equals Constants.ownerRole overwrites the owner fields, so the
     * last match wins. The name comes from getUserName, the username from getCreated and the
     * gender from getRole, and a null value becomes "".
     */
    public void determineGatewayOwner() {
        String accountUsername;
        String accountName;
        String accountGender;
        boolean userFound = false;
        for (int i = 0; i < gatewayUsers.size(); i++) {
            GatewayUser gwUser = gatewayUsers.get(i);
            // getUserId must be non-null for every user, because equals is called on it.
            if (gwUser.getUserId().equals(Constants.ownerRole)) {
                accountName = gwUser.getUserName() != null ? gwUser.getUserName() : "";
                accountUsername = gwUser.getCreated() != null ? gwUser.getCreated() : "";
                accountGender = gwUser.getRole() != null ? gwUser.getRole() : "";
                setOwnerName(accountName);
                setOwnerUsername(accountUsername);
                setOwnerGender(accountGender);
                userFound = true;
            }
        }
        // This log line is written on every call, whether or not an owner was found above.
        Log.d(logTag, "determineGatewayOwner - Account user not in gatewayUsers - attempt using gateway level");
        // Fallback only when no user matched and the gateway level is exactly "owner". It copies
        // the details from App.logoutAccount, which must be non-null here, as must getLevel.
        if (userFound == false && getLevel().equals("owner")) { // Is owner
            accountUsername = App.logoutAccount.getUsername() != null ? App.logoutAccount.getUsername() : "";
            accountName = App.logoutAccount.getName() != null ? App.logoutAccount.getName() : "";
            accountGender = App.logoutAccount.getGender() != null ? App.logoutAccount.getGender() : "";
            setOwnerUsername(accountUsername);
            setOwnerName(accountName);
            setOwnerGender(accountGender);
        }
    }

    /**
     * Returns true at the first device whose control endpoint category equals any of the three
     * labels, and false for an empty list. Each device needs a non-null control endpoint;
     * setDevices does not check this.
     */
    public boolean hasSensorDevice() {
        boolean containSensor = false;
        for (int i = 0; i < getDevices().size(); i++) {
            // The three category labels are compared one by one with equals; a device matching any
            // of them ends the scan.
            if (getDevices().get(i).getControlEndpoint().category.equals(Constants.intruderAlarmSystemsLabel)
                    || getDevices().get(i).getControlEndpoint().category.equals(Constants.accessLabel)
                    || getDevices().get(i).getControlEndpoint().category.equals(Constants.intruderAlarmCameraLabel)) {
                containSensor = true;
                break;
            }
        }

        return containSensor;
    }

    /**
     * Returns false as soon as any temp device's name is not the string "100", and true only when
     * all of them are, which includes an empty list. Example: names "100", "7" returns false at
     * the second device.
     */
    public boolean allTempDevicesSucceeded() {
        boolean shouldTurnGray = false;
        for (int i = 0; i < getTempDevices().size(); i++) {
            boolean failed = getTempDevices().get(i).getName().equals("100");
            if (!failed) {
                return shouldTurnGray;
            }
        }
        shouldTurnGray = true;

        return shouldTurnGray;
    }

    /**
     * Starts from Date(0), so an empty list, or one where every lastSeen is null, returns that
     * epoch date rather than null. The winning Date is the device's own object.
     */
    public Date getLatestTempDeviceTime() {
        Date latestTempDeviceTime = new Date(0);
        for (int i = 0; i < getTempDevices().size(); i++) {
            TempDevice tempDevice = getTempDevices().get(i);
            if (tempDevice != null && tempDevice.getLastSeen() != null) {
                if (tempDevice.getLastSeen().after(latestTempDeviceTime)) {
                    latestTempDeviceTime = tempDevice.getLastSeen();
                }
            }
        }
        return latestTempDeviceTime;
    }

    /**
     * Sends the gatewayId map through connection.pairWifi.
     */
    public void sendGatewayAction() {
        Map<String, String> map = new HashMap<>();
        map.put("gatewayId", getGatewayId());
        if (getConnection() != null) {
            getConnection().pairWifi(map);
        }
    }

    /**
     * Counts alerts whose status is exactly "". Alerts marked with Constants.retiredState by
     * createOrUpdateAlerts are not counted. Each alert status must be non-null.
     */
    public int countPendingAlerts() {
        int alertsPending = 0;
        if (alerts.size() > 0) {
            for (int i = 0; i < this.alerts.size(); i++) {
                Alert alert = alerts.get(i);
                if (alert.getStatus().equals("")) {
                    alertsPending++;
                }
            }
        }
        return alertsPending;
    }

    public int countValidPhoneContacts() {
        int validContactPhones = 0;
        // A contact counts when its phone number is non-empty and accepted by
        // PhoneNumberUtils.isGlobalPhoneNumber. Each phone number must be non-null.
        for (int i = 0; i < this.getAlertContacts().size(); i++) {
            // valid phone number
            if (!this.getAlertContacts().get(i).getPhoneNumber().isEmpty()
                    && PhoneNumberUtils.isGlobalPhoneNumber(this.getAlertContacts().get(i).getPhoneNumber())) {
                validContactPhones++;
            }
        }
        return validContactPhones;
    }

    /**
     * Collects the ids of special devices and keeps only the groups whose cluster is one of those
     * ids. Example: special device "g1", ordinary device "d2", groups g1 and g7: g7 is removed.
     */
    public void pruneGroups() {
        ArrayList<String> liveDeviceIds = new ArrayList<>();
        for (int i = 0; i < this.devices.size(); i++) {
            Device device = this.devices.get(i);
            if (device.isSpecialDevice()) {
                liveDeviceIds.add(device.getId());
            }
        }

        removeStaleGroups(liveDeviceIds);
    }

    /**
     * Prunes first, so membership is then recomputed only for groups that still have a matching
     * special device.
     */
    public void refreshGroupMembership() {
        pruneGroups();
        for (int i = 0; i < this.devices.size(); i++) {
            determineGroupMembership(this.devices.get(i));
        }
    }

    public WebSocketOperationManager getConnection() {
        return connection;
    }

    /**
     * The mode string picks one of the four lists, and rules whose device id equals switchId are
     * copied into a new list. An unknown mode, or no match, returns an empty list. Each rule in
     * the chosen list needs a non-null device id.
     */
    public ArrayList<Rule> getModeRules(String switchId, String mode) {
        ArrayList<Rule> modeRules = new ArrayList<Rule>() {
        };
        if (mode.equals(Constants.offMode)) {
            for (int i = 0; i < modeOneRules.size(); i++) {
                if (modeOneRules.get(i).getDeviceId().equals(switchId)) {
                    modeRules.add(modeOneRules.get(i));
                }
            }
        } else if (mode.equals(Constants.homeMode)) {
            for (int i = 0; i < modeTwoRules.size(); i++) {
                if (modeTwoRules.get(i).getDeviceId().equals(switchId)) {
                    modeRules.add(modeTwoRules.get(i));
                }
            }
        } else if (mode.equals(Constants.awayMode)) {
            for (int i = 0; i < modeThreeRules.size(); i++) {
                if (modeThreeRules.get(i).getDeviceId().equals(switchId)) {
                    modeRules.add(modeThreeRules.get(i));
                }
            }
        } else if (mode.equals(Constants.nightMode)) {
            for (int i = 0; i < modeFourRules.size(); i++) {
                if (modeFourRules.get(i).getDeviceId().equals(switchId)) {
                    modeRules.add(modeFourRules.get(i));
                }
            }
        }
        return modeRules;
    }

    /**
     * Builds and returns a new list without touching devices; the caller has to pass it to
     * setDevices. Devices without a control endpoint are dropped, and an empty array returns an
     * empty list.
     */
    public ArrayList<Device> createDeviceList(JSONArray data) {
        ArrayList<Device> currentDeviceList = new ArrayList<>();
        Device device = null;
        if (data.size() > 0) {
            Log.d(logTag, "ArrayList<Device> createDeviceList - Number of devices: " + data.size());
            for (int i = 0; i < data.size(); i++) {
                JSONObject deviceJson = (JSONObject) data.get(i);
                // Parse JSON data
                device = new Device(deviceJson);
                if (device.getControlEndpoint() != null) {
                    synchronized (currentDeviceList) {
                        currentDeviceList.add(device);
                    }
                }
            }
        }
        return currentDeviceList;
    }

    public void setConnection(WebSocketOperationManager wsom) {
        this.connection = wsom;
    }

    /**
     * Works only on non-special devices that have a control endpoint with a groups list. The
     * member key is id + "_" + endpoint; for example, device "d5" on endpoint 1 gives "d5_1". Each
     * group whose cluster appears in that list gets the key added, and each other group has it
     * removed, so old memberships are dropped.
     */
    public void determineGroupMembership(Device device) {
        if (device != null && !device.isSpecialDevice() && device.getControlEndpoint() != null &&
                device.getControlEndpoint().getGroups() != null && device.getControlEndpoint().getGroups().size() >= 0) {
            // Current endpoint has a groups list
            String childDeviceKey = device.getId() + "_" + device.getControlEndpoint().endpoint;
            if (childDeviceKey == null) {
                Log.wtf(logTag, "determineGroupMembership - deviceKey is null ");
            }
            // Every group is visited, so one call both adds and removes this device's memberships.
            for (DeviceProperty2 group : groups) { // iterate through all groups
                if (device.getControlEndpoint().getGroups().contains(group.getCluster())) {
                    // Group is in groups list of current endpoint
                    if (group != null && group.getValues() != null) {
                        // The key is added only when it is missing, so repeated calls leave each
                        // group's map unchanged.
                        if (childDeviceKey != null && !group.getValues().containsKey(childDeviceKey)) {
                            group.getValues().put(childDeviceKey, childDeviceKey);
                        }
                    } else {
                        Log.w(logTag, "determineGroupMembership - group is null or has no children");
                    }
                } else { // Group is not in groups list of current endpoint
                    if (group != null && group.getValues() != null) {
                        if (childDeviceKey != null && group.getValues().containsKey(childDeviceKey)) {
                            // if the current endpoint is already in the group
                            Log.i(logTag, "determineGroupMembership - group removed from list: " + childDeviceKey);
                            group.getValues().remove(childDeviceKey);
                        }
                    } else {
                        Log.w(logTag, "determineGroupMembership - group is null or has no children");
                    }
                }
            }
        } else if (!(device != null) || !device.isSpecialDevice()) { // device missing or endpoint has no groups
            Log.w(logTag, "determineGroupMembership - current device endpoint groups missing or null");
        }
    }

    public void setOnline(Boolean online) {
        this.online = online;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    /**
     * Inserts an unknown id without any broadcast. A known id is updated in place and announced.
     */
    public void upsertTempDevice(String id, String pairState, String appId, String ts) {
        TempDevice device = findTempDevice(id);
        if (device == null) {
            // Device id not found => Insert new record
            getTempDevices().add(new TempDevice(id, pairState, appId, ts));
        } else {
            // Device id found => ALWAYS Update pairstate
            device.update(pairState, appId, ts);
            // The intent carries pairState, appId and ts but not the device id. App.appContext
            // must be set.
            Intent updateIntent = new Intent("onTempDeviceChanged");
            updateIntent.putExtra("pairState", pairState);
            updateIntent.putExtra("appId", appId);
            updateIntent.putExtra("ts", ts);
            LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(updateIntent);
        }
    }

    /**
     * Replaces the list reference itself. Methods that lock on devices lock the new list from then
     * on.
     */
    public void setDevices(ArrayList<Device> devices) {
        this.devices = devices;
    }

    public void setRawJson(JSONObject rawJson) {
        this.rawJson = rawJson;
    }

    /**
     * Patches the gateway from a JSON update and keeps the raw JSON first. Most string fields
     * change only when their key is present with a non-empty value, so empty values keep the old
     * setting. Status and mode are applied near the end and broadcast only when they change.
     */
    public void updateGatewayObject(JSONObject gatewayJson, String cachedFlag) {
        setRawJson(gatewayJson);
        String gagentApi = "";
        String gerver = "";
        String internalIp = "";
        String publicIp = "";
        String wifiChannel = "";
        String zigbeeChannel = "";
        String status = "";
        String protocol = "";
        String mode = "";

        // status is only collected here. It is compared, set and broadcast after the other fields
        // are updated.
        if (gatewayJson.containsKey("status")) {
            status = (String) gatewayJson.get("status").toString();
        }

        // cached
        if (!cachedFlag.isEmpty() && cachedFlag.equals(Constants.yesValue)) {
            // The cachedFlag argument decides this, not the JSON, and it must be non-null.
            // "onGatewayCachedChanged" is broadcast only when the stored flag goes from false to
            // true, or from true to false below.
            if (!getCached()) {
                setCached(true);
                Log.d(logTag, "updateGatewayObject - onGatewayCachedChanged - status: " + getCached());
                Intent cachedIntent = new Intent("onGatewayCachedChanged");
                cachedIntent.putExtra("cached", getCached());
                cachedIntent.putExtra("gatewayId", getGatewayId());
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(cachedIntent);
            }
        } else {
            if (getCached()) {
                setCached(false);
                Log.d(logTag, "updateGatewayObject - onGatewayCachedChanged - status: " + getCached());
                Intent cachedIntent = new Intent("onGatewayCachedChanged");
                cachedIntent.putExtra("cached", getCached());
                cachedIntent.putExtra("gatewayId", getGatewayId());
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(cachedIntent);
            }
        }

        if (gatewayJson.containsKey("branch")) {
            if (gatewayJson.get("branch") == null) {
                setBranch("");
            } else {
                setBranch(gatewayJson.get("branch").toString());
            }
        }
        if (gatewayJson.containsKey("gagent_api")) {
            gagentApi = (String) gatewayJson.get("gagent_api").toString();
        }
        // A non-empty gagent_api is stored and checked against 0.0.3 with Version.compareVersion.
        // A result of zero or more sets gagentSupported; an empty or missing value keeps both
        // fields as they were.
        if (!gagentApi.isEmpty()) {
            setGagentApi(gagentApi);

            Version minimumGagentApi = new Version("0.0.3");
            Version currentGagentApi = new Version(gagentApi);
            if (currentGagentApi.compareVersion(minimumGagentApi) >= 0) {
                setGagentSupported(true);
            } else {
                setGagentSupported(false);
            }
        }
        if (gatewayJson.containsKey("gerver")) {
            gerver = (String) gatewayJson.get("gerver").toString();
        }
        // "online" gives true, "offline" gives false, and any other non-empty text gives null. An
        // empty or missing value leaves online unchanged.
        if (!gerver.isEmpty()) {
            if (gerver.equals("online")) {
                setOnline(true);
            } else if (gerver.equals("offline")) {
                setOnline(false);
            } else {
                setOnline(null);
                Log.w(logTag, "updateGatewayObject - gerver is not null: " + gerver + "; set to null");
            }
        }
        if (gatewayJson.containsKey("public_ip")) {
            publicIp = (String) gatewayJson.get("public_ip").toString();
        }
        if (!publicIp.isEmpty()) {
            setPublicIp(publicIp);
        }
        if (gatewayJson.containsKey("internal_ip")) {
            internalIp = (String) gatewayJson.get("internal_ip").toString();
        }
        if (!internalIp.isEmpty()) {
            setInternalIp(internalIp);
        }
        // Runs after publicIp is updated, so the comparison uses the new value. App.getWifiInfo is
        // called only on Wi-Fi when the account's public IP equals the gateway's.
        if (App.logoutAccount != null && App.logoutAccount.getPublicIp() != null && getPublicIp() != null) {
            if (App.isWifiConnected() && App.logoutAccount.getPublicIp().equals(getPublicIp())) {
                Log.d(logTag, "updateGatewayObject - App.account.getPublicIp() equals this.getExternalIp())" + getPublicIp());
                App.getWifiInfo();
            }
        }
        if (gatewayJson.containsKey("wifi_channel")) {
            wifiChannel = (String) gatewayJson.get("wifi_channel").toString();
        }
        if (!wifiChannel.isEmpty()) {
            setWifiChannel(wifiChannel);
        }
        if (gatewayJson.containsKey("zigbee_channel")) {
            zigbeeChannel = (String) gatewayJson.get("zigbee_channel").toString();
        }
        if (!zigbeeChannel.isEmpty()) {
            setZigbeeChannel(zigbeeChannel);
        }
        if (gatewayJson.containsKey("protocol")) {
            protocol = (String) gatewayJson.get("protocol").toString();
        }
        if (!protocol.isEmpty()) {
            setProtocol(protocol);
        }
        // These keys are cast to String without toString, so a JSON null sets the field to null
        // and any non-string value throws ClassCastException.
        if (gatewayJson.containsKey("location")) {
            setLocation((String) gatewayJson.get("location"));
        }
        if (gatewayJson.containsKey("name")) {
            setName((String) gatewayJson.get("name"));
        }
        // A non-empty timezone is stored as given. A null or empty one falls back to the device's
        // default TimeZone ID, but only when App.timeZones holds its display name as a value;
        // otherwise the old timezone stays.
        if (gatewayJson.containsKey("timezone")) {
            if (gatewayJson.get("timezone") != null && !String.valueOf(gatewayJson.get("timezone")).isEmpty()) {
                setTimezone(String.valueOf(gatewayJson.get("timezone")));
            } else {
                if (App.timeZones == null) {
                    Log.wtf(logTag, "updateGatewayObject - App.timeZonesHashMap == null => TODO");
                }
                if (App.timeZones != null) {
                    if (App.timeZones.containsValue(TimeZone.getDefault().getDisplayName())) {
                        setTimezone(TimeZone.getDefault().getID());
                    } else {
                        Log.w(logTag, "updateGatewayObject - TimeZone.getDefault().getID() not found in App.timeZonesHashMap => TODO");
                    }
                }
            }
        }
        // Only a non-empty value replaces the unit, so it otherwise stays at the default "c" or
        // its last value.
        if (gatewayJson.containsKey("tempUnit") && gatewayJson.get("tempUnit") != null &&
                !String.valueOf(gatewayJson.get("tempUnit")).isEmpty()) {
            setTempUnit(String.valueOf(gatewayJson.get("tempUnit")));
        }
        // updateAlertContacts rebuilds the contact list in place from this JSON.
        if (gatewayJson.containsKey("alert_contacts")) {
            updateAlertContacts(gatewayJson);
        }
        // setStatus runs before the broadcast, and nothing is sent when the status is unchanged or
        // empty.
        if (!status.isEmpty()) {
            if (getStatus() == null || !getStatus().equals(status)) {
                Log.d(logTag, "updateGatewayObject - onGatewayStatusChanged - status: " + status);
                setStatus(status);
                Intent statusIntent = new Intent("onGatewayStatusChanged");
                statusIntent.putExtra("status", status);
                statusIntent.putExtra("gatewayId", getGatewayId());
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(statusIntent);
            }
        } else {
            Log.d(logTag, "updateGatewayObject - onGatewayStatusChanged - status is missing or empty.");
        }
        if (gatewayJson.containsKey("mode")) {
            mode = (String) gatewayJson.get("mode").toString();
        }
        // Unlike status, the intent is built and sent before setMode; it carries the new mode
        // either way.
        if (!mode.isEmpty()) {
            if (getMode() == null || !getMode().equals(mode)) {
                Log.d(logTag, "updateGatewayObject - onGatewayModeChanged - mode: " + mode);
                Intent modeIntent = new Intent("onGatewayModeChanged");
                modeIntent.putExtra("mode", mode);
                modeIntent.putExtra("gatewayId", getGatewayId());
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(modeIntent);
                setMode(mode);
            }
        }
        // kind and vendor are reset on every update, so an update without these keys returns them
        // to "gateway" and Constants.migpsTag.
        if (gatewayJson.containsKey("kind") && gatewayJson.get("kind") != null) {
            this.kind = gatewayJson.get("kind").toString();
        } else {
            this.kind = "gateway";
        }
        if (gatewayJson.containsKey("vendor") && gatewayJson.get("vendor") != null) {
            this.vendor = gatewayJson.get("vendor").toString();
        } else {
            this.vendor = Constants.migpsTag;
        }
    }

    public void setCached(boolean isTrue) {
        this.cached = isTrue;
    }

    /**
     * A single JSON object only replaces an existing event with the same id and never appends;
     * this branch always returns false. A JSON array clears and rebuilds the list, keeping only
     * events for known devices. Any other type changes nothing and returns false.
     */
    public boolean createOrUpdateEventList(Object data) {
        boolean success = false;
        if (data instanceof JSONObject) {
            JSONObject eventJson = (JSONObject) data;
            Event event = new Event(eventJson);
            for(int i=0; i < getEvents().size(); i++) {
                Event existingEvent = getEvents().get(i);
                // The device check uses the existing event's device id, and only the first event
                // with a matching id is replaced.
                if(existingEvent.getId().equals(event.getId()) && hasDevice(existingEvent.getDeviceId())) {
                    getEvents().set(i, event);
                    break;
                }
            }

        } else if (data instanceof JSONArray) {
            JSONArray eventDataArray = (JSONArray) data;
            // An empty array clears all events and still counts as success.
            if (eventDataArray.size() == 0) {
                clearEvents();
                success = true;
            } else if (eventDataArray.size() > 0) {
                clearEvents();
                Log.d(logTag, "createOrUpdateEventList - EventList - Number of events: " + eventDataArray.size());
                for (int i = 0; i < eventDataArray.size(); i++) {
                    // success becomes true for any non-empty array, even when every event is
                    // dropped for an unknown device.
                    success = true;
                    JSONObject eventJson = (JSONObject) eventDataArray.get(i);
                    Event event = new Event(eventJson);
                    if (hasDevice(event.getDeviceId())) {
                        synchronized (events) {
                            events.add(event);
                        }
                    }
                }
            }
        }
        return success;
    }

    /**
     * Looks the alert up by id. If the id is null, empty or unknown, a placeholder Alert is built
     * from fixed literal values and appended, so each miss adds another entry. The result is
     * whatever parseEntries returns.
     */
    public boolean applyAlert(JSONArray data, String alertId, String messageId, String messagePayload) {
        Alert alert = null;
        boolean success = false;

        // We try to find the alert in the list of alerts in the gateway
        if (alertId != null && !alertId.isEmpty()) {
            alert = findAlert(alertId);
        }
        // Even if the alert was not found, we initialize one to make sure the application doesn't crash
        if (alert == null) {
            alert = new Alert("bunny MQ", "", "", "true", "", "11111111", "bunny MQ device",
                    "01", "", "A8:D8:8A:00:08:77", "",
                    "", "", "", "",
                    "", "bunny MQ aler title", "");
            alerts.add(alert);
        }

        // The parsed entries are applied to the found alert or to the placeholder just added.
        success = alert.parseEntries(data, messageId, messagePayload);
        return success;
    }

    public ArrayList<Device> getDevices() {
        return devices;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Parses jsonString and adds gatewayId, replacing any existing value, plus "rapp" when fcmId
     * is non-empty, then sends it in the background. A parse failure is printed, obj stays null
     * and sending is skipped. Valid JSON that is not an object throws ClassCastException at the
     * cast.
     */
    public void sendMessage(String jsonString, String fcmId) {
        JSONParser parser = new JSONParser();
        Object obj = null;
        try {
            obj = parser.parse(jsonString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        JSONObject jsonObject = (JSONObject) obj;
        if (jsonObject != null) {
            jsonObject.put("gatewayId", getGatewayId());
            if (fcmId != null && !fcmId.isEmpty()) {
                jsonObject.put("rapp", fcmId);
            }
            if (getConnection() != null) {
                getConnection().sendInBackground(jsonObject.toJSONString());
            } else {
                Log.w(logTag, "send - sending aborted - wsom is null");
            }
        } else {
            Log.w(logTag, "send - sending aborted - jsonObject is null");
        }
    }

    public void setAlertContacts(ArrayList<Contact> alertContacts) {
        this.alertContacts = alertContacts;
    }

    /**
     * Runs entirely under the devices lock. A device without a control endpoint is ignored, even
     * when a device with the same id already exists. Otherwise a matching id is replaced at the
     * same index, and a new id is appended. Group membership is not recomputed here.
     */
    public void insertOrUpdateDevice(JSONObject device) {
        synchronized (devices) {
            Device newDevice = new Device(device);
            boolean updated = false;
            if (newDevice.getControlEndpoint() != null) {
                int i = 0;
                for (Device existingDevice : devices) {
                    if (existingDevice.getId().equals(newDevice.getId())) {
                        devices.set(i, newDevice);
                        updated = true;
                        Log.d(logTag, "insertOrUpdateDevice - updated");
                        break;
                    }
                    i++;
                }
                if (updated == false) {
                    devices.add(newDevice);
                    Log.d(logTag, "insertOrUpdateDevice - added");
                }
            }
        }
    }

    public void setGagentSupported(boolean supported) {
        gagentSupported = supported;
    }

    /**
     * An empty array returns false and leaves rules and the mode lists unchanged, so this method
     * cannot empty them. A non-empty array clears rules, rebuilds them and then splits them by
     * mode.
     */
    public boolean createRuleList(JSONArray data) {
        boolean success = false;
        if (data.size() > 0) {
            success = true;
            clearRules();
            Log.d(logTag, "createRuleList - Number of rules: " + data.size());
            for (int i = 0; i < data.size(); i++) {
                JSONObject ruleJson = (JSONObject) data.get(i);
                Rule rule = new Rule(ruleJson);
                synchronized (rules) {
                    rules.add(rule);
                }
            }
            splitRulesByMode();
        }

        return success;
    }

    public ArrayList<Rule> getRules() {
        return rules;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * A null or empty id is ignored. An existing group's endpoint changes only when the new and
     * stored endpoints are both non-null and differ; otherwise a new group is appended.
     */
    public void createOrUpdateGroup(String deviceGroupId, String deviceGroupEndpoint) {
        if (deviceGroupId != null && !deviceGroupId.isEmpty()) {
            DeviceProperty2 group = findGroup(deviceGroupId);
            if (group != null) {
                if (deviceGroupEndpoint != null && group.getEndpoint() != null && !group.getEndpoint().equals(deviceGroupEndpoint)) {
                    group.setEndpoint(deviceGroupEndpoint);
                    Log.i(logTag, "createOrUpdateGroupList - group name updated");
                }
            } else {
                group = new DeviceProperty2(deviceGroupId, deviceGroupEndpoint);
                groups.add(group);
            }
        }
    }

    /**
     * Keeps only the groups whose cluster is in the given list. Removal goes through the iterator
     * so the loop can delete entries as it runs. An exception is printed and stops the scan, and
     * the groups not yet visited are kept.
     */
    public void removeStaleGroups(ArrayList<String> existingGroups) {
        synchronized (groups) {
            try {
                Iterator<DeviceProperty2> iterator = groups.iterator();
                while (iterator.hasNext()) {
                    DeviceProperty2 group = iterator.next();
                    if (!existingGroups.contains(group.getCluster())) {
                        iterator.remove();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the list first, so findTempDevice below only finds ids added earlier from this same
     * array. A repeated id therefore updates and broadcasts instead of inserting twice. A null
     * array leaves the list empty.
     */
    public void replaceTempDevices(JSONArray temp) {
        getTempDevices().clear();

        if (temp != null) {
            for (int i = 0; i < temp.size(); i++) {
                JSONObject tempJson = (JSONObject) temp.get(i);
                String id = "", appId = "", pairState = "", ts = "";
                // Missing keys give "". id, appId and pairState must be strings or the cast
                // throws; ts is converted with toString.
                if (tempJson.containsKey("id")) {
                    id = (String) tempJson.get("id");
                }
                if (tempJson.containsKey("appId")) {
                    appId = (String) tempJson.get("appId");
                }
                if (tempJson.containsKey("pairState")) {
                    pairState = (String) tempJson.get("pairState");
                }
                if (tempJson.containsKey("ts")) {
                    ts = (String) tempJson.get("ts").toString();
                }

                // Same insert-or-update step as upsertTempDevice, including the broadcast that
                // only updates send.
                TempDevice device = findTempDevice(id);
                if (device == null) {
                    // Device id not found => Insert new record
                    getTempDevices().add(new TempDevice(id, pairState, appId, ts));
                } else {
                    // Device id found => ALWAYS Update pairstate
                    device.update(pairState, appId, ts);
                    Intent updateIntent = new Intent("onTempDeviceChanged");
                    updateIntent.putExtra("pairState", pairState);
                    updateIntent.putExtra("appId", appId);
                    updateIntent.putExtra("ts", ts);
                    LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(updateIntent);
                }
            }
        }
    }

    /**
     * Updates only location, name and alert contacts. It stores no raw JSON and sends no
     * broadcast.
     */
    public void updateMetadata(JSONObject gatewayJson) {
        if (gatewayJson.containsKey("location")) {
            setLocation((String) gatewayJson.get("location"));
        }
        if (gatewayJson.containsKey("name")) {
            setName((String) gatewayJson.get("name"));
        }
        if (gatewayJson.containsKey("alert_contacts")) {
            updateAlertContacts(gatewayJson);
        }
    }

    public ArrayList<TempDevice> getTempDevices() {
        return tempDevices;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    /**
     * A present, non-null array clears the contacts and rebuilds them in the same list object; an
     * empty array leaves the list empty. A missing or null key leaves the contacts untouched, and
     * non-object entries are skipped.
     */
    public void updateAlertContacts(JSONObject gatewayJson) {
        if (gatewayJson.containsKey("alert_contacts") && gatewayJson.get("alert_contacts") != null) {
            JSONArray alertContactsArray = (JSONArray) gatewayJson.get("alert_contacts");
            if (getAlertContacts() == null) {
                setAlertContacts(new ArrayList<Contact>());
            } else {
                getAlertContacts().clear();
            }
            for (int y = 0; y < alertContactsArray.size(); y++) {
                if (alertContactsArray.get(y) instanceof JSONObject) {
                    JSONObject contact = (JSONObject) ((alertContactsArray).get(y));
                    Contact alertContact = new Contact(contact);
                    if (alertContact != null) {
                        getAlertContacts().add(alertContact);
                    }
                }
            }
        }
    }

    /**
     * An empty array returns false and keeps the current alerts. A non-empty array replaces the
     * whole list.
     */
    public boolean createAlerts(JSONArray data) {
        boolean success = false;
        if (data.size() > 0) {
            success = true;
            clearAlerts();
            for (int i = 0; i < data.size(); i++) {
                JSONObject alertJson = (JSONObject) data.get(i);
                Alert alert = new Alert(alertJson);
                synchronized (alerts) {
                    alerts.add(alert);
                }
            }
        }
        return success;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * data holds alert ids. Each alert whose id is contained in it gets status
     * Constants.retiredState but stays in the list. contains uses equals, so the ids must have the
     * same type as getAlertId. Example: alerts a1 and a2 with data ["a2","a9"] retires a2, counts
     * 1 of 2 and logs the gap.
     */
    public boolean createOrUpdateAlerts(JSONArray data) {
        boolean success = false;
        if (data.size() > 0) {
            Log.d(logTag, "createOrUpdateAlerts - Number of alerts to update: " + data.size());
            int changedAlertCount = 0;

            for (int i = 0; i < alerts.size(); i++) {
                Alert alert = alerts.get(i);
                // Each stored alert is checked once, so an id that appears twice in data still
                // counts once.
                if (data.contains(alert.getAlertId())) {
                    changedAlertCount++;
                    alert.setStatus(Constants.retiredState);
                }
            }
            if (data.size() > changedAlertCount) {
                Log.d(logTag, "createOrUpdateAlerts - not all alerts updated - Number of alerts to update: " +
                        data.size() + ", number updated: " + changedAlertCount);
            }
            success = true;
        }
        return success;
    }

    /**
     * An empty object, or an alert whose device is unknown, returns false and changes nothing. A
     * known alert id is replaced in place, and a new one is inserted at index 0 so the newest
     * comes first.
     */
    public boolean updateAlert(JSONObject alert) {
        boolean success = false;
        if (!alert.isEmpty()) {
            Alert newAlert = new Alert(alert);
            if (newAlert != null) {
                // If device is not tracked by Ozom, don't process the alert of this device
                if (hasDevice(newAlert.getDeviceId())) {
                    boolean updated = false;
                    // Check if the alert already exists
                    int i = 0;
                    // Replacing by index during the scan is fine because the loop breaks right
                    // after the set.
                    for (Alert oldAlert : alerts) {
                        if (oldAlert.getAlertId().equals(newAlert.getAlertId())) {
                            alerts.set(i, newAlert);
                            Log.d(logTag, "updateAlertList - updated");
                            updated = true;
                            break;
                        }
                        i++;
                    }
                    if (updated == false) {
                        alerts.add(0, newAlert);
                        Log.d(logTag, "updateAlertList - added at position 0");
                    }
                    success = true;
                }
            }
        }
        return success;
    }

    public String getName() {
        return name;
    }

    public void setInternalIp(String internalIp) {
        this.internalIp = internalIp;
    }

    /**
     * Same pattern as updateAlert: an empty object or an unknown device gives false. A known event
     * id is replaced in place, and a new event is inserted at the front.
     */
    public boolean updateEventList(JSONObject event) {
        boolean success = false;
        if (!event.isEmpty()) {
            Event newEvent = new Event(event);

            // If device is not tracked by Ozom, don't process the event of this device
            if (hasDevice(newEvent.getDeviceId())) {
                boolean updated = false;
                // Check if the event already exists
                int i = 0;
                for (Event oldEvent : events) {
                    if (oldEvent.getId().equals(newEvent.getId())) {
                        events.set(i, newEvent);
                        Log.d(logTag, "updateEventList - updated");
                        updated = true;
                        break;
                    }
                    i++;
                }
                if (updated == false) {
                    events.add(0, newEvent);
                    Log.d(logTag, "updateEventList - added at position 0");
                }
                success = true;
            }
        }
        return success;
    }

    public String getLocation() {
        return location;
    }

    public void setPublicIp(String publicIp) {
        this.publicIp = publicIp;
    }

    public String getLevel() {
        return level;
    }

    public void setWifiChannel(String wifiChannel) {
        this.wifiChannel = wifiChannel;
    }

    public String getStatus() {
        return status;
    }

    public void setZigbeeChannel(String zigbeeChannel) {
        this.zigbeeChannel = zigbeeChannel;
    }

    public String getPublicIp() {
        return publicIp;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getOwnerGender() {
        return ownerGender;
    }

    public void setOwnerUsername(String ownerUsername) {
        this.ownerUsername = ownerUsername;
    }

    public ArrayList<GatewayUser> getGatewayUsers() {
        return gatewayUsers;
    }

    public void setOwnerGender(String ownerGender) {
        this.ownerGender = ownerGender;
    }

    public ArrayList<Contact> getAlertContacts() {
        return alertContacts;
    }

    public void setGagentApi(String gagenApi) {
        this.gagentApi = gagenApi;
    }

    public ArrayList<Alert> getAlerts() {
        return alerts;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public ArrayList<Event> getEvents() {
        return events;
    }

    public void setTempUnit(String tempUnit) {
        this.tempUnit = tempUnit;
    }

    public ArrayList<DeviceProperty2> getGroups() {
        return groups;
    }

    /**
     * A null or empty branch keeps rocBranch as it was. Example: "roc-main" sets it true and
     * "master" sets it false.
     */
    public void setBranch(String branch) {
        this.branch = branch;
        if(this.branch != null && !this.branch.isEmpty()) {
            if (this.branch.startsWith("roc-")) {
                this.rocBranch = true;
            } else {
                this.rocBranch = false;
            }
        }
    }

    /**
     * Under the devices lock, removes the first device with this id. A special device also takes
     * its group with it, matched by the group cluster equal to the device id. An unknown id is
     * only logged.
     */
    public void deleteOrUpdateDevice(String deviceId) {
        synchronized (devices) {
            boolean updated = false;
            for (Device existingDevice : devices) {
                if (existingDevice.getId().equals(deviceId)) {
                    if (existingDevice.isSpecialDevice()) {
                        // When findGroup returns null, groups.remove(null) removes nothing unless
                        // the list holds a null.
                        groups.remove(findGroup(existingDevice.getId()));
                        Log.d(logTag, "deleteOrUpdateDevice - deleted group: " + deviceId);
                    }
                    // Removing inside the for-each loop does not reach the iterator again, because
                    // break follows right away.
                    devices.remove(existingDevice);
                    Log.d(logTag, "deleteOrUpdateDevice - deleted: " + deviceId);
                    updated = true;
                    break;
                }
            }
            if (updated == false) {
                Log.d(logTag, "deleteOrUpdateDevice - not found");
            }
        }
    }

    public boolean getCached() {
        return this.cached;
    }

    /**
     * Linear scan where the first device with an equal id wins, and null is returned when none
     * matches.
     */
    public Device findDevice(String deviceId) {
        Device device = null;
        for (int i = 0; i < getDevices().size(); i++) {
            device = getDevices().get(i);
            if (device.getId().equals(deviceId)) {
                break;
            } else {
                device = null;
            }
        }
        return device;
    }

    public Boolean getOnline() {
        return this.online;
    }

    /**
     * Returns the first rule with an equal id, or null. Every rule needs a non-null id.
     */
    public Rule findRule(String ruleId) {
        Rule rule = null;
        for (int i = 0; i < getRules().size(); i++) {
            rule = getRules().get(i);
            if (rule.getId().equals(ruleId)) {
                break;
            } else {
                rule = null;
            }
        }
        return rule;
    }

    public boolean getGagentSupported() {
        return this.gagentSupported;
    }

    public String getTimezone() {
        return timezone;
    }

    /**
     * Used to filter events and alerts. A null deviceId never matches, since equals(null) is
     * false, but each stored device id must be non-null.
     */
    public boolean hasDevice(String deviceId) {
        boolean deviceDetected = false;
        for (int j = 0; j < getDevices().size(); j++) {
            if (getDevices().get(j).getId().equals(deviceId)) {
                deviceDetected = true;
                break;
            }
        }

        return deviceDetected;
    }

    /**
     * Returns the first temp device with an equal id, or null. replaceTempDevices and
     * upsertTempDevice rely on this to tell an insert from an update.
     */
    public TempDevice findTempDevice(String tempDeviceId) {
        TempDevice tempDevice = null;
        for (int j = 0; j < getTempDevices().size(); j++) {
            tempDevice = getTempDevices().get(j);
            if (tempDevice.getId().equals(tempDeviceId)) {
                break;
            } else {
                tempDevice = null;
            }
        }
        return tempDevice;
    }

    public String getTempUnit() {
        return tempUnit;
    }

    /**
     * Matches userUsername against each user's getCreated value and returns that user's getUserId,
     * or null when none matches. Each user's getCreated must be non-null.
     */
    public String findOwnerLevel(String userUsername) {
        String level = null;
        for (int i = 0; i < getGatewayUsers().size(); i++) {
            GatewayUser gatewayUser = getGatewayUsers().get(i);
            if (gatewayUser.getCreated().equals(userUsername)) {
                level = gatewayUser.getUserId();
                break;
            } else {
                level = null;
            }
        }
        return level;
    }

    public boolean getRocBranchFlag() {
        return this.rocBranch;
    }

    public String getBranch() {
        return this.branch;
    }

    /**
     * A null id or an empty list returns null at once; otherwise the first alert with an equal id
     * is returned.
     */
    public Alert findAlert(String alertId) {
        if (alertId == null || alerts == null || alerts.size() == 0) {
            return null;
        } else {
            for (Alert alert : alerts) {
                if (alert.getAlertId().equals(alertId)) {
                    return alert;
                }
            }
            return null;
        }
    }

    public String getKind() {
        return this.kind;
    }

    public void onRuleRemoved(String id) {
        // Removes the rule only from its mode list and leaves it in rules, so findRule still finds
        // it. An empty id is only logged, and a null id throws. Smart-mode rules here need a
        // non-null fact, unlike in splitRulesByMode.
        if (!id.isEmpty()) {
            Rule rule = findRule(id);
            if (rule != null && rule.getType() != null && rule.getType().equals(Constants.smartModeRuleType)) {
                if (rule.getSmartModeFact().equals(Constants.offMode)) {
                    if (modeOneRules.contains(rule)) {
                        modeOneRules.remove(rule);
                    } else {
                        Log.d(logTag, "onRuleRemoved - Rule not found - mode: " + rule.getSmartModeFact());
                    }
                } else if (rule.getSmartModeFact().equals(Constants.homeMode)) {
                    if (modeTwoRules.contains(rule)) {
                        modeTwoRules.remove(rule);
                    } else {
                        Log.d(logTag, "onRuleRemoved - Rule not found - mode: " + rule.getSmartModeFact());
                    }
                } else if (rule.getSmartModeFact().equals(Constants.awayMode)) {
                    if (modeThreeRules.contains(rule)) {
                        modeThreeRules.remove(rule);
                    } else {
                        Log.d(logTag, "onRuleRemoved - Rule not found - mode: " + rule.getSmartModeFact());
                    }
                } else if (rule.getSmartModeFact().equals(Constants.nightMode)) {
                    if (modeFourRules.contains(rule)) {
                        modeFourRules.remove(rule);
                    } else {
                        Log.d(logTag, "onRuleRemoved - Rule not found - mode: " + rule.getSmartModeFact());
                    }
                }
            }
        } else {
            Log.d(logTag, "onRuleRemoved - ruleId empty");
        }
    }

    /**
     * True while the connection is waiting to retry after losing the server.
     */
    public boolean isReconnecting() {
        // With no connection this returns false.
        return connection != null && connection.isReconnecting();
    }
}
