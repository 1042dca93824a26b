/*
 * Builds one gateway device from a JSON object. Simple fields are copied as text, and missing ones
 * are logged and left null. The "endpoints" array is turned into Endpoint objects, from which a
 * control endpoint, a primary type, a property record and a special-device flag are derived. The
 * constructor's order carries these dependencies: endpoint list before control endpoint, control
 * endpoint before primary type and special flag, and primary type before property lookup. Property
 * lookup and the special flag go through the shared Account API client, so that client and its
 * device store must be ready first.
 */
package com.teldatec.ozom.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Device {
    // Fields
    private String deviceId;
    public String lqi;
    public String mac;
    public String name;
    public String rssi;
    public String status;
    public JSONArray endpoints;
    public JSONObject endpoint01;
    public String firstEndpointId;
    public ArrayList<Endpoint> endpointList;
    /**
     * Set by findControlEndpoint; stays null when no endpoint is "64", "01", "02" or "03", or when
     * the endpoints array was missing or empty.
     */
    private Endpoint controlEndpoint;
    private boolean cached;
    public JSONObject attributes;
    /**
     * A boxed Boolean, so it stays null when attributes are absent or not an object.
     */
    private Boolean rxOnWhenIdle;
    private String deviceType;
    private DeviceProperty deviceProperty;
    private String presenceCount;
    private String schedulesCount;
    private String timersCount;
    private String genieCount;
    public String primaryEndpointType;
    public String profileId;
    private boolean specialDevice;

    public Device() {
    }

    public Device(JSONObject deviceObj) {
        if (deviceObj.containsKey("id")) {
            setId(deviceObj.get("id").toString());
        } else {
            Log.wtf("Device", "id missing!");}

        if (deviceObj.containsKey("lqi")) {
            lqi = deviceObj.get("lqi").toString();
        } else {
            Log.wtf("Device", "lqi missing!");}

        if (deviceObj.containsKey("mac")) {
            mac = deviceObj.get("mac").toString();
        } else {
            Log.wtf("Device", "mac missing!");}

        if (deviceObj.containsKey("name")) {
            name = deviceObj.get("name").toString();
        } else {
            Log.wtf("Device", "name missing!");}

        // Read before the endpoints block, because updateSpecialFlag compares it. A missing
        // profileId only logs a warning and makes the device non-special.
        if (deviceObj.containsKey("profileId")) {
            profileId = deviceObj.get("profileId").toString();
        } else {
            Log.w("Device", "profileId missing!");}

        if (deviceObj.containsKey("rssi")) {
            rssi = deviceObj.get("rssi").toString();
        } else {
            Log.wtf("Device", "rssi missing!");}

        if (deviceObj.containsKey("status")) {
            status = deviceObj.get("status").toString();
        } else {
            Log.wtf("Device", "status missing!");}

        if (deviceObj.containsKey("cached")){
            // "yes" gives true and any other text gives false; without the key, the field keeps
            // its default of false.
            String cached = deviceObj.get("cached").toString();
            if (!cached.isEmpty() && cached.equals(Constants.yesValue))
                setCached(true);
            else
                setCached(false);
        }

        if (deviceObj.containsKey("attributes")) {
            // When attributes is missing or not an object, both rxOnWhenIdle and deviceType stay
            // null.
            if (deviceObj.get("attributes") instanceof JSONObject) {
                attributes = (JSONObject) deviceObj.get("attributes");
                // Boolean.valueOf is true only for "true" in any letter case, so values such as
                // "1" or "yes" give false. Only an absent, null or empty value takes the true
                // default.
                if (attributes.containsKey("RxOnWhenIdle") && attributes.get("RxOnWhenIdle") != null  && !attributes.get("RxOnWhenIdle").toString().isEmpty())
                    rxOnWhenIdle = Boolean.valueOf(attributes.get("RxOnWhenIdle").toString());
                else // field not available; we stick to the default: "true"
                    rxOnWhenIdle = true;
                if (attributes.containsKey("Device Type") && attributes.get("Device Type") != null  && !attributes.get("Device Type").toString().isEmpty())
                    deviceType = attributes.get("Device Type").toString();
            } else {
                // not an object; fall back to an empty one
                attributes = new JSONObject();
            }
        } else {
            Log.wtf("Device", "attributes missing!");}

        if (deviceObj.containsKey("endpoints")) {
            // The cast throws ClassCastException if "endpoints" is not a JSON array. With an empty
            // array, endpointList stays null, so the methods that loop over it would throw
            // NullPointerException.
            endpoints = (JSONArray) deviceObj.get("endpoints");
            if(!this.endpoints.isEmpty()) {
                firstEndpointId = getFirstEndpointId();
                endpoint01 = getEndpoint01();
                endpointList = createEndpoints();
                controlEndpoint = findControlEndpoint();
                primaryEndpointType = getPrimaryEndpointType();
                updateSpecialFlag();
            } else{
                Log.wtf("Device", "endpoint array is empty");}
        } else {
            Log.wtf("Device", "endpoints missing!");}

        // Runs after the endpoints block because it reads the primaryEndpointType set there.
        deviceProperty = resolveDeviceProperty();

        if (deviceObj.containsKey("presenceCount")) {
            presenceCount = deviceObj.get("presenceCount").toString();
        }
        if (deviceObj.containsKey("schedulesCount")) {
            schedulesCount = deviceObj.get("schedulesCount").toString();
        }
        if (deviceObj.containsKey("timersCount")) {
            timersCount = deviceObj.get("timersCount").toString();
        }
        if (deviceObj.containsKey("genieCount")) {
            genieCount = deviceObj.get("genieCount").toString();
        } else {
            Log.w("Device", "genieCount missing!");}
    }

    public String getId() {
        return this.deviceId;
    }

    /**
     * Finds the first endpoint whose hasAttributeValue matches and returns its id, read as
     * hexadecimal and written in decimal: "0A" gives "10" and "64" gives "100". Returns an empty
     * string when none match; an id that is not hex makes parseInt throw.
     */
    public String getAttributeDecimal(String clusterId, String type, String value) {
        String decimal = "";
        for (int i = 0; i < endpointList.size(); i++) {
            if (endpointList.get(i).hasAttributeValue(clusterId, type, value)) {
                int intValue = Integer.parseInt(endpointList.get(i).endpoint, 16);
                decimal = String.valueOf(intValue);
                break;
            }
        }
        return decimal;
    }

    public void setDeviceProperty(DeviceProperty deviceProperty) {
        this.deviceProperty = deviceProperty;
    }

    public void setId(String id) {
        deviceId = id;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    /**
     * Matches on the endpoint id string, not on a cluster id, and compares exactly, so "1" does
     * not match "01". Returns the first match in list order.
     */
    public Endpoint findEndpointByClusterId(String endpoint) {
        // Look for the endpoint with the specified endpoint string.
        // Return null if not found
        Endpoint returnEndpoint = null;
        for (int i = 0; i < endpointList.size(); i++) {
            Endpoint ep = endpointList.get(i);
            if(ep.endpoint.equals(endpoint)){
                returnEndpoint = ep;
                break;
            }
        }
        return returnEndpoint;
    }

    public String getName() {
        return this.name;
    }

    public void setSpecialDevice(boolean specialDevice) {
        this.specialDevice = specialDevice;
    }

    /**
     * The constructor calls this only after checking that the array is non-empty; on an empty
     * array the loop does not run and a new empty object is returned.
     */
    public JSONObject getEndpoint01() {
        // falls back to the last endpoint when none is "01"
        JSONObject ep = new JSONObject();
        for (int i = 0; i < this.endpoints.size(); i++) {
            ep = (JSONObject) this.endpoints.get(i);
            if (ep.containsKey("endpoint") && ep.get("endpoint").equals("01")) {
                break;
            }
        }
        return ep;
    }

    public String getFirstEndpointId() {
        // Returns the JSON text of the whole endpoints array, e.g. [{"endpoint":"01"}], rather
        // than a single id.
        return this.endpoints.toJSONString();
    }

    public Endpoint getControlEndpoint() {
        return this.controlEndpoint;
    }

    public DeviceProperty getDeviceProperty() {
        return this.deviceProperty;
    }

    public Boolean getRxOnWhenIdle() {
        return this.rxOnWhenIdle;
    }

    public boolean isCached() {
        return this.cached;
    }

    public boolean isSpecialDevice() { return this.specialDevice; }

    /**
     * genieCount wins when present: "5" gives "5", and a value that does not parse gives "0".
     * Otherwise presenceCount, schedulesCount and timersCount must all be present and are summed,
     * so "2", "1" and "3" give "6". Any parse failure or missing count gives "0".
     */
    public String getActiveCount() {
        int activeCount = 0;
        if (genieCount != null) {
            try {
                activeCount = Integer.parseInt(genieCount);
            } catch (Exception e) {
                Log.w("Device", "getActiveCount - Error: " + e.getMessage());
            }
        } else if (this.presenceCount != null && this.schedulesCount != null
                && this.timersCount != null) {
            try {
                int presenceCountInt = Integer.parseInt((this.presenceCount));
                int schedulesCountInt = Integer.parseInt((this.schedulesCount));
                int timersCountInt = Integer.parseInt((this.timersCount));
                activeCount = presenceCountInt + schedulesCountInt + timersCountInt;
                if (String.valueOf(activeCount).equals(this.genieCount))
                    return String.valueOf(activeCount);
            } catch (Exception e) {
                Log.w("Device", "getActiveCount - Error: " + e.getMessage());
            }
        }
        return String.valueOf(activeCount);
    }

    /**
     * Looks up the property for primaryEndpointType in the device store map. Falls back to the
     * AnotherSmartDevice entry when the key is absent or maps to null, logging a warning each time
     * it does.
     */
    public DeviceProperty resolveDeviceProperty() {
        DeviceProperty devProperty;
        // default null-value
        devProperty = null;
        String resolvedDeviceType = this.primaryEndpointType;
        if (Account.getApiClient().getDeviceStore().deviceProperties.containsKey(resolvedDeviceType)) {
            devProperty = Account.getApiClient().getDeviceStore().deviceProperties.get(resolvedDeviceType);
        }
        if (devProperty == null) {
            devProperty = Account.getApiClient().getDeviceStore().deviceProperties.get(Constants.anotherSmartDeviceType);
            Log.w("Device", "determineDeviceProperty - App is debug build - device property overruled to " + Constants.anotherSmartDeviceType);
        }

        return devProperty;
    }

    /**
     * Takes the control endpoint's label; returns null when there is no control endpoint or it has
     * no label.
     */
    public String getPrimaryEndpointType() {
        String type = null;
        if (getControlEndpoint() != null && getControlEndpoint().label != null) {
            type = getControlEndpoint().label;
        }
        return type;
    }

    /**
     * Wraps each element of the endpoints array in an Endpoint, keeping array order. Each element
     * must be a JSON object, or the cast throws.
     */
    public ArrayList<Endpoint> createEndpoints() {
        ArrayList<Endpoint> endpoints = new ArrayList<Endpoint>();
        Endpoint ep = new Endpoint();
        for (int i = 0; i < this.endpoints.size(); i++) {
            ep = new Endpoint((JSONObject) this.endpoints.get(i));
            endpoints.add(ep);
        }
        return endpoints;
    }

    /**
     * The priority is "64", then "01", "02" and "03", regardless of list order. Endpoints
     * ["02","01"] give the "01" one, and a list holding only "0A" gives null.
     */
    public Endpoint findControlEndpoint() {
        Endpoint ep = new Endpoint();
        // First look for endpoint "64"
        for (int i = 0; i < endpointList.size(); i++) {
            ep = (Endpoint) endpointList.get(i);
            if (ep.endpoint.equals("64")) {
                return ep;
            }
        }
        // Then look for endpoint "01"
        for (int i = 0; i < endpointList.size(); i++) {
            ep = (Endpoint) endpointList.get(i);
            if (ep.endpoint.equals("01")) {
                return ep;
            }
        }
        // Then look for endpoint "02"
        for (int i = 0; i < endpointList.size(); i++) {
            ep = (Endpoint) endpointList.get(i);
            if (ep.endpoint.equals("02")) {
                return ep;
            }
        }
        // Then look for endpoint "03"
        for (int i = 0; i < endpointList.size(); i++) {
            ep = (Endpoint) endpointList.get(i);
            if (ep.endpoint.equals("03")) {
                return ep;
            }
        }
        return null;
    }

    public void updateSpecialFlag() {
        // This needs profileId to be exactly "FFCE" and the control endpoint's app id to be one of
        // the five listed. A null controlEndpoint leaves the flag false. A true
        // result also registers the device's id and name with the special device manager.
        if (profileId != null && !profileId.isEmpty()
                && profileId.equals("FFCE") && controlEndpoint != null && (controlEndpoint.getAppId().equals("A001")
                    || controlEndpoint.getAppId().equals("A003")
            || controlEndpoint.getAppId().equals("A002")
             || controlEndpoint.getAppId().equals("A000")
              || controlEndpoint.getAppId().equals("A999"))) {
            setSpecialDevice(true);
            Account.getApiClient().getCurrentGateway().createOrUpdateGroup(getId(), getName());
        } else{
            // Any other profileId or app id, or a missing control endpoint, clears the flag, so a
            // later call with changed fields can turn a true flag off again.
            setSpecialDevice(false);
        }
    }
}
