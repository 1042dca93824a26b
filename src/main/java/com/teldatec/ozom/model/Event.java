/*
 * Builds one history event from a JSON object and turns it into display text. The constructor
 * copies the known keys and resolves the device on the current gateway. It also derives a
 * localized smart-mode label and a relative time label from the millisecond timestamp.
 * determineStateActive compares the event's fact with the fact strings an endpoint holds for the
 * device's cluster, then caches whether the fact means active and whether it came from the
 * secondary cluster. determineDescriptionText reads those cached flags to choose on or off
 * execution text, puts the device name in front, adds measured values, and stores the result in
 * description.
 */
package com.teldatec.ozom.model;

import android.util.Log;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.helpers.DateTextHelper;

import org.json.simple.JSONObject;

import java.util.Date;
import java.util.HashMap;

public class Event {

    private String fact;
    private String value;
    private String created;
    private String id;

    private String appVersion;
    /**
     * Filled from the JSON key appId.
     */
    private String endpointName;
    private String gatewayId;

    private String deviceName;
    private String deviceId;
    private Device device;

    /**
     * Read as a hexadecimal number when the execution text contains a %s placeholder.
     */
    private String endpointId;
    private String description = "";
    /**
     * Null until determineStateActive matches the fact. Once set, it is never recomputed, because
     * that method only works while this is null.
     */
    private Boolean stateActive = null;
    /**
     * True when the match came from the secondary cluster's facts. determineDescriptionText reads
     * it to pick one half of a text split by "|".
     */
    private Boolean secondary = null;

    private String smartMode;
    private String smartModeText;

    private Date date;
    private String timestamp;
    private String timeText;

    Event() {

    }

    /**
     * Each key is optional, and a missing key leaves its field null. toString turns non-string
     * values, such as numbers, into text.
     */
    Event(JSONObject jsonObject) {

        if (jsonObject.containsKey("appId"))
            this.endpointName = jsonObject.get("appId").toString();
        if (jsonObject.containsKey("appVer"))
            this.appVersion = jsonObject.get("appVer").toString();
        if (jsonObject.containsKey("created"))
            this.created = jsonObject.get("created").toString();
        if (jsonObject.containsKey("deviceId")) {
            this.deviceId = jsonObject.get("deviceId").toString();
            // Needs an API client with a current gateway while the event is being built. With
            // device null, determineStateActive(Endpoint) returns null and
            // determineDescriptionText returns the empty description.
            this.device = Account.getApiClient().getCurrentGateway().findDevice(getDeviceId());
        }

        if (jsonObject.containsKey("deviceName"))
            this.deviceName = jsonObject.get("deviceName").toString();
        if (jsonObject.containsKey("endpointId"))
            this.endpointId = jsonObject.get("endpointId").toString();

        if (jsonObject.containsKey("fact"))
            this.fact = jsonObject.get("fact").toString();

        if (jsonObject.containsKey("gatewayId"))
            this.gatewayId = jsonObject.get("gatewayId").toString();

        if (jsonObject.containsKey("id"))
            this.id = jsonObject.get("id").toString();

        if (jsonObject.containsKey("smart_mode")) {
            this.smartMode = jsonObject.get("smart_mode").toString();
            // determineSmartModeText sets smartModeText itself and also returns it, so this
            // assignment stores the same value. An unknown mode leaves it null.
            this.smartModeText = determineSmartModeText();
        }

        if (jsonObject.containsKey("ts")) {
            this.timestamp = jsonObject.get("ts").toString();

            Date date = null;
            String datestring = null;

            if (this.timestamp != null) {
                // ts is in milliseconds, and the full value builds date. The helper calls below
                // get seconds, made by cutting the last three characters, so "12345678" becomes
                // 12345. ts must therefore have at least three characters, or substring throws.
                date = new Date(Long.parseLong(this.timestamp));

                // Drop the last three digits (milliseconds)
                datestring = this.timestamp.substring(0,
                        this.timestamp.length() - 3);

                this.date = date;

                // A time from today shows only HH:mm. Yesterday puts the localized yesterday word
                // before the time. Anything older shows the full date and time.
                if (DateTextHelper.isToday(Long.parseLong(datestring))) {
                    this.timeText = DateTextHelper.formatTime(Long.parseLong(datestring), "HH:mm");
                } else if (DateTextHelper.isYesterday(Long.parseLong(datestring))) {
                    this.timeText = App.appContext.getResources()
                                                .getString(R.string.alert_dateDescription_yesterday) +
                                    " " + DateTextHelper.formatTime(Long.parseLong(datestring), "HH:mm");
                } else {
                    this.timeText = DateTextHelper.formatTime(Long.parseLong(datestring), "yyyy-MM-dd HH:mm");
                }
            }
        }

        if (jsonObject.containsKey("value"))
            this.value = jsonObject.get("value").toString();

    }

    /**
     * Maps the four known modes off, home, night and away to localized strings. Any other value,
     * or null or empty, is only logged and leaves smartModeText as it was.
     */
    private String determineSmartModeText() {

        if (this.smartMode != null && !this.smartMode.isEmpty()) {

            switch (this.smartMode) {
                case "off":
                    this.smartModeText = App.appContext.getResources().getString(R.string.myHome_header_smartModes_off);
                    break;
                case "home":
                    this.smartModeText = App.appContext.getResources().getString(R.string.myHome_header_smartModes_home);
                    break;
                case "night":
                    this.smartModeText = App.appContext.getResources().getString(R.string.smartModes_night_cap_text);
                    break;
                case "away":
                    this.smartModeText = App.appContext.getResources().getString(R.string.smartModes_away_cap_text);
                    break;
                default:
                    Log.d("Event", "determineSmartModeText - unexpected smart_mode: " + this.smartMode);
            }
        } else {
            Log.d("Event", "determineSmartModeText: " +
                    (this.smartMode == null ? "smart_mode is null" : "smart_mode is empty")
            );
        }

        return this.smartModeText;
    }

    /**
     * Looks up the endpoint's fact map for the device property's cluster and matches the event
     * fact against it. A match with entry 0 means active, and a match with entry 1 or 2 means
     * inactive. Works only while stateActive is null and device is set; after that it returns the
     * cached value, whatever endpoint is passed.
     */
    public Boolean determineStateActive (Endpoint endpoint) {

        if (this.stateActive == null && this.device != null) {
            DeviceProperty deviceProperty = this.device.getDeviceProperty();

            HashMap<String, String> factmap;
            HashMap<String, String> secondaryFactMap;

            String fact_0 = "";
            String fact_1 = "";
            String fact_2 = "";

            // The fallback control endpoint must not be null, since getFacts is called on it below
            // whenever a device property exists.
            if (endpoint == null) {
                // Without an endpoint given, use the device's control endpoint
                endpoint = device.getControlEndpoint();
            }

            if (deviceProperty != null) {

                // getFacts maps cluster ids to fact maps. The keys in a fact map are either a
                // plain index such as "0" or the text group followed by "_0".
                factmap = endpoint.getFacts().get(deviceProperty.getClusterId());

                if (factmap != null) {

                    // Fact "_0", preferably from the text group

                    if (deviceProperty.getTextGroup() != null && !deviceProperty.getTextGroup().isEmpty() && factmap.containsKey(deviceProperty.getTextGroup() + "_0") && !factmap.get(deviceProperty.getTextGroup() + "_0").isEmpty()) {
                        fact_0 = factmap.get(deviceProperty.getTextGroup() + "_0");
                    } else if (factmap.containsKey("0") && !factmap.get("0").isEmpty()) {
                        // An empty text-group entry falls through to the plain key. With group
                        // "grp" and the map {"grp_0": "", "0": "on"}, fact_0 becomes "on". A fact
                        // that is not found stays "".
                        fact_0 = factmap.get("0");
                    }

                    // Fact "_1", preferably from the text group

                    if (deviceProperty.getTextGroup() != null && !deviceProperty.getTextGroup().isEmpty() && factmap.containsKey(deviceProperty.getTextGroup() + "_1") && !factmap.get(deviceProperty.getTextGroup() + "_1").isEmpty()) {
                        fact_1 = factmap.get(deviceProperty.getTextGroup() + "_1");
                    } else if (factmap.containsKey("1") && !factmap.get("1").isEmpty()) {
                        fact_1 = factmap.get("1");
                    }

                    // Fact "_2", preferably from the text group

                    if (deviceProperty.getTextGroup() != null && !deviceProperty.getTextGroup().isEmpty() && factmap.containsKey(deviceProperty.getTextGroup() + "_2") && !factmap.get(deviceProperty.getTextGroup() + "_2").isEmpty()) {
                        fact_2 = factmap.get(deviceProperty.getTextGroup() + "_2");
                    } else if (factmap.containsKey("2") && !factmap.get("2").isEmpty()) {
                        fact_2 = factmap.get("2");
                    }

                    // Event fact matches fact "_0": active
                    if (this.fact.equals(fact_0)) {
                        // this.fact must be non-null here, or equals throws. The checks run in
                        // order, so fact_0 wins if the same string also appears as fact_1.
                        this.stateActive =true;
                        this.secondary = false;
                    }
                    // Event fact matches fact "_1" or "_2": inactive
                    else if (this.fact.equals(fact_1) || this.fact.equals(fact_2)) {
                        this.stateActive = false;
                        this.secondary = false;
                    }
                    // Not found: try the secondary cluster
                    else {
                        Log.d("Event", "determineStateActive - fact not found - this.fact: " + this.fact + ", fact_0: " + fact_0 + ", fact_1: " + fact_1 + ", fact_2: " + fact_2);
                        // The secondary cluster is tried only when the primary cluster has no
                        // match, and only if a secondary cluster id is set. It has just two
                        // levels. fact_0 and fact_1 keep their primary values unless they are
                        // overwritten here.
                        if (deviceProperty.getSecondaryClusterId() != null && !deviceProperty.getSecondaryClusterId().isEmpty()) {

                            secondaryFactMap = endpoint.getFacts().get(deviceProperty.getSecondaryClusterId());

                            if (secondaryFactMap != null) {
                                Log.d("Event", "determineStateActive - factMap2: " + secondaryFactMap.toString());

                                // Fact "_0" of the secondary cluster
                                if (deviceProperty.getTextGroup() != null && !deviceProperty.getTextGroup().isEmpty() && secondaryFactMap.containsKey(deviceProperty.getTextGroup() + "_0") && secondaryFactMap.get(deviceProperty.getTextGroup() + "_0") != null && !secondaryFactMap.get(deviceProperty.getTextGroup() + "_0").isEmpty()) {
                                    fact_0 = secondaryFactMap.get(deviceProperty.getTextGroup() + "_0");
                                } else if (secondaryFactMap.containsKey("0") && !secondaryFactMap.get("0").isEmpty()) {
                                    fact_0 = secondaryFactMap.get("0");
                                }


                                // Fact "_1" of the secondary cluster
                                if (deviceProperty.getTextGroup() != null && !deviceProperty.getTextGroup().isEmpty() && secondaryFactMap.containsKey(deviceProperty.getTextGroup() + "_1") && secondaryFactMap.get(deviceProperty.getTextGroup() + "_1") != null && !secondaryFactMap.get(deviceProperty.getTextGroup() + "_1").isEmpty()) {
                                    fact_1 = secondaryFactMap.get(deviceProperty.getTextGroup() + "_1");
                                } else if (secondaryFactMap.containsKey("1") && !secondaryFactMap.get("1").isEmpty()) {
                                    fact_1 = secondaryFactMap.get("1");
                                }

                                // A match here sets secondary to true. determineDescriptionText
                                // uses that to take the second part of a split text.
                                if (this.fact.equals(fact_0)) {
                                    this.stateActive = true;
                                    this.secondary = true;
                                }
                                else if (this.fact.equals(fact_1)) {
                                    this.stateActive = false;
                                    this.secondary = true;
                                } else {
                                    Log.d("Event", "determineStateActive - secondaryclusterid - fact still not found - this.fact: " + this.fact + ", fact_0: " + fact_0 + ", fact_1: " + fact_1);
                                }

                            }
                        }
                    }

            } else {
                Log.d("Event", "determineStateActive - factmap is null");
            }

        } else {
            Log.d("Event", "determineStateActive - deviceProperty is null");
        }
    }

        // Still null when the device, property, fact map or a matching fact is missing. Later
        // calls then try again, because the null cache does not block them.
        return this.stateActive;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getId() {
        return id;
    }

    public String getSmartModeText() {
        return smartModeText;
    }

    public String getTimeText() {
        return timeText;
    }

    public Boolean getStateActive() {
        return this.stateActive;
    }

    /**
     * Uses the device's control endpoint. Returns false, not null, when the device or that
     * endpoint is missing. Otherwise it returns the result of the endpoint version, which can
     * still be null.
     */
    public Boolean determineStateActive() {

        if (this.device != null && this.device.getControlEndpoint() != null) {
            return this.determineStateActive(this.device.getControlEndpoint());
        } else {
            Log.w("Event", "determineStateActive - device or endpoint is null");
            return false;
        }
    }

    /**
     * Builds description from the device's name text and the on or off execution text chosen from
     * the cached state, then adds an endpoint number or a measured value. determineStateActive
     * resolves once and then returns the cache, so its repeated calls here agree with each other.
     */
    public String determineDescriptionText() {

        String executionText = "";

        if (this.endpointId != null && !this.endpointId.isEmpty() && this.device != null && this.device.getControlEndpoint() != null && !this.device.getControlEndpoint().endpoint.isEmpty()) {
            Log.i("Event", "determineDescriptionText - event endpointId: " + this.endpointId + ", this.device.getCurrentEndpoint().endpointname: " + this.device.getControlEndpoint().endpoint);
        }

        Endpoint endpoint= null;

        if (this.device != null) {
            endpoint = this.device.getControlEndpoint(); // Standard-Endpoint
        }

        // Control endpoint "64": use the endpoint matching the event's endpointId
        if (device != null && this.device.getControlEndpoint() != null && !this.device.getControlEndpoint().endpoint.isEmpty() && this.device.getControlEndpoint().endpoint.equals("64") && this.device.findEndpointByClusterId(this.endpointId) != null) {
            // When the control endpoint is "64" and findEndpointByClusterId finds one for this
            // event's endpointId, that endpoint's facts are used. Otherwise the control endpoint
            // stays.
            endpoint = this.device.findEndpointByClusterId(this.endpointId);
        }

        if (endpoint != null) {

            // The null check runs first, because unboxing a null Boolean would throw.
            if (determineStateActive(endpoint) != null && determineStateActive(endpoint)) {
                if (this.device != null && this.device.getDeviceProperty() != null) {

                    // An on text containing "|" holds two texts. The first is for a
                    // primary-cluster fact and the second for a secondary one, chosen by the
                    // secondary flag, so "a|b" with secondary true gives "b".
                    // getSecondaryClusterId must be non-null on this path, since isEmpty is called
                    // on it.
                    if (App.appContext.getResources().getString(this.device.getDeviceProperty().getExecutionTextOnResource()).contains("|") && this.fact != null) {

                        String[] onResourceTextComplete = App.appContext.getResources().getString(this.device.getDeviceProperty().getExecutionTextOnResource()).split("\\|");

                        Log.d("Event", "determineDescriptionText - this.fact: " + this.fact + ", onResourceTextComplete.length: " + onResourceTextComplete.length);

                        if (onResourceTextComplete.length == 2 && !this.device.getDeviceProperty().getSecondaryClusterId().isEmpty() && this.secondary != null && !this.secondary) {
                            executionText = onResourceTextComplete[0];
                        }

                        else if (onResourceTextComplete.length == 2 && !this.device.getDeviceProperty().getSecondaryClusterId().isEmpty() && this.secondary != null && this.secondary) {
                            executionText = onResourceTextComplete[1];
                        }

                        else {
                            // Here executionText stays empty, so only the device name is shown.
                            Log.d("Event", "determineDescriptionText - ExecutionTextOnResource() contains | but fact is unknown (or length not 2): " + this.fact);
                        }

                    } else {
                        // Without "|" the whole resource string is used as the text.
                        executionText = App.appContext.getResources().getString(this.device.getDeviceProperty().getExecutionTextOnResource());
                    }
                    // Fall: this.device.getDevicePro... == null
                } else {
                    Log.wtf("Event", "determineDescriptionText - determineStateActive true - device is null or deviceProperty is null");
                }
            } else if (determineStateActive(endpoint) != null && !determineStateActive(endpoint)) {

                if (this.device != null && this.device.getDeviceProperty() != null) {

                    // The off text can be split the same way. Presence facts choose by name first:
                    // is_present takes the first part and is_absent the second, before the
                    // secondary flag is checked.
                    if (App.appContext.getResources().getString(this.device.getDeviceProperty().getExecutionTextOffResource()).contains("|") && this.fact != null) {

                        String[] offResourceTextComplete = App.appContext.getResources().getString(this.device.getDeviceProperty().getExecutionTextOffResource()).split("\\|");

                        Log.d("Event", "determineDescriptionText - this.fact: " + this.fact + ", offResourceTextComplete.length: " + offResourceTextComplete.length);

                        // Presence facts pick their part of the text
                        if (this.fact.equals("is_present") && offResourceTextComplete.length == 2) {
                            executionText = offResourceTextComplete[0];
                        }

                        else if (this.fact.equals("is_absent") && offResourceTextComplete.length == 2) {
                            executionText = offResourceTextComplete[1];
                        }

                        // Fact from the primary cluster
                        else if (offResourceTextComplete.length == 2 && !this.device.getDeviceProperty().getSecondaryClusterId().isEmpty() && this.secondary != null && !this.secondary) {
                            executionText = offResourceTextComplete[0];
                        }

                        // Fact from the secondary cluster
                        else if (offResourceTextComplete.length == 2 && !this.device.getDeviceProperty().getSecondaryClusterId().isEmpty() && this.secondary != null && this.secondary) {
                            executionText = offResourceTextComplete[1];
                        }

                        else {
                            Log.d("Event", "determineDescriptionText - ExecutionTextOffResource() contains | but fact is unknown (or length not 2): " + this.fact);
                        }
                    } else {
                        executionText = App.appContext.getResources().getString(this.device.getDeviceProperty().getExecutionTextOffResource());
                    }
                    // Fall: this.device.getDevicePro... == null
                } else {
                    Log.wtf("Event", "determineDescriptionText - determineStateActive false - device is null or deviceProperty is null");
                }

                // Rest-Fall (fehlendes Ergebnis von determineStateActive())
            } else {
                // Reached when no fact matched and stateActive is null. The device store's mapping
                // from fact to text resource is used instead, and a result of 0 means there is no
                // resource.
                Log.d("Event", "determineDescriptionText - stateActive not false or true");

                // Fall back to the resource mapped to the fact
                if (Account.getApiClient().getDeviceStore().getTextResourceFromValueFact(this.fact) != 0) {
                    executionText = App.appContext.getResources().getString(Account.getApiClient().getDeviceStore().getTextResourceFromValueFact(this.fact));
                    Log.i("Event", "determineDescriptionText - stateActive not false or true - resource determined: " + executionText);
                }
            }

        // The text chosen above is joined with the device name here. If no text was chosen, the
        // name is followed by a single space.
        if (this.device != null && this.device.getDeviceProperty() != null) {

            Log.i("Event", "determineDescriptionText - executionText: " + executionText + ", executionText.contains %s " + executionText.contains("%s"));

            // executionText has a %s placeholder for the endpoint number
            if (executionText.contains("%s")) {

                // %s is filled with endpointId read as base 16, so "0a" gives 10, and a non-hex id
                // throws NumberFormatException. This branch adds no measured value.
                this.description =
                        App.appContext.getResources().getString(this.device.getDeviceProperty().getNameResource()) +
                                " - " +
                                String.format(executionText, Integer.parseInt(this.endpointId, 16));

            } else {

                this.description = App.appContext.getResources().getString(this.device.getDeviceProperty().getNameResource()) +
                        " " + executionText;

                // Hinzufuegen von Messwerten aus value, wenn vorhanden
                if (this.value != null && !this.value.isEmpty()) {
                    // A value made of a single NUL character is treated like an empty one.
                    if (this.value != null && !this.value.equals("\0") && !this.value.isEmpty()) {

                        // temp_is adds the value converted by App.convertTemperature into the
                        // gateway's unit, C or F, compared without regard to case. Any other unit
                        // adds nothing.
                        if (this.fact != null && this.fact.equals("temp_is")) {
                            if (Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getTempUnit() != null && Account.getApiClient().getCurrentGateway().getTempUnit().equalsIgnoreCase("C")) {
                                this.description = this.description + " " + App.convertTemperature(this.value, "C") + "\u00B0C";
                            }

                            if (Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getTempUnit() != null && Account.getApiClient().getCurrentGateway().getTempUnit().equalsIgnoreCase("F")) {
                                this.description = this.description + " " + App.convertTemperature(this.value, "F") + "\u00B0F";
                            }
                        } else if (this.fact != null && this.fact.equals("humid_is")) {
                            // Humidity and illuminance are rounded to whole numbers, so "45.6"
                            // gives "46%". A value that is not numeric throws
                            // NumberFormatException.
                            this.description = this.description + " " + String.valueOf(Math.round(Double.parseDouble(this.value))) + "%";
                        } else if (this.fact != null && this.fact.equals("illuminance_is")) {
                            this.description = this.description + " " + String.valueOf(Math.round(Double.parseDouble(this.value))) + "lx";
                        }
                    }
                }
            }

        } else {
            Log.wtf("Event", "determineDescriptionText - device is null or deviceProperty is null");
        }

        } else {
            Log.wtf ("Event", "determineDescriptionText - endpoint is null !!");
        }


        // Returns the stored description. It is still "" if no call has ever built it.
        return this.description;
    }

}
