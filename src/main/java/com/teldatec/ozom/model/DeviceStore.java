/*
 * Builds two in-memory lookup tables when constructed, and turns strings shown in the app or
 * reported by devices into resource ids or category names. The constructor first fills
 * deviceProperties, keyed by device type, with colours, drawables, Zigbee strings and text
 * resources. It then fills pairingDevices, whose device entries name keys of the first table and
 * carry the positions used on the pairing list. getDeviceCategory and
 * getGoogleAnalyticsHeaderAction map a localized dashboard header to an internal category name or
 * an analytics action string, and they read resources through the static App.appContext, which
 * must be set before they run. getSignalIcon maps a cloud status to a signal drawable, and
 * getTextResourceFromValueFact maps a reported fact name to a text resource.
 */
package com.teldatec.ozom.model;

import android.util.Log;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.R;

import java.util.HashMap;

/**
 * Both tables sit in public mutable fields, so any holder of a DeviceStore can read or replace
 * entries directly. Calling either init method again swaps in a fresh map, and callers that kept
 * the old map reference go on seeing the old contents.
 */
public class DeviceStore {

    // Hash map of device properties
    public HashMap<String, DeviceProperty> deviceProperties;
    // Hash map of pairing devices
    public HashMap<String, PairingDevice> pairingDevices;

    // Dictionary constructor
    public DeviceStore() {

        // Initialise device properties hash map
        initDeviceProperties();

        // Initialise pairing devices hash map
        initPairingDevices();
    }

    /**
     * Returns a drawable resource id for the given cloud status by exact, case-sensitive string
     * match. For example, "transmitting" yields signal_strength_1, which sits between unreachable
     * at 0 and reachable at 2.
     */
    public int getSignalIcon(String cloudStatus, String deviceType) {
        // Android never hands out 0 as a resource id, so 0 marks "no icon" for any status not
        // listed below.
        int iconResource = 0;

        // A switch on a String calls hashCode on it, so a null cloudStatus throws
        // NullPointerException here instead of reaching the default branch.
        switch (cloudStatus) {
            case "reachable":
                iconResource = R.drawable.signal_strength_2;
                break;

            case "unreachable":
                iconResource = R.drawable.signal_strength_0;
                break;

            case "transmitting":
                iconResource = R.drawable.signal_strength_1;
                break;

            // Unknown statuses, including an empty string, fall through silently without any log,
            // and iconResource stays 0.
            default:
                break;
        }

        return iconResource;
    }

    /**
     * Turns a dashboard header title, as shown to the user, into a fixed English category name by
     * comparing it with each header string resource in turn. The displayed title depends on the
     * device language, but the returned name does not, so callers can compare against literals
     * such as "Lighting".
     */
    public String getDeviceCategory(String uiCategory) {

        // The empty string is the result when no header matches, so callers test for "" rather
        // than for null.
        String deviceCategory = "";

        // Each comparison resolves the header resource in the current locale, so uiCategory must
        // be the text as shown now; a title captured before a language change no longer matches
        // and ends in the warning branch. equals is called on the argument, so a null uiCategory
        // throws NullPointerException. The first match wins; for example, the current text of
        // myHome_header_peaceOfMind returns "Intruder Alarm Systems".
        if(uiCategory.equals(App.appContext.getString(R.string.myHome_header_allDevices))) {         deviceCategory = "All Devices";
        } else if (uiCategory.equals(App.appContext.getString(R.string.myHome_header_groups))) {     deviceCategory = "Groups";
        } else if (uiCategory.equals(App.appContext.getString(R.string.myHome_header_lights))) {     deviceCategory = "Lighting";
        } else if (uiCategory.equals(App.appContext.getString(R.string.myHome_header_cameras))) {    deviceCategory = "Camera";
        } else if (uiCategory.equals(App.appContext.getString(R.string.myHome_header_smartPlugs))) { deviceCategory = "Smart Plugs";
        } else if (uiCategory.equals(App.appContext.getString(R.string.myHome_header_peaceOfMind))) { deviceCategory = "Intruder Alarm Systems";
        } else if (uiCategory.equals(App.appContext.getString(R.string.myHome_header_access))) {      deviceCategory = "Access";
        } else if (uiCategory.equals(App.appContext.getString(R.string.myHome_header_comfort))) {     deviceCategory = "HVAC";
        } else if (uiCategory.equals(App.appContext.getString(R.string.myHome_header_irrigation))) {  deviceCategory = "Irrigation";
        } else {
            // Logged at warning level under the tag DeviceDictionary rather than the class name,
            // so filter logcat by that tag; the method still returns the empty category rather
            // than failing.
            Log.w("DeviceDictionary","getDeviceCategory - different uiCategory: "+ uiCategory);
        }

        // getGoogleAnalyticsHeaderAction repeats the same nine-header ladder, so a header added to
        // one method must be added to the other to keep category names and analytics actions
        // aligned.
        return deviceCategory;
    }

    /**
     * Rebuilds the device-type table from scratch with one put per type. Keys are case-sensitive
     * strings, and HashMap.put keeps only the last value for a key, so a repeated key overwrites
     * the earlier entry. Each entry passes seventeen constructor arguments in the order of the
     * legend below. A zero int means no resource for that slot, as in the thermostat entry at the
     * end, whose only non-zero resource besides its colours and drawables is its device label.
     */
    public void initDeviceProperties() {

        // A new map is assigned rather than the old one being cleared, so a second call leaves
        // earlier references untouched. The first entry, the smoke detector, is the only one in
        // this table whose device category slot is non-zero; it overrides that slot with the
        // peace-of-mind category.
        deviceProperties = new HashMap<String, DeviceProperty>();

        //
        // int ACTIVE_COLOR_RESOURCE : Color used when active/alarming
        // int INACTIVE_COLOR_RESOURCE : Color used when not active/alarming
        // int ACTIVE_DRAWABLE_RESOURCE : Drawable used when active/alarming
        // int INACTIVE_DRAWABLE_RESOURCE : Drawable used when not active/alarming
        //
        // String ZIGBEE_DEVICE_TYPE : Zigbee device type
        // String ZIGBEE_ENDPOINT_ID : Zigbee device endpoint id
        // String ZIGBEE_PROFILE_ID : Zigbee device profile id
        // String ZIGBEE_CLUSTER_ID_GET_STATE : Zigbee cluster id used to get the state
        // String ZIGBEE_NOT_COMMON_INFO_FACT : Zigbee attribute reporting message info fact
        // String ZIGBEE_NOT_COMMON_INFO_FACT_VALUE : Zigbee attribute reporting message info fact value
        //
        // int NOTIFICATION_TEXT_RESOURCE : notification row text
        // int ALARMING_NOTIFICATION_TEXT_RESOURCE : alarming notification row text
        // int DEVICE_LABEL_RESOURCE : device label in Device Dashboard and Camera View
        // int DEVICE_CATEGORY_RESOURCE: device category, 0 if not overridden
        // int EXECUTION_TEXT_ON_RESOURCE : trigger execution text ON
        // int EXECUTION_TEXT_OFF_RESOURCE : trigger execution text OFF
        // int URL_DASHBOARD_HELP_RESOURCE : url associated to the '?' icon in the dashboard
        //

        deviceProperties.put("SmokeDetector", new DeviceProperty(
                R.color.COLOR_SMOKE_DETECTOR,                   R.color.COLOR_SMOKE_DETECTOR_BACKGROUND,
                R.drawable.di_smoke_detector_state_a,           R.drawable.di_smoke_detector_state_b,
                "80C07D1D00000009",                             "01",
                "0402",                                         "0500",
                "",                                             "0028",
                R.string.smokeDetectorNotificationText,         R.string.smokeDetectorAlertConditionText,
                R.string.smokeDetectorDeviceLabelResource,
                R.string.peaceOfMindDeviceCategoryResource,
                R.string.smokeDetectorExecutionTextOnResource,  R.string.smokeDetectorExecutionTextOffResource,
                R.string.smokeDetectorUrlDashboardHelpResource
        ));

        // Uses the same colours, drawables, device label and all six Zigbee strings as the smoke
        // detector entry. Within this table the two types differ only in key, in notification,
        // alert, execution and help texts, and in the category slot, which is left at 0 here.
        deviceProperties.put("FireSensor", new DeviceProperty(
                R.color.COLOR_SMOKE_DETECTOR,                   R.color.COLOR_SMOKE_DETECTOR_BACKGROUND,
                R.drawable.di_smoke_detector_state_a,           R.drawable.di_smoke_detector_state_b,
                "80C07D1D00000009",                             "01",
                "0402",                                         "0500",
                "",                                             "0028",
                R.string.fireSensorNotificationText,            R.string.fireSensorAlertConditionText,
                R.string.smokeDetectorDeviceLabelResource,
                0,
                R.string.fireSensorExecutionTextOnResource,     R.string.fireSensorExecutionTextOffResource,
                R.string.fireSensorUrlDashboardHelpResource
        ));

        // The vibration entry below uses the same device-type string, endpoint, profile and
        // cluster. Between those two entries only the last Zigbee string differs: "0015" here and
        // "002D" there.
        deviceProperties.put("ContactSensor", new DeviceProperty(
                R.color.COLOR_CONTACT_SENSOR,                   R.color.COLOR_CONTACT_SENSOR_BACKGROUND,
                R.drawable.di_contact_sensor_state_a,           R.drawable.di_contact_sensor_state_b,
                "80C07D1D00000006",                             "01",
                "0402",                                         "0500",
                "",                                             "0015",
                R.string.contactSensorNotificationText,         R.string.contactSensorAlertConditionText,
                R.string.contactSensorDeviceLabelResource,
                0,
                R.string.contactSensorExecutionTextOnResource,  R.string.contactSensorExecutionTextOffResource,
                R.string.contactSensorUrlDashboardHelpResource
        ));

        // Reuses the contact sensor's alert condition text, while its other text slots use
        // glass-break resources. Its help link points at the general help centre resource rather
        // than a type-specific one.
        deviceProperties.put("VibrationSensor", new DeviceProperty(
                R.color.COLOR_GLASS_BREAK_SENSOR,               R.color.COLOR_GLASS_BREAK_SENSOR_BACKGROUND,
                R.drawable.di_glass_break_sensor_state_a,       R.drawable.di_glass_break_sensor_state_b,
                "80C07D1D00000006",                             "01",
                "0402",                                         "0500",
                "",                                             "002D",
                R.string.glassBreakSensorNotificationText,      R.string.contactSensorAlertConditionText,
                R.string.glassBreakSensorDeviceLabelResource,
                0,
                R.string.glassBreakSensorExecutionTextOnResource,       R.string.glassBreakSensorExecutionTextOffResource,
                R.string.helpCenterUrlDashboardHelpResource
        ));

        // Puts state_b in the active drawable slot and state_a in the inactive slot, the reverse
        // of the sensor entries above. The light, plug, wall switch and siren entries below also
        // put the b image first, so check the slot order before copying a drawable pair.
        deviceProperties.put("MotionSensor", new DeviceProperty(
                R.color.COLOR_MOTION_SENSOR,                    R.color.COLOR_MOTION_SENSOR_BACKGROUND,
                R.drawable.di_motion_sensor_state_b,            R.drawable.di_motion_sensor_state_a,
                "80C07D1D00000005",                             "01",
                "0402",                                         "0500",
                "",                                             "000D",
                R.string.motionSensorNotificationText,          R.string.motionSensorAlertConditionText,
                R.string.motionSensorDeviceLabelResource,
                0,
                R.string.motionSensorExecutionTextOnResource,   R.string.motionSensorExecutionTextOffResource,
                R.string.motionSensorUrlDashboardHelpResource
        ));

        // This entry and the temperature entry below carry identical colours, drawables and Zigbee
        // strings. A match on those strings alone cannot tell them apart; only the text resources
        // differ.
        deviceProperties.put("RoomSensor", new DeviceProperty(
                R.color.COLOR_ROOM_SENSOR,                      R.color.COLOR_ROOM_SENSOR_BACKGROUND,
                R.drawable.di_room_sensor_state_a,              R.drawable.di_room_sensor_state_b,
                "80C07D1D00000002",                             "01",
                "0302",                                         "0402",
                "",                                             "",
                R.string.roomSensorNotificationText,            R.string.roomSensorAlertConditionText,
                R.string.roomSensorDeviceLabelResource,
                0,
                R.string.roomSensorExecutionTextOnResource,     R.string.roomSensorExecutionTextOffResource,
                R.string.roomSensorUrlDashboardHelpResource
        ));

        // Differs from the room sensor entry only in its own notification, alert, label, execution
        // and help texts.
        deviceProperties.put("TemperatureSensor", new DeviceProperty(
                R.color.COLOR_ROOM_SENSOR,                      R.color.COLOR_ROOM_SENSOR_BACKGROUND,
                R.drawable.di_room_sensor_state_a,              R.drawable.di_room_sensor_state_b,
                "80C07D1D00000002",                             "01",
                "0302",                                         "0402",
                "",                                             "",
                R.string.temperatureSensorNotificationText,     R.string.temperatureSensorAlertConditionText,
                R.string.temperatureSensorDeviceLabelResource,
                0,
                R.string.temperatureSensorExecutionTextOnResource,      R.string.temperatureSensorExecutionTextOffResource,
                R.string.temperatureSensorUrlDashboardHelpResource
        ));

        // Keeps the room sensor's device-type string but uses profile "0106" instead of "0302". It
        // reuses the room sensor's notification, alert and execution texts and sends help to the
        // general help centre resource.
        deviceProperties.put("MultiSensor", new DeviceProperty(
                R.color.COLOR_ROOM_SENSOR,                      R.color.COLOR_ROOM_SENSOR_BACKGROUND,
                R.drawable.di_room_sensor_state_a,              R.drawable.di_room_sensor_state_b,
                "80C07D1D00000002",                             "01",
                "0106",                                         "0402",
                "",                                             "",
                R.string.roomSensorNotificationText,            R.string.roomSensorAlertConditionText,
                R.string.multiSensorDeviceLabelResource,
                0,
                R.string.roomSensorExecutionTextOnResource,     R.string.roomSensorExecutionTextOffResource,
                R.string.helpCenterUrlDashboardHelpResource
        ));

        // The light entries below share device type "80C07D1D00000003", endpoint "01" and cluster
        // "0006", and the profile slot is what varies. "0101" here is also used by the dimmable
        // light entry, leaving only the key and texts to tell those two apart.
        deviceProperties.put("SmartBulb", new DeviceProperty(
                R.color.COLOR_SMART_BULB,                       R.color.COLOR_SMART_BULB_BACKGROUND,
                R.drawable.di_smartbulb_state_b,                R.drawable.di_smartbulb_state_a,
                "80C07D1D00000003",                             "01",
                "0101",                                         "0006",
                "",                                             "",
                R.string.smartBulbNotificationText,             R.string.smartBulbAlertConditionText,
                R.string.smartBulbDeviceLabelResource,
                0,
                R.string.smartBulbExecutionTextOnResource,      R.string.smartBulbExecutionTextOffResource,
                R.string.smartBulbUrlDashboardHelpResource
        ));

        // Profile "0100" is the only Zigbee string that separates this entry from the bulb entry
        // above.
        deviceProperties.put("On/OffLight", new DeviceProperty(
                R.color.COLOR_SMART_BULB,                       R.color.COLOR_SMART_BULB_BACKGROUND,
                R.drawable.di_smartbulb_state_b,                R.drawable.di_smartbulb_state_a,
                "80C07D1D00000003",                             "01",
                "0100",                                         "0006",
                "",                                             "",
                R.string.onOffLightNotificationText,            R.string.onOffLightAlertConditionText,
                R.string.onOffLightDeviceLabelResource,
                0,
                R.string.onOffLightExecutionTextOnResource,     R.string.onOffLightExecutionTextOffResource,
                R.string.onOffLightUrlDashboardHelpResource
        ));

        // Identical to the bulb entry in every colour, drawable and Zigbee string, including
        // profile "0101"; only the key and the dimmable text resources differ.
        deviceProperties.put("DimmableLight", new DeviceProperty(
                R.color.COLOR_SMART_BULB,                       R.color.COLOR_SMART_BULB_BACKGROUND,
                R.drawable.di_smartbulb_state_b,                R.drawable.di_smartbulb_state_a,
                "80C07D1D00000003",                             "01",
                "0101",                                         "0006",
                "",                                             "",
                R.string.dimmableLightNotificationText,         R.string.dimmableLightAlertConditionText,
                R.string.dimmableLightDeviceLabelResource,
                0,
                R.string.dimmableLightExecutionTextOnResource,  R.string.dimmableLightExecutionTextOffResource,
                R.string.dimmableLightUrlDashboardHelpResource
        ));

        // Uses the color_led drawables instead of the smartbulb ones, again with the b image in
        // the active slot, and profile "0102".
        deviceProperties.put("ColorDimmableLight", new DeviceProperty(
                R.color.COLOR_SMART_BULB,                       R.color.COLOR_SMART_BULB_BACKGROUND,
                R.drawable.color_led_b,                         R.drawable.color_led_a,
                "80C07D1D00000003",                             "01",
                "0102",                                         "0006",
                "",                                             "",
                R.string.colorDimmableLightNotificationText,    R.string.colorDimmableLightAlertConditionText,
                R.string.colorDimmableLightDeviceLabelResource,
                0,
                R.string.colorDimmableLightExecutionTextOnResource,     R.string.colorDimmableLightExecutionTextOffResource,
                R.string.colorDimmableLightUrlDashboardHelpResource
        ));
        // Borrows every text resource from the colour dimmable entry except the device label, so
        // its notifications and trigger texts read the same as for colour bulbs. Profile "F102"
        // keeps its Zigbee strings apart.
        deviceProperties.put("TunableLed", new DeviceProperty(
                R.color.COLOR_SMART_BULB,                       R.color.COLOR_SMART_BULB_BACKGROUND,
                R.drawable.di_tunable_led_state_b,              R.drawable.di_tunable_led_state_a,
                "80C07D1D00000003",                             "01",
                "F102",                                         "0006",
                "",                                             "",
                R.string.colorDimmableLightNotificationText,    R.string.colorDimmableLightAlertConditionText,
                R.string.tunableLightDeviceLabelResource,
                0,
                R.string.colorDimmableLightExecutionTextOnResource,     R.string.colorDimmableLightExecutionTextOffResource,
                R.string.colorDimmableLightUrlDashboardHelpResource
        ));

        // Like the smoke, contact, motion, button and CO entries, it pairs profile "0402" with
        // cluster "0500"; its device-type string and last-slot value "002A" are its own.
        deviceProperties.put("WaterSensor", new DeviceProperty(
                R.color.COLOR_WATER_SENSOR,                     R.color.COLOR_WATER_SENSOR_BACKGROUND,
                R.drawable.di_water_sensor_state_a,             R.drawable.di_water_sensor_state_b,
                "80C07D1D00000011",                             "01",
                "0402",                                         "0500",
                "",                                             "002A",
                R.string.waterSensorNotificationText,           R.string.waterSensorAlertConditionText,
                R.string.waterSensorDeviceLabelResource,
                0,
                R.string.waterSensorExecutionTextOnResource,    R.string.waterSensorExecutionTextOffResource,
                R.string.waterSensorUrlDashboardHelpResource
        ));

        // Uses the same string "C38A" for both profile and cluster, and fills the info-fact slot
        // with "0500" and its value with "000D", the same last-slot value as the motion sensor.
        // The notification and alert texts come from the motion sensor resources, so camera alerts
        // share their wording with motion alerts.
        deviceProperties.put("Camera", new DeviceProperty(
                R.color.COLOR_CAMERA,                           R.color.COLOR_CAMERA_BACKGROUND,
                R.drawable.di_camera_state_a,                    R.drawable.di_camera_state_b,
                "80C07D1D00000004",                             "01",
                "C38A",                                         "C38A",
                "0500",                                         "000D",
                R.string.motionSensorNotificationText,          R.string.motionSensorAlertConditionText,
                R.string.cameraDeviceLabelResource,
                0,
                R.string.cameraExecutionTextOnResource,         R.string.cameraExecutionTextOffResource,
                R.string.cameraUrlDashboardHelpResource
        ));

        // The plug and outlet entries share device type, endpoint, cluster, colours, drawables and
        // device label. Their profiles differ: "0051" here and "0009" below.
        deviceProperties.put("SmartPlug", new DeviceProperty(
                R.color.COLOR_SMART_PLUG,                       R.color.COLOR_SMART_PLUG_BACKGROUND,
                R.drawable.di_smart_plug_state_b,               R.drawable.di_smart_plug_state_a,
                "80C07D1D00000001",                             "01",
                "0051",                                         "0006",
                "",                                             "",
                R.string.smartPlugNotificationText,             R.string.smartPlugAlertConditionText,
                R.string.smartPlugDeviceLabelResource,
                0,
                R.string.smartPlugExecutionTextOnResource,      R.string.smartPlugExecutionTextOffResource,
                R.string.smartPlugUrlDashboardHelpResource
        ));

        // Only the profile and most text resources separate this entry from the plug entry; the
        // outlet group entry further down reuses these notification, alert and execution texts.
        deviceProperties.put("MainsPowerOutlet", new DeviceProperty(
                R.color.COLOR_SMART_PLUG,                       R.color.COLOR_SMART_PLUG_BACKGROUND,
                R.drawable.di_smart_plug_state_b,               R.drawable.di_smart_plug_state_a,
                "80C07D1D00000001",                             "01",
                "0009",                                         "0006",
                "",                                             "",
                R.string.mainsPowerOutletNotificationText,      R.string.mainsPowerOutletAlertConditionText,
                R.string.smartPlugDeviceLabelResource,
                0,
                R.string.mainsPowerOutletExecutionTextOnResource,       R.string.mainsPowerOutletExecutionTextOffResource,
                R.string.mainsPowerOutletUrlDashboardHelpResource
        ));

        // Both wall switch entries leave the device-type slot empty and share their notification,
        // alert, execution and help resources. They differ in colour, label and profile: "D001"
        // here and "D002" below.
        deviceProperties.put("WallSwitchB", new DeviceProperty(
                R.color.COLOR_WALL_SWITCH_B,                    R.color.COLOR_WALL_SWITCH_B_BACKGROUND,
                R.drawable.di_wall_switch_state_b,              R.drawable.di_wall_switch_state_a,
                "",                                             "01",
                "D001",                                         "0006",
                "",                                             "",
                R.string.wallSwitchNotificationText,            R.string.wallSwitchAlertConditionText,
                R.string.wallSwitchBDeviceLabelResource,
                0,
                R.string.wallSwitchExecutionTextOnResource,     R.string.wallSwitchExecutionTextOffResource,
                R.string.wallSwitchUrlDashboardHelpResource
        ));

        deviceProperties.put("WallSwitchG", new DeviceProperty(
                R.color.COLOR_WALL_SWITCH_G,                    R.color.COLOR_WALL_SWITCH_G_BACKGROUND,
                R.drawable.di_wall_switch_state_b,              R.drawable.di_wall_switch_state_a,
                "",                                             "01",
                "D002",                                         "0006",
                "",                                             "",
                R.string.wallSwitchNotificationText,            R.string.wallSwitchAlertConditionText,
                R.string.wallSwitchGDeviceLabelResource,
                0,
                R.string.wallSwitchExecutionTextOnResource,     R.string.wallSwitchExecutionTextOffResource,
                R.string.wallSwitchUrlDashboardHelpResource
        ));

        // The only entry with endpoint "02"; every other non-empty endpoint in this table is "01",
        // apart from two irrigation entries that use "64".
        deviceProperties.put("DoorLock", new DeviceProperty(
                R.color.COLOR_DOOR_LOCK,                            R.color.COLOR_DOOR_LOCK_BACKGROUND,
                R.drawable.di_door_lock_state_a,                    R.drawable.di_door_lock_state_b,
                "80C07D1D00000014",                                 "02",
                "000A",                                             "0101",
                "",                                                 "",
                R.string.doorLockNotificationText,                  R.string.doorLockAlertConditionText,
                R.string.doorLockDeviceLabelResource,
                0,
                R.string.doorLockExecutionTextOnResource,         R.string.doorLockExecutionTextOffResource,
                R.string.doorLockUrlDashboardHelpResource
        ));

        // Keeps the reversed drawable order and uses profile "0403"; it is the only entry with
        // cluster "0500" that does not use "0402".
        deviceProperties.put("Siren", new DeviceProperty(
                R.color.COLOR_SIREN,                                R.color.COLOR_SIREN_BACKGROUND,
                R.drawable.di_siren_state_b,                        R.drawable.di_siren_state_a,
                "80C07D1D00000012",                                 "01",
                "0403",                                             "0500",
                "",                                                 "0225",
                R.string.sirenNotificationText,                     R.string.sirenAlertConditionText,
                R.string.sirenDeviceLabelResource,
                0,
                R.string.sirenExecutionTextOnResource,              R.string.sirenExecutionTextOffResource,
                R.string.sirenUrlDashboardHelpResource
        ));

        // "SmartButton" is put again further down, and HashMap.put keeps only that later value, so
        // none of these arguments remain in the map once the method returns.
        deviceProperties.put("SmartButton", new DeviceProperty(
                R.color.COLOR_SMART_BUTTON,                         R.color.COLOR_SMART_BUTTON_BACKGROUND,
                R.drawable.di_smart_button_state_a,                 R.drawable.di_smart_button_state_b,
                "80C07D1D00000007",                                 "01",
                "0402",                                             "0500",
                "",                                                 "0115",
                R.string.smartButtonNotificationText,               R.string.smartButtonAlertConditionText,
                R.string.keyFobDeviceLabelResource,
                0,
                R.string.smartButtonExecutionTextOnResource,        R.string.smartButtonExecutionTextOffResource,
                R.string.smartButtonUrlDashboardHelpResource
        ));

        // Shares colours, drawables and Zigbee strings with the first button entry apart from the
        // last slot, "002C". Its label is smartButtonDeviceLabelResource, whereas the first button
        // entry used keyFobDeviceLabelResource.
        deviceProperties.put("Fob", new DeviceProperty(
                R.color.COLOR_SMART_BUTTON,                         R.color.COLOR_SMART_BUTTON_BACKGROUND,
                R.drawable.di_smart_button_state_a,                 R.drawable.di_smart_button_state_b,
                "80C07D1D00000007",                                 "01",
                "0402",                                             "0500",
                "",                                                 "002C",
                R.string.smartButtonNotificationText,               R.string.smartButtonAlertConditionText,
                R.string.smartButtonDeviceLabelResource,
                0,
                R.string.smartButtonExecutionTextOnResource,        R.string.smartButtonExecutionTextOffResource,
                R.string.smartButtonUrlDashboardHelpResource
        ));

        // The second put for "SmartButton", and the one that stays in the map. It brings the GEN_2
        // background colour, the smart_button_2 drawables, "0006" as both profile and cluster, an
        // empty last slot, and Gen2 notification and execution texts. The pairing entry that names
        // "SmartButton" resolves to these values.
        deviceProperties.put("SmartButton", new DeviceProperty(
                R.color.COLOR_SMART_BUTTON,                         R.color.COLOR_SMART_BUTTON_BACKGROUND_GEN_2,
                R.drawable.smart_button_2_state_a,                  R.drawable.smart_button_2_state_b,
                "80C07D1D00000007",                                 "01",
                "0006",                                             "0006",
                "",                                                 "",
                R.string.smartButtonGen2NotificationText,           R.string.smartButtonAlertConditionText,
                R.string.smartButtonDeviceLabelResource,
                0,
                R.string.smartButtonGen2ExecutionTextOnResource,    R.string.smartButtonGen2ExecutionTextOffResource,
                R.string.smartButtonUrlDashboardHelpResource
        ));

        // The CO and gas entries share colours, drawables and every Zigbee string, including last
        // slot "002B"; only their text resources set them apart.
        deviceProperties.put("CODetector", new DeviceProperty(
                R.color.COLOR_CO_DETECTOR,                          R.color.COLOR_CO_DETECTOR_BACKGROUND,
                R.drawable.di_co_detector_state_a,                  R.drawable.di_co_detector_state_b,
                "80C07D1D00000010",                                 "01",
                "0402",                                             "0500",
                "",                                                 "002B",
                R.string.coDetectorNotificationText,                R.string.coDetectorAlertConditionText,
                R.string.coDetectorDeviceLabelResource,
                0,
                R.string.coDetectorExecutionTextOnResource,         R.string.coDetectorExecutionTextOffResource,
                R.string.coDetectorUrlDashboardHelpResource
        ));

        // Differs from the CO detector entry above only in its notification, alert, label,
        // execution and help texts.
        deviceProperties.put("GasSensor", new DeviceProperty(
                R.color.COLOR_CO_DETECTOR,                          R.color.COLOR_CO_DETECTOR_BACKGROUND,
                R.drawable.di_co_detector_state_a,                  R.drawable.di_co_detector_state_b,
                "80C07D1D00000010",                                 "01",
                "0402",                                             "0500",
                "",                                                 "002B",
                R.string.gasSensorNotificationText,                R.string.gasSensorAlertConditionText,
                R.string.gasSensorDeviceLabelResource,
                0,
                R.string.gasSensorExecutionTextOnResource,         R.string.gasSensorExecutionTextOffResource,
                R.string.gasSensorUrlDashboardHelpResource
        ));


        // The key comes from Constants.anotherSmartDeviceType rather than a literal, so renaming
        // that constant changes the lookup key. The entry uses plain white and dark gray colours
        // and the under_construction drawable for both states, so it looks the same active or not.
        // It sets "01" in the first Zigbee slot and leaves the other five empty.
        deviceProperties.put(Constants.anotherSmartDeviceType, new DeviceProperty(
                R.color.white,                      R.color.darkgray,
                R.drawable.under_construction,      R.drawable.under_construction,
                "01",                               "",
                "",                                 "",
                "",                                 "",
                R.string.anotherSmartDeviceNotificationText,    R.string.anotherSmartDeviceAlertConditionText,
                R.string.anotherSmartDeviceDeviceLabelResource,
                0,
                R.string.anotherSmartDeviceExecutionTextOnResource,     R.string.anotherSmartDeviceExecutionTextOffResource,
                R.string.anotherSmartDeviceUrlDashboardHelpResource
        ));

        // All four colour and drawable slots are 0, so this type supplies no colour or image
        // resource; only its Zigbee strings and texts are set.
        deviceProperties.put("PresenceTag", new DeviceProperty(
                0,                                  0,
                0,                                  0,
                "80C07D1D00000008",                 "01",
                "0107",                             "0406",
                "",                                 "",
                R.string.presenceTagNotificationText,           R.string.presenceTagAlertConditionText,
                R.string.presenceTagDeviceLabelResource,
                0,
                R.string.presenceTagExecutionTextOnResource,    R.string.presenceTagExecutionTextOffResource,
                R.string.presenceTagUrlDashboardHelpResource
        ));

        // Like the presence tag, it provides no colours or drawables. Its profile slot is empty,
        // and only cluster "A187" is set besides the device type and endpoint.
        deviceProperties.put("AlertDevice", new DeviceProperty(
                0,                                  0,
                0,                                  0,
                "80C07D1D00000013",                 "01",
                "",                                 "A187",
                "",                                 "",
                R.string.alertDeviceNotificationText,           R.string.alertDeviceAlertConditionText,
                R.string.alertDeviceDeviceLabelResource,
                0,
                R.string.alertDeviceExecutionTextOnResource,    R.string.alertDeviceExecutionTextOffResource,
                R.string.alertDeviceUrlDashboardHelpResource
        ));

        // GROUPS
        //

        deviceProperties.put("SmartBulbGroup", new DeviceProperty(
                R.color.COLOR_SMART_BULB,                           R.color.dark_yellow,
                R.drawable.group_inactive_bulb,                     R.drawable.group_active_bulb,
                "80C07D1D00000003",                                 "01",
                "A001",                                             "0006",
                "",                                                 "",
                R.string.smartBulbNotificationText,                 R.string.smartBulbAlertConditionText,
                R.string.smartBulbGroupDeviceLabelResource,
                0,
                R.string.smartBulbExecutionTextOnResource,          R.string.smartBulbExecutionTextOffResource,
                R.string.smartBulbGroupUrlDashboardHelpResource
        ));

        // All group entries use dark_yellow in the inactive colour slot and profile strings
        // beginning with "A" that no single-device entry uses. This one takes its label from the
        // colour dimmable light resource rather than a group label.
        deviceProperties.put("ColorBulbGroup", new DeviceProperty(
                R.color.COLOR_SMART_BULB,                       R.color.dark_yellow,
                R.drawable.color_led_b,                         R.drawable.color_led_a,
                "80C07D1D00000003",                             "01",
                "A003",                                         "0006",
                "",                                             "",
                R.string.colorDimmableLightNotificationText,    R.string.colorDimmableLightAlertConditionText,
                R.string.colorDimmableLightDeviceLabelResource,
                0,
                R.string.colorDimmableLightExecutionTextOnResource,     R.string.colorDimmableLightExecutionTextOffResource,
                R.string.colorDimmableLightUrlDashboardHelpResource
        ));

        // Borrows every text except the label and help link from the mains power outlet entry, and
        // uses the plug device type with profile "A002".
        deviceProperties.put("MainsPowerOutletGroup", new DeviceProperty(
                R.color.COLOR_SMART_PLUG,                   R.color.dark_yellow,
                R.drawable.group_inactive_plug,             R.drawable.group_active_plug,
                "80C07D1D00000001",                         "01",
                "A002",                                     "0006",
                "",                                         "",
                R.string.mainsPowerOutletNotificationText,  R.string.mainsPowerOutletAlertConditionText,
                R.string.mainsPowerOutletGroupDeviceLabelResource,
                0,
                R.string.mainsPowerOutletExecutionTextOnResource,       R.string.mainsPowerOutletExecutionTextOffResource,
                R.string.mainsPowerOutletGroupUrlDashboardHelpResource
        ));

        // The device type and cluster are empty, so no single cluster is recorded for a mixed
        // group. Texts other than the label and help link come from the outlet entry.
        deviceProperties.put("MixedGroup", new DeviceProperty(
                R.color.COLOR_MIXED_GROUP,                  R.color.dark_yellow,
                R.drawable.group_inactive_mixed,            R.drawable.group_active_mixed,
                "",                             "01",
                "A000",                                     "",
                "",                                         "",
                R.string.mainsPowerOutletNotificationText,  R.string.mainsPowerOutletAlertConditionText,
                R.string.mixedGroupDeviceLabelResource,
                0,
                R.string.mainsPowerOutletExecutionTextOnResource,       R.string.mainsPowerOutletExecutionTextOffResource,
                R.string.mixedGroupUrlDashboardHelpResource
        ));

        // Uses group_inactive_mixed in both drawable slots, so an empty group looks the same
        // whether active or not; its profile is "A999".
        deviceProperties.put("EmptyGroup", new DeviceProperty(
                R.color.COLOR_EMPTY_GROUP,                  R.color.dark_yellow,
                R.drawable.group_inactive_mixed,            R.drawable.group_inactive_mixed,
                "",             "01",
                "A999",                                     "",
                "",                                         "",
                R.string.mainsPowerOutletNotificationText,  R.string.mainsPowerOutletAlertConditionText,
                R.string.emptyGroupDeviceLabelResource,
                0,
                R.string.mainsPowerOutletExecutionTextOnResource,       R.string.mainsPowerOutletExecutionTextOffResource,
                R.string.emptyGroupUrlDashboardHelpResource
        ));

        //
        // IRRIGATION
        //

        deviceProperties.put("Orbit1", new DeviceProperty(
                R.color.COLOR_IRRIGATION,                               R.color.COLOR_IRRIGATION_BACKGROUND,
                R.drawable.irrigation_one_hose_b,                       R.drawable.irrigation_one_hose_a,
                "",                                                     "01",
                "B0A1",                                                 "0006",
                "",                                                     "",
                R.string.irrigationOneZoneNotificationText,             0,
                R.string.irrigationOneZoneDeviceLabelResource,          0,
                R.string.irrigationOneZoneExecutionTextOnResource,
                R.string.irrigationOneZoneExecutionTextOffResource,
                R.string.irrigationOneZoneUrlDashboardHelpResource
        ));

        // The irrigation entries put 0 in the alarming text slot and the category slot, leave the
        // device type empty and use cluster "0006". This entry and the generic irrigation entry
        // below use endpoint "64", whereas the single-zone entry above uses "01".
        deviceProperties.put("Orbit12", new DeviceProperty(
                R.color.COLOR_IRRIGATION,                               R.color.COLOR_IRRIGATION_BACKGROUND,
                R.drawable.irrigation_multi_hose_b,                     R.drawable.irrigation_multi_hose_a,
                "",                                                     "64",
                "B0A2",                                                 "0006",
                "",                                                     "",
                R.string.irrigationTwelveZoneNotificationText,          0,
                R.string.irrigationTwelveZonesDeviceLabelResource,      0,
                R.string.irrigationTwelveZoneExecutionTextOnResource,
                R.string.irrigationTwelveZoneExecutionTextOffResource,
                R.string.irrigationTwelveZonesUrlDashboardHelpResource
        ));

        // Shares endpoint, profile, cluster and all non-label texts with the twelve-zone entry. It
        // shows the one-hose drawables and takes its label from the dashboard irrigation header
        // string instead of a device label.
        deviceProperties.put("Irrigation", new DeviceProperty(
                R.color.COLOR_IRRIGATION,                               R.color.COLOR_IRRIGATION_BACKGROUND,
                R.drawable.irrigation_one_hose_b,                       R.drawable.irrigation_one_hose_a,
                "",                                                     "64",
                "B0A2",                                                 "0006",
                "",                                                     "",
                R.string.irrigationTwelveZoneNotificationText,          0,
                R.string.myHome_header_irrigation,                      0,
                R.string.irrigationTwelveZoneExecutionTextOnResource,
                R.string.irrigationTwelveZoneExecutionTextOffResource,
                R.string.irrigationTwelveZonesUrlDashboardHelpResource
        ));


        // Uses profile "0002" with the one-zone notification and execution texts, plus its own
        // water valve label and help link. The thermostat entry after it is the last put in this
        // method.
        deviceProperties.put("Valve", new DeviceProperty(
                R.color.COLOR_IRRIGATION,                               R.color.COLOR_IRRIGATION_BACKGROUND,
                R.drawable.water_valve_state_b,                         R.drawable.water_valve_state_a,
                "",                                                     "01",
                "0002",                                                 "0006",
                "",                                                     "",
                R.string.irrigationOneZoneNotificationText,             0,
                R.string.waterValveDeviceLabelResource,                      0,
                R.string.irrigationOneZoneExecutionTextOnResource,
                R.string.irrigationOneZoneExecutionTextOffResource,
                R.string.valveUrlDashboardHelpResource
        ));

        //
        // COMFORT
        //

        deviceProperties.put("MomitThermostat", new DeviceProperty(
                R.color.COLOR_MOMIT_THERMOSTAT,                         R.color.COLOR_MOMIT_THERMOSTAT_BACKGROUND,
                R.drawable.di_thermostat_state_a,                       R.drawable.di_thermostat_state_b,
                "80C07D1D00000002",                                     "01",
                "E001",                                                 "FF69",
                "",                                                     "",
                0,                                                      0,
                R.string.thermostatDeviceLabelResource,                 0,
                0,
                0,
                0
        ));
    }

    /**
     * Uses the same header ladder as getDeviceCategory, but the result is a localized string
     * resource naming the analytics action for viewing that dashboard section. For example, the
     * current text of myHome_header_cameras gives the text of
     * google_analytics_action_dashboard_view_cameras.
     */
    public String getGoogleAnalyticsHeaderAction(String uiCategory) {

        // The empty string is returned when no header matches, never null.
        String gaAction = "";

        // Both sides are resolved at call time through App.appContext, so uiCategory must be in
        // the current locale, and a null uiCategory throws NullPointerException on equals. The
        // first matching branch wins.
        if(uiCategory.equals(App.appContext.getString(R.string.myHome_header_allDevices))) {        gaAction = App.appContext.getString(R.string.google_analytics_action_dashboard_view_all);
        } else if (uiCategory.equals(App.appContext.getString(R.string.myHome_header_groups))) {    gaAction = App.appContext.getString(R.string.google_analytics_action_dashboard_view_groups);
        } else if (uiCategory.equals(App.appContext.getString(R.string.myHome_header_lights))) {    gaAction = App.appContext.getString(R.string.google_analytics_action_dashboard_view_lights);
        } else if (uiCategory.equals(App.appContext.getString(R.string.myHome_header_cameras))) {   gaAction = App.appContext.getString(R.string.google_analytics_action_dashboard_view_cameras);
        } else if (uiCategory.equals(App.appContext.getString(R.string.myHome_header_smartPlugs))) {gaAction = App.appContext.getString(R.string.google_analytics_action_dashboard_view_plugs);
        } else if (uiCategory.equals(App.appContext.getString(R.string.myHome_header_peaceOfMind))) {gaAction = App.appContext.getString(R.string.google_analytics_action_dashboard_view_peace);
        } else if (uiCategory.equals(App.appContext.getString(R.string.myHome_header_access))) {     gaAction = App.appContext.getString(R.string.google_analytics_action_dashboard_view_access);
        } else if (uiCategory.equals(App.appContext.getString(R.string.myHome_header_comfort))) {    gaAction = App.appContext.getString(R.string.google_analytics_action_dashboard_view_comfort);
        } else if (uiCategory.equals(App.appContext.getString(R.string.myHome_header_irrigation))) { gaAction = App.appContext.getString(R.string.google_analytics_action_dashboard_view_irrigation);
        } else {
            // Logs at debug level, whereas the matching miss in getDeviceCategory logs a warning,
            // so unmatched headers here do not appear in warning-level output.
            Log.d("DeviceDictionary","getGoogleAnalyticsHeaderAction - different uiCategory: "+ uiCategory);
        }

        return gaAction;
    }

    // For each item in the hashmap:
    // String DEVICE_TYPE: 							Key of the matching device properties entry
    // int PAIRING_LABEL_RESOURCE: 					Text associated to the option in the pairing device list
    // int CATEGORY_PAIRING_RESOURCE: 				Category the device belongs to
    // int PAIRING_IMAGE_RESOURCE:					Image associated to the option in the pairing device list
    // int PAIRING_URL_HELP_RESOURCE:				Url help resource
    // int PAIRING_URL_VIDEO_RESOURCE:				Url video resource
    // int PAIRING_POSITION_IN_LIST:				Position in list
    // int PAIRING_ANALYTICS_ACTION:				Google analytics action
    // int EXPERIMENTAL:			   				Experimental flag
    //

    public void initPairingDevices() {
        // A HashMap keeps no insertion order, so the position argument is the only ordering these
        // entries carry. Positions run from 0 to 40 across the 41 entries with no gaps or repeats,
        // and each category header sits just before its devices. Inserting a device means
        // renumbering every later entry.
        pairingDevices = new HashMap<String, PairingDevice>();

        // LIGHTS
        //
        pairingDevices.put("LightsCategory", new PairingDevice(
                "LightsCategory",                                           0,
                R.string.lightsPairingCategoryResource,                     0,
                0,			                                                0,
                0,                                                        	0,
                0
        ));

        // Category headers, such as the lights header above, use their own key as device type and
        // 0 for label, image, links and analytics. Device entries instead name a deviceProperties
        // key, "SmartBulb" here, and every device type named in this method exists in that table.
        pairingDevices.put("OZOMSmartBulbE27white", new PairingDevice(
                "SmartBulb",                                      		    R.string.oZOMSmartBulbE27whitePairingLabelResource,
                R.string.lightsPairingCategoryResource,                     R.drawable.di_pict_icon_lightbulb,
                R.string.smartBulbUrlPairingHelpResource,                   R.string.smartBulbE27whiteUrlPairingVideoResource,
                1,                      													R.string.google_analytics_action_pairing_add_E27_white,
                0
        ));

        // Maps to "ColorDimmableLight" rather than "SmartBulb", so it is tied to the colour LED
        // properties; its position is 2.
        pairingDevices.put("OZOMSmartBulbE27color", new PairingDevice(
                "ColorDimmableLight",                                       R.string.oZOMSmartBulbE27colorPairingLabelResource,
                R.string.lightsPairingCategoryResource,                     R.drawable.di_pict_icon_color_led,
                R.string.colorDimmableLightUrlPairingHelpResource,          R.string.colorDimmableLightUrlPairingVideoResource,
                2,                      									R.string.google_analytics_action_pairing_add_E27_color,
                0
        ));

        // The GU10 white bulb also resolves to the "SmartBulb" properties; it differs from the E27
        // white entry in label, image, help link, video and analytics action.
        pairingDevices.put("OZOMSmartBulbGU10white", new PairingDevice(
                "SmartBulb",                                      			R.string.oZOMSmartBulbGU10whitePairingLabelResource,
                R.string.lightsPairingCategoryResource,                     R.drawable.gu10_squ,
                R.string.smartBulbUrlGU10PairingHelpResource,               R.string.smartBulbGU10whiteUrlPairingVideoResource,
                3,                      									R.string.google_analytics_action_pairing_add_GU10,
                0
        ));

        // The E27 tunable bulb resolves to "SmartBulb", not to the "TunableLed" key in
        // deviceProperties, and reuses the GU10 white video and the GU10 analytics action.
        pairingDevices.put("OZOMSmartBulbE27Tunable", new PairingDevice(
                "SmartBulb",                                      			R.string.oZOMSmartBulbE27TunablePairingLabelResource,
                R.string.lightsPairingCategoryResource,                     R.drawable.di_pict_icon_lightbulb,
                R.string.smartBulbUrlE27TunablePairingHelpResource,         R.string.smartBulbGU10whiteUrlPairingVideoResource,
                4,                      									R.string.google_analytics_action_pairing_add_GU10,
                0
        ));

        // Shares its video and analytics action with the two entries above, so pairing events from
        // these three options carry the same analytics action.
        pairingDevices.put("OZOMSmartBulbGU10Tunable", new PairingDevice(
                "SmartBulb",                                      			R.string.oZOMSmartBulbGU10TunablePairingLabelResource,
                R.string.lightsPairingCategoryResource,                     R.drawable.gu10_squ,
                R.string.smartBulbUrlGU10TunablePairingHelpResource,        R.string.smartBulbGU10whiteUrlPairingVideoResource,
                5,                      									R.string.google_analytics_action_pairing_add_GU10,
                0
        ));

        // CAMERAS
        //
        pairingDevices.put("CamerasCategory", new PairingDevice(
                "CamerasCategory",                                          0,
                R.string.cameraPairingCategoryResource,                     0,
                0,                                                          0,
                6,                                                          0,
                0
        ));

        // Every camera option resolves to the single "Camera" properties entry; only label, image,
        // links, position and analytics action vary between them.
        pairingDevices.put("DLinkIndoorCamera", new PairingDevice(
                "Camera",                                               	R.string.dLinkIndoorCameraPairingLabelResource,
                R.string.cameraPairingCategoryResource,                     R.drawable.indoor_cam_squ,
                R.string.cameraUrlPairingHelpResource,                      R.string.cameraIndoorUrlPairingVideoResource,
                7,                      									R.string.google_analytics_action_pairing_add_indoor_cam,
                0
        ));

        // The help link is specific to this model, but the video is the generic camera video that
        // several camera entries below also use.
        pairingDevices.put("DLinkOutdoorCamera", new PairingDevice(
                "Camera",                                               	R.string.dLinkOutdoorCameraPairingLabelResource,
                R.string.cameraPairingCategoryResource,                     R.drawable.di_pict_icon_camera_outdoor,
                R.string.cameraOutdoorUrlPairingHelpResource,               R.string.cameraUrlPairingVideoResource,
                8,                      									R.string.google_analytics_action_pairing_add_outdoor_cam,
                0
        ));

        pairingDevices.put("DLinkPanTiltCamera", new PairingDevice(
                "Camera",                                               	R.string.dLinkPanTiltCameraPairingLabelResource,
                R.string.cameraPairingCategoryResource,                     R.drawable.di_pict_icon_camera_pantilt,
                R.string.cameraPanTiltUrlPairingHelpResource,               R.string.cameraUrlPairingVideoResource,
                9,                      									R.string.google_analytics_action_pairing_add_pt_cam,
                0
        ));

        // Has its own help link, video and analytics action, unlike the three camera entries at
        // positions 12 to 14.
        pairingDevices.put("CameraOZOM360", new PairingDevice(
                "Camera",                                               	R.string.cameraOzom360PairingLabelResource,
                R.string.cameraPairingCategoryResource,                     R.drawable.di_pict_icon_wansview_camera_360,
                R.string.cameraOzom360UrlPairingHelpResource,               R.string.cameraOzom360UrlPairingVideoResource,
                10,                      									R.string.google_analytics_action_pairing_add_cam_ozom_360,
                0
        ));

        pairingDevices.put("CameraOZOMOutdoor", new PairingDevice(
                "Camera",                                               	R.string.cameraOzomOutdoorPairingLabelResource,
                R.string.cameraPairingCategoryResource,                     R.drawable.di_pict_icon_wansview_camera_outdoor,
                R.string.cameraOzomOutdoorUrlPairingHelpResource,           R.string.cameraOzomOutdoorUrlPairingVideoResource,
                11,                      									R.string.google_analytics_action_pairing_add_cam_ozom_outdoor,
                0
        ));

        // This entry and the next two reuse the analytics action of the outdoor camera entry at
        // position 11, so those four pairing options report the same action.
        pairingDevices.put("CameraHikvisionPanAndTilt", new PairingDevice(
                "Camera",                                               	R.string.cameraHikvisionPanAndTiltPairingLabelResource,
                R.string.cameraPairingCategoryResource,                     R.drawable.di_pict_icon_camera_panandtilt_hikvision,
                R.string.cameraHikvisionPanAndTiltUrlPairingHelpResource,   R.string.cameraUrlPairingVideoResource,
                12,                      									R.string.google_analytics_action_pairing_add_cam_ozom_outdoor,
                0
        ));

        pairingDevices.put("CameraHikvisionMiniCube", new PairingDevice(
                "Camera",                                               	R.string.cameraHikvisionMiniCubePairingLabelResource,
                R.string.cameraPairingCategoryResource,                     R.drawable.di_pict_icon_camera_indoor_hikvision,
                R.string.cameraHikvisionMiniCubeUrlPairingHelpResource,     R.string.cameraUrlPairingVideoResource,
                13,                      									R.string.google_analytics_action_pairing_add_cam_ozom_outdoor,
                0
        ));

        pairingDevices.put("CameraHikvisionOutdoor", new PairingDevice(
                "Camera",                                               	R.string.cameraHikvisionOutdoorPairingLabelResource,
                R.string.cameraPairingCategoryResource,                     R.drawable.di_pict_icon_camera_outdoor_hikvision,
                R.string.cameraHikvisionOutdoorUrlPairingHelpResource,      R.string.cameraUrlPairingVideoResource,
                14,                      									R.string.google_analytics_action_pairing_add_cam_ozom_outdoor,
                0
        ));

        // PLUGS
        //
        pairingDevices.put("PlugsCategory", new PairingDevice(
                "PlugsCategory",                                            0,
                R.string.plugsAndSwitchesPairingCategoryResource,           0,
                0,                                          0,
                15,                                                       	0,
                0
        ));

        // Position 16, directly after the plugs header at 15.
        pairingDevices.put("OZOMSmartPlug", new PairingDevice(
                "SmartPlug",                                      		    R.string.oZOMSmartPlugPairingLabelResource,
                R.string.plugsAndSwitchesPairingCategoryResource,           R.drawable.plug_squ,
                R.string.smartPlugUrlPairingHelpResource,                   R.string.smartPlugUrlPairingVideoResource,
                16,                      									R.string.google_analytics_action_pairing_add_smartplug,
                0
        ));

        // Both wall switch options put 0 in the video slot, so no video resource is supplied;
        // their device types name the two wall switch keys of deviceProperties.
        pairingDevices.put("ClimaxWallSwitchB", new PairingDevice(
                "WallSwitchB",                                               R.string.oZOMWallSwitchBPairingLabelResource,
                R.string.plugsAndSwitchesPairingCategoryResource,           R.drawable.di_pict_icon_wall_switch,
                R.string.wallSwitchBUrlPairingHelpResource,                 0,
                17,                      									R.string.google_analytics_action_pairing_add_wallswitchb,
                0
        ));
        pairingDevices.put("ClimaxWallSwitchG", new PairingDevice(
                "WallSwitchG",                                               R.string.oZOMWallSwitchGPairingLabelResource,
                R.string.plugsAndSwitchesPairingCategoryResource,           R.drawable.di_pict_icon_wall_switch,
                R.string.wallSwitchGUrlPairingHelpResource,                 0,
                18,                      									R.string.google_analytics_action_pairing_add_wallswitchg,
                0
        ));

        // SENSORS
        //
        pairingDevices.put("SensorsCategory", new PairingDevice(
                "SensorsCategory",                                          0,
                R.string.smartSensorsPairingCategoryResource,               0,
                0,                                          0,
                19,                                                     	0,
                0
        ));

        // The sensor options span positions 20 to 30 under the header at 19.
        pairingDevices.put("OZOMWaterSensor", new PairingDevice(
                "WaterSensor",                                      		R.string.oZOMWaterSensorPairingLabelResource,
                R.string.smartSensorsPairingCategoryResource,               R.drawable.sensor_agua_squ,
                R.string.waterSensorUrlPairingHelpResource,          		R.string.waterSensorUrlPairingVideoResource,
                20,                      								    R.string.google_analytics_action_pairing_add_watersensor,
                0
        ));

        pairingDevices.put("OZOMContactSensor", new PairingDevice(
                "ContactSensor",                                      		R.string.oZOMContactSensorPairingLabelResource,
                R.string.smartSensorsPairingCategoryResource,               R.drawable.contact_sensor_squ,
                R.string.contactSensorUrlPairingHelpResource,              	R.string.contactSensorUrlPairingVideoResource,
                21,                      								    R.string.google_analytics_action_pairing_add_contactsensor,
                0
        ));

        pairingDevices.put("OZOMCOSensor", new PairingDevice(
                "CODetector",                                         		R.string.oZOMCOSensorPairingLabelResource,
                R.string.smartSensorsPairingCategoryResource,               R.drawable.co_sensor_squ,
                R.string.coDetectorUrlPairingHelpResource,             		R.string.coDetectorUrlPairingVideoResource,
                22,                      								    R.string.google_analytics_action_pairing_add_cosensor,
                0
        ));

        pairingDevices.put("OZOMSmokeSensor", new PairingDevice(
                "SmokeDetector",                                      		R.string.oZOMSmokeSensorPairingLabelResource,
                R.string.smartSensorsPairingCategoryResource,               R.drawable.smoke_sensor_squ,
                R.string.smokeDetectorUrlPairingHelpResource,          		R.string.smokeDetectorUrlPairingVideoResource,
                23,                      								    R.string.google_analytics_action_pairing_add_smokedetector,
                0
        ));

        pairingDevices.put("OZOMMotionSensor", new PairingDevice(
                "MotionSensor",                                      		R.string.oZOMMotionSensorPairingLabelResource,
                R.string.smartSensorsPairingCategoryResource,               R.drawable.motion_sensor_squ,
                R.string.motionSensorUrlPairingHelpResource,      			R.string.motionSensorUrlPairingVideoResource,
                24,                      								    R.string.google_analytics_action_pairing_add_motionsensor,
                0
        ));

        // Resolves to "SmartButton", which after initDeviceProperties holds the second-put values
        // with the GEN_2 drawables.
        pairingDevices.put("OZOMSmartButton", new PairingDevice(
                "SmartButton",                                      		R.string.oZOMSmartButtonPairingLabelResource,
                R.string.smartSensorsPairingCategoryResource,               R.drawable.presence_sensor_squ,
                R.string.smartButtonUrlPairingHelpResource,   				R.string.smartButtonUrlPairingVideoResource,
                25,                      								    R.string.google_analytics_action_pairing_add_smartbutton,
                0
        ));

        pairingDevices.put("OZOMRoomSensor", new PairingDevice(
                "RoomSensor",                                      			R.string.oZOMRoomSensorPairingLabelResource,
                R.string.smartSensorsPairingCategoryResource,               R.drawable.room_sensor_squ,
                R.string.roomSensorUrlPairingHelpResource,                  R.string.roomSensorUrlPairingVideoResource,
                26,                      								    R.string.google_analytics_action_pairing_add_roomsensor,
                0
        ));

        // The glass-break option is paired under the "VibrationSensor" key of deviceProperties.
        pairingDevices.put("ClimaxGlassBreakSensor", new PairingDevice(
                "VibrationSensor",                                          R.string.oZOMGlassBreakSensorPairingLabelResource,
                R.string.smartSensorsPairingCategoryResource,               R.drawable.di_pict_icon_glass_break_sensor,
                R.string.glassBreakSensorUrlPairingHelpResource,            R.string.glassBreakSensorUrlPairingVideoResource,
                27,                      								    R.string.google_analytics_action_pairing_add_glassbreaksensor,
                0
        ));

        // This entry and the next two reuse the glass-break video resource while pointing at their
        // own help links and analytics actions. They map onto the existing contact, water and
        // motion types.
        pairingDevices.put("SercommContactSensor", new PairingDevice(
                "ContactSensor",                                            R.string.sercommContactSensorPairingLabelResource,
                R.string.smartSensorsPairingCategoryResource,               R.drawable.di_pict_icon_contact_sensor_sercomm,
                R.string.sercommContactSensorUrlPairingHelpResource,        R.string.glassBreakSensorUrlPairingVideoResource,
                28,                      								    R.string.google_analytics_action_pairing_add_contact_sensor_sercomm,
                0
        ));
        pairingDevices.put("SercommWaterSensor", new PairingDevice(
                "WaterSensor",                                              R.string.sercommWaterSensorPairingLabelResource,
                R.string.smartSensorsPairingCategoryResource,               R.drawable.di_pict_icon_water_sensor_sercomm,
                R.string.sercommWaterSensorUrlPairingHelpResource,         	R.string.glassBreakSensorUrlPairingVideoResource,
                29,                      								    R.string.google_analytics_action_pairing_add_water_sensor_sercomm,
                0
        ));
        pairingDevices.put("SercommMotionSensor", new PairingDevice(
                "MotionSensor",                                             R.string.sercommMotionSensorPairingLabelResource,
                R.string.smartSensorsPairingCategoryResource,               R.drawable.di_pict_icon_motion_sensor_sercomm,
                R.string.sercommMotionSensorUrlPairingHelpResource,         R.string.glassBreakSensorUrlPairingVideoResource,
                30,                      								    R.string.google_analytics_action_pairing_add_motion_sensor_sercomm,
                0
        ));
        // SIRENS
        //
        pairingDevices.put("SirensCategory", new PairingDevice(
                "SirensCategory",                                           0,
                R.string.sirensPairingCategoryResource,                     0,
                0,                                          0,
                31,                                                        	0,
                0
        ));

        // The single siren option, at position 32 under the sirens header at 31.
        pairingDevices.put("OZOMSiren", new PairingDevice(
                "Siren",                                      				R.string.oZOMSirenPairingLabelResource,
                R.string.sirensPairingCategoryResource,							R.drawable.siren_squ,
                R.string.sirenUrlPairingHelpResource,		                R.string.sirenUrlPairingVideoResource,
                32,                                        				    R.string.google_analytics_action_pairing_add_siren,
                0
        ));

        //  ACCESS
        //
        pairingDevices.put("AccessCategory", new PairingDevice(
                "AccessCategory",                                          0,
                R.string.doorLocksPairingCategoryResource,                       0,
                0,                                                          0,
                33,                                                       0,
                0
        ));

        // Both lock options map to "DoorLock"; the second one puts 0 in the video slot.
        pairingDevices.put("KwiksetSmartLock", new PairingDevice(
                "DoorLock",                                    				R.string.kwiksetSmartLockPairingLabelResource,
                R.string.doorLocksPairingCategoryResource,				    R.drawable.lock_squ,
                R.string.doorLockUrlPairingHelpResource,		            R.string.doorLockUrlPairingVideoResource,
                34,                                        					R.string.google_analytics_action_pairing_add_doorlock,
                0
        ));

        // Has its own help link and analytics action but no video resource.
        pairingDevices.put("YaleSmartLock", new PairingDevice(
                "DoorLock",                                    				R.string.yaleSmartLockPairingLabelResource,
                R.string.doorLocksPairingCategoryResource,				    R.drawable.di_pict_icon_yale_doorlock,
                R.string.doorLockYaleUrlPairingHelpResource,            	0,
                35,                                        					R.string.google_analytics_action_pairing_add_doorlock_yale,
                0
        ));

        // IRRIGATION
        //
        pairingDevices.put("IrrigationCategory", new PairingDevice(
                "IrrigationCategory",                                      	0,
                R.string.irrigationPairingCategoryResource,                 0,
                0,                                          				0,
                36,                                                        	0,
                0
        ));

        // The device types name the one-zone and twelve-zone irrigation entries; the generic
        // "Irrigation" and "Valve" property entries have no pairing option in this table.
        pairingDevices.put("OrbitIrrigationTimer1Zone", new PairingDevice(
                "Orbit1",                                      	 			R.string.orbitIrrigationTimer1ZonePairingLabelResource,
                R.string.irrigationPairingCategoryResource,					R.drawable.di_pict_icon_irrigation_1,
                R.string.irrigationOneZoneUrlPairingHelpResource,           R.string.irrigationOneZoneUrlPairingVideoResource,
                37,                                        				    R.string.google_analytics_action_pairing_add_irrigationonezone,
                0
        ));

        pairingDevices.put("OrbitIrrigationTimer12Zones", new PairingDevice(
                "Orbit12",                                      			R.string.orbitIrrigationTimer12ZonePairingLabelResource,
                R.string.irrigationPairingCategoryResource,					R.drawable.di_pict_icon_irrigation_12,
                R.string.irrigationTwelveZonesUrlPairingHelpResource,    	R.string.irrigationTwelveZonesUrlPairingVideoResource,
                38,                                        		 			R.string.google_analytics_action_pairing_add_irrigationtwelvezones,
                0
        ));

        // COMFORT
        //
        pairingDevices.put("ComfortCategory", new PairingDevice(
                "ComfortCategory",                                      	0,
                R.string.comfortPairingCategoryResource,                    0,
                0,                                          				0,
                39,                                                        	0,
                0
        ));

        // The last entry, at position 40; its video slot is 0 and its device type matches the
        // thermostat key in deviceProperties.
        pairingDevices.put("MomitThermostat", new PairingDevice(
                "MomitThermostat",                                      	R.string.momitThermostatPairingLabelResource,
                R.string.comfortPairingCategoryResource,					R.drawable.di_pict_icon_termostat_momit,
                R.string.momitThermostatUrlPairingHelpResource,           	0,
                40,                                        		 			R.string.google_analytics_action_pairing_add_thermostat_momit,
                0
        ));
    }

    // Get value fact text resource
    public Integer getTextResourceFromValueFact(String valueFact) {

        // Starts at 0, which is what the caller gets for null, empty and unknown facts, and also
        // for level_is and press_is. The result is never null, because only int values are
        // assigned.
        Integer textId = 0;

        // Null and empty are handled before the switch, because switching on a null String throws
        // NullPointerException.
        if(valueFact != null && !valueFact.isEmpty()) {

            // Matching is exact and case-sensitive; a fact such as "Temp_is", or "temp_is" with a
            // trailing space, falls to the default branch.
            switch (valueFact) {
                // Humidity maps to the temperature sensor's Off execution text and temp_is maps to
                // its On text, so both readings draw on the temperature sensor resources.
                case "humid_is":                    // Humidity value

                    textId = R.string.temperatureSensorExecutionTextOffResource;
                    break;

                // Illuminance uses a luminance resource that no entry in deviceProperties refers
                // to.
                case "illuminance_is":             // Ambient light value

                    textId = R.string.luminanceSensorExecutionTextOffResource;
                    break;

                // Yields 0 like an unknown fact, but without logging the warning.
                case "level_is":                    // Level value

                    textId = 0;
                    break;

                case "temp_is":                     // Temperature value

                    textId = R.string.temperatureSensorExecutionTextOnResource;
                    break;

                // Same as level_is: 0, and nothing is logged.
                case "press_is":                    // Pressure value

                    textId = 0;
                    break;

                // The unreachable and battery facts map to notification texts rather than
                // execution texts.
                case "unreachable":                 // The node is unreachable

                    textId = R.string.unreachableNotificationText;
                    break;

                case "battery":                     // Battery level

                    textId = R.string.lowBatteryNotificationText;
                    break;

                // capture_triggered is the only case that returns a camera-specific resource.
                case "capture_triggered":            // Camera capture triggered

                    textId = R.string.cameraCaptureTriggeredResource;
                    break;

                default:

                    // Only non-empty facts that match no case reach this warning, logged under the
                    // DeviceDictionary tag.
                    Log.w("DeviceDictionary","getTextResourceFromValueFact - valueFact is unknown: "+ valueFact);
                    break;
            }

        } else {
            // The message is built by appending "null" or "empty" to this prefix, so the log names
            // which case occurred.
            String message = "getTextResourceFromValueFact - valueFact is ";
            // Null is tested before isEmpty, because calling isEmpty on null would throw.
            if(valueFact == null) {
                message += "null";
            } else if(valueFact.isEmpty()) {
                message += "empty";
            }
            // Logged at error level, which is stronger than the warning for an unknown fact, and
            // textId is still returned as 0.
            Log.e("DeviceDictionary",message);
        }

        return textId;
    }
}
