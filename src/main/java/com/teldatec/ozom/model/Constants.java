/*
 * Holds the shared string values the app compares against and sends. These cover status and type
 * markers, action and command names, page names, modes and their display labels, states, roles,
 * choice lists for channels and device types, log tags and URL template placeholders. Every member
 * is a public static field with no instance state, so callers read them as Constants.name. None is
 * final, so an assignment anywhere changes the value that every later reader sees.
 */
package com.teldatec.ozom.model;

public class Constants {
    // Fields
    public static String okStatus = "ok";
    /**
     * errorStatus holds the same text as errorState further down, so either one matches an "error"
     * value.
     */
    public static String errorStatus = "error";
    /**
     * Each value here is the field name minus its Type or Key suffix, e.g. dataKey holds "data";
     * eventKey and alertKey below follow the same pattern.
     */
    public static String infoType = "info";
    public static String dataKey = "data";
    public static String packageKey = "package";
    /**
     * Action names start here. Many hold the same text as a Command entry further down;
     * loginAction and loginCommand are both "login", so a received name matches whichever of the
     * pair the comparing code uses.
     */
    public static String loginAction = "login";
    public static String getDevicesAction = "getDevices";
    public static String deviceListAction = "deviceList";
    public static String deviceKey = "device";
    public static String gatewayInfoAction = "gatewayInfo";
    public static String pairAction = "pair";
    /**
     * Holds "pairing", the same text as pairingState, so the two are interchangeable in string
     * comparisons.
     */
    public static String pairingStatus = "pairing";
    public static String newDeviceJoiningAction = "newDeviceJoining";
    public static String checkUsernameAction = "checkUsername";
    public static String signupAction = "signup";
    public static String updateUserAction = "updateUser";
    public static String inviteAction = "invite";
    public static String disinviteAction = "disinvite";
    public static String activateGatewayAction = "activateGateway";
    public static String deactivateGatewayAction = "deactivateGateway";
    public static String deleteDeviceAction = "deleteDevice";
    public static String updateGatewayAction = "updateGateway";
    public static String setModeAction = "setMode";
    public static String getRulesAction = "getRules";
    public static String saveRuleAction = "saveRule";
    public static String checkGatewayAction = "checkGateway";
    public static String userInfoAction = "userInfo";
    public static String forgotPasswordAction = "forgotPassword";
    public static String alertListAction = "alertList";
    public static String retireAlertsAction = "retireAlerts";
    public static String eventLogAction = "eventLog";
    public static String eventKey = "event";
    public static String alertKey = "alert";
    public static String removeRuleAction = "removeRule";
    public static String startStreamingAction = "startStreaming";
    public static String pairWiFiAction = "pairWiFi";
    public static String tabletReadyAction = "tabletReady";
    public static String saveRulesAction = "saveRules";
    public static String removeRulesAction = "removeRules";
    public static String ruleTriggeredAction = "ruleTriggered";
    public static String userInvitedAction = "userInvited";
    public static String userAddedAction = "userAdded";
    public static String lockDeviceAction = "lockDevice";
    public static String cameraMoveAbsoluteAction = "cameraMoveAbsolute";
    public static String cameraMoveAction = "cameraMove";
    public static String createGroupAction = "createGroup";
    public static String dimDeviceAction = "dimDevice";
    public static String pairingHistoryAction = "pairingHistory";
    public static String setTimezoneAction = "setTimezone";
    public static String attributeReportAction = "attributeReport";
    public static String userRemovedAction = "userRemoved";
    public static String setTempUnitAction = "setTempUnit";
    public static String scheduleListAction = "scheduleList";
    public static String wishListAction = "wishList";
    public static String keepAliveAction = "keepAlive";
    public static String getSnapshotsAction = "getSnapshots";
    public static String reqCameraActAction = "reqCameraAct";
    /**
     * The one name in this block whose value keeps its suffix: it holds "gatewayAction", not
     * "gateway".
     */
    public static String gatewayActionName = "gatewayAction";
    /**
     * Command names start here, mostly with the same strings as the Action entries above. Some
     * names exist only as Action fields, such as setChannelAction, blinkDeviceAction and the alarm
     * actions, and these are interleaved with the commands.
     */
    public static String loginCommand = "login";
    public static String getDevicesCommand = "getDevices";
    public static String gatewayInfoCommand = "gatewayInfo";
    public static String pairCommand = "pair";
    public static String setChannelAction = "setChannel";
    public static String setWifiChannelAction = "setWifiChannel";
    public static String forceScanAction = "forceScan";
    public static String updateGatewayCommand = "updateGateway";
    public static String updateDeviceAction = "updateDevice";
    public static String blinkDeviceAction = "blinkDevice";
    public static String deleteDeviceCommand = "deleteDevice";
    public static String setNetworkAction = "setNetwork";
    public static String setModeCommand = "setMode";
    public static String getRulesCommand = "getRules";
    public static String saveRuleCommand = "saveRule";
    public static String saveRulesCommand = "saveRules";
    public static String checkUsernameCommand = "checkUsername";
    public static String signupCommand = "signup";
    public static String updateUserCommand = "updateUser";
    public static String inviteCommand = "invite";
    public static String disinviteCommand = "disinvite";
    public static String activateGatewayCommand = "activateGateway";
    public static String deactivateGatewayCommand = "deactivateGateway";
    public static String checkGatewayCommand = "checkGateway";
    public static String toggleDeviceAction = "toggleDevice";
    public static String onDeviceAction = "onDevice";
    public static String offDeviceAction = "offDevice";
    public static String lockDeviceCommand = "lockDevice";
    public static String unlockDeviceAction = "unlockDevice";
    public static String dimDeviceCommand = "dimDevice";
    public static String emergencyAlarmDeviceAction = "emergencyAlarmDevice";
    public static String fireAlarmDeviceAction = "fireAlarmDevice";
    public static String burglarAlarmDeviceAction = "burglarAlarmDevice";
    public static String stopAlarmDeviceAction = "stopAlarmDevice";
    public static String squawkAlarmDeviceAction = "squawkAlarmDevice";
    public static String startStreamDeviceAction = "startStreamDevice";
    public static String continueStreamDeviceAction = "continueStreamDevice";
    public static String startStreamingCommand = "startStreaming";
    public static String userInfoCommand = "userInfo";
    public static String forgotPasswordCommand = "forgotPassword";
    public static String alertListCommand = "alertList";
    public static String retireAlertsCommand = "retireAlerts";
    public static String eventLogCommand = "eventLog";
    public static String removeRuleCommand = "removeRule";
    public static String removeRulesCommand = "removeRules";
    public static String pairWiFiCommand = "pairWiFi";
    public static String cameraMoveAbsoluteCommand = "cameraMoveAbsolute";
    public static String cameraMoveCommand = "cameraMove";
    public static String createGroupCommand = "createGroup";
    /**
     * The value uses an underscore, "move2hue_saturation", so it differs from the camel case of
     * the field name.
     */
    public static String move2colorAction = "move2color";
    public static String move2hueSaturationAction = "move2hue_saturation";
    public static String pokeGatewayAction = "pokeGateway";
    public static String getPairingHistoryAction = "getPairingHistory";
    public static String setTimezoneCommand = "setTimezone";
    public static String setTempUnitCommand = "setTempUnit";
    public static String sendActionCmdAction = "sendActionCmd";
    public static String keepAliveCommand = "keepAlive";
    public static String getSnapshotsCommand = "getSnapshots";
    /**
     * The Label fields are fixed English text written in code, unlike the resource string Alert2
     * fetches for its yesterday word, so they stay the same whatever resources are loaded.
     */
    public static String allDevicesLabel = "All Devices";
    /**
     * The page identifiers mix spellings: smartModesPage is all lower case "smartmodes", while
     * activityLogPage keeps camel case "activityLog".
     */
    public static String dashboardPage = "dashboard";
    public static String smartModesPage = "smartmodes";
    public static String alertPage = "alert";
    public static String activityLogPage = "activityLog";
    public static String smartModesLabel = "Smart Modes";
    public static String dhcpMode = "dhcp";
    public static String staticMode = "static";
    /**
     * Device uses this as the key of the fallback entry in the device property map when a device's
     * primary endpoint type has no entry. The same text also appears in deviceTypeNames.
     */
    public static String anotherSmartDeviceType = "AnotherSmartDevice";
    /**
     * Mode values pair with the Label entries below by name, e.g. offMode "off" with offModeLabel
     * "Off mode". customizeMode has no label here.
     */
    public static String offMode = "off";
    public static String homeMode = "home";
    public static String nightMode = "night";
    public static String awayMode = "away";
    public static String customizeMode = "customize";
    public static String offModeLabel = "Off mode";
    public static String homeModeLabel = "Home mode";
    public static String nightModeLabel = "Night mode";
    public static String awayModeLabel = "Away mode";
    public static String intruderAlarmSystemsLabel = "Intruder Alarm Systems";
    public static String accessLabel = "Access";
    public static String intruderAlarmCameraLabel = "Intruder Alarm Systems - Camera";
    public static String irrigationLabel = "Irrigation";
    public static String defaultPin = "0000";
    /**
     * Rule type values use snake case, smart_mode and custom_rule, as do the by_email and by_app
     * method values below.
     */
    public static String smartModeRuleType = "smart_mode";
    public static String customRuleType = "custom_rule";
    public static String byEmailMethod = "by_email";
    public static String byAppMethod = "by_app";
    public static String warnLevel = "warn";
    public static String snapshotType = "snapshot";
    /**
     * pairingState and errorState repeat the text of pairingStatus and errorStatus.
     * unreachableLabel is the capitalised display form of unreachableState.
     */
    public static String readyState = "ready";
    public static String pairingState = "pairing";
    public static String rebootingState = "rebooting";
    public static String switchingChannelState = "switchingChannel";
    public static String errorState = "error";
    public static String unreachableState = "unreachable";
    public static String unreachableLabel = "Unreachable";
    public static String ownerRole = "owner";
    public static String userRole = "user";
    public static String pendingState = "pending";
    /**
     * Device sets its cached flag to true only when the "cached" value equals yesValue; any other
     * text, including noValue, gives false.
     */
    public static String yesValue = "yes";
    public static String noValue = "no";
    public static String retiredState = "retired";
    /**
     * Sixteen entries, "11" to "26"; the trailing comma adds no element.
     */
    public static String[] channelValues = {"11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26",};
    /**
     * Fourteen entries: "1" to "13" followed by "auto". The last entry is not numeric, so
     * Integer.parseInt on it throws NumberFormatException.
     */
    public static String[] wifiChannelValues = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "auto"};
    /**
     * Sixteen type names; index 7 is "AnotherSmartDevice", the same text as
     * anotherSmartDeviceType.
     */
    public static String[] deviceTypeNames = {"FireSensor", "TemperatureSensor", "On/OffLight", "DimmableLight", "ColorDimmableLight", "MainsPowerOutlet", "GasSensor", "AnotherSmartDevice",
            "PresenceTag", "AlertDevice", "SmartBulbGroup", "MainsPowerOutletGroup", "MixedGroup", "EmptyGroup", "Orbit1", "Orbit12"};
    public static String migpsTag = "MIGPS";
    public static String appTag = "rapp";
    /**
     * Alert2 replaces these literal tokens, braces included, in its URL templates; String.replace
     * treats them as plain text, not as patterns.
     */
    public static String videoPlaceholder = "{VIDEO}";
    public static String thumbnailPlaceholder = "{THUMBNAIL}";

    // NO Constructor
}
