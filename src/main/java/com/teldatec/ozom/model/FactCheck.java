/*
 * Holds one fact condition of a rule, read from the JSON keys clusterId, deviceId, endpoint and
 * fact; each field stays null when its key is missing. Rule builds these objects and writes them
 * back out under the same keys.
 */
package com.teldatec.ozom.model;

import org.json.simple.JSONObject;

public class FactCheck {

    private String clusterId;
    private String deviceId;
    private String endpoint;
    private String fact;

    FactCheck() {

    }

    /**
     * Values are stored through toString, so a numeric id becomes its decimal text.
     */
    FactCheck(JSONObject jsonObject) {

        if (jsonObject.containsKey("clusterId"))
            this.clusterId = jsonObject.get("clusterId").toString();
        if (jsonObject.containsKey("deviceId"))
            this.deviceId = jsonObject.get("deviceId").toString();

        if (jsonObject.containsKey("endpoint"))
            this.endpoint = jsonObject.get("endpoint").toString();
        if (jsonObject.containsKey("fact"))
            this.fact = jsonObject.get("fact").toString();

    }

    public String getClusterId() {
        return clusterId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getFact() {
        return fact;
    }

}
