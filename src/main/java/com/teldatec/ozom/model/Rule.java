/*
 * Parses an automation rule from JSON. id and name are required, while type, deviceId,
 * notificationText and endpointId are optional. The actions array becomes DeviceCommand objects
 * and the factchecks array becomes FactCheck objects; either one is skipped with a log if it is
 * not an array. After parsing, determineSmartModeType scans the fact checks to mark smart-mode
 * rules and to pick a device id. toJsonArray writes the fact checks back out as JSON.
 */
package com.teldatec.ozom.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Rule {

    private String id;
    private String name;
    private String type;

    private String deviceId;

    /**
     * Set from the fact of a fact check on the default pin cluster; null for other rules.
     */
    private String smartModeFact;

    private String tag = "Rule";

    private String notificationText = "";
    private String endpointId = "";

    private ArrayList<DeviceCommand> actions;

    private ArrayList<FactCheck> factChecks;

    public Rule() {

    }

    /**
     * id and name must be present, because toString is called on whatever get returns. Each array
     * element is cast to JSONObject, so an element that is not an object throws
     * ClassCastException.
     */
    public Rule(JSONObject jsonObject) {

        this.actions = new ArrayList<>();
        this.factChecks = new ArrayList<>();

        this.setId(jsonObject.get("id").toString());
        this.name = jsonObject.get("name").toString();

        if (jsonObject.containsKey("type"))
            this.setType(jsonObject.get("type").toString());

        if (jsonObject.containsKey("deviceId"))
            this.setDeviceId(jsonObject.get("deviceId").toString());

        if (jsonObject.containsKey("notificationText"))
            this.setNotificationText(jsonObject.get("notificationText").toString());

        if (jsonObject.containsKey("endpointId"))
            this.setEndpointId(jsonObject.get("endpointId").toString());

        // Actions
        Object actionsObject = jsonObject.get("actions");
        if (actionsObject instanceof JSONArray) {

            JSONArray actionsJsonArray = (JSONArray) actionsObject;
            JSONObject actionJson = null;

            for (int j = 0; j < actionsJsonArray.size(); j++) {
                actionJson = (JSONObject) actionsJsonArray.get(j);

                actions.add(new DeviceCommand(actionJson));

            }

        } else {
            Log.d("Rule - actionsObj", "No JsonArray!");
        }

        // Fact-Checks

        Object factchecksObject = jsonObject.get("factchecks");
        if (factchecksObject instanceof JSONArray) {

            JSONArray factchecksJsonArray = (JSONArray) factchecksObject;
            JSONObject factCheckJson = null;

            for (int j = 0; j < factchecksJsonArray.size(); j++) {
                factCheckJson = (JSONObject) factchecksJsonArray.get(j);

                this.factChecks.add(new FactCheck(factCheckJson));

            }
        } else {
            Log.d(tag, "actionsObj - No JsonArray!");
        }

        // Jetzt evtl. Smartmode-Typ aus den Fact-Checks ermitteln

        if (factChecks.size() > 0) {
            // Runs only after every fact check has been parsed, so the scan sees the full list,
            // and only when there is at least one check.
            this.determineSmartModeType();

        }

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    public String getNotificationText() {
        return this.notificationText;
    }

    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }

    public String getEndpointId() {
        return this.endpointId;
    }

    public void setSmartModeFact(String smartModeFact) {
        this.smartModeFact = smartModeFact;
    }

    public String getSmartModeFact() {
        return this.smartModeFact;
    }

    public void setDeviceId(String deviceId) {this.deviceId = deviceId;}

    public ArrayList<DeviceCommand> getActions() {
        return actions;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    /**
     * A check on cluster Constants.defaultPin makes this a smart-mode rule. Its fact becomes
     * smartModeFact, and a non-null type is set to Constants.smartModeRuleType; a null type stays
     * null. A check with a null clusterId is only logged. If several checks are on the pin, the
     * last one's fact wins.
     */
    public void determineSmartModeType() {

        if (this.factChecks != null) {
            for (int i = 0; i < this.factChecks.size(); i++) {

                if (this.factChecks.get(i).getClusterId() != null) {

                    if (this.factChecks.get(i).getClusterId().equals(Constants.defaultPin)) {
                        if (this.factChecks.get(i).getFact()!= null) {
                            this.setSmartModeFact(this.factChecks.get(i).getFact());
                        } else {
                            Log.wtf(tag, "determineSmartModeType - fact is missing !!");
                        }
                        if (this.getType() != null && !this.getType().equals(Constants.smartModeRuleType)) {
                            this.setType(Constants.smartModeRuleType);
                        }
                    }
                    
                    else if (this.factChecks.size() == 2) {
                        // Only rules with exactly two checks take deviceId from a check that is
                        // not on the pin. If both checks qualify, the later one's id replaces the
                        // earlier one.
                        this.deviceId = this.factChecks.get(i).getDeviceId();
                    }
                } else {
                    Log.wtf(tag, "determineSmartModeType - clusterId is missing !!");
                }
            }

        } else {
            Log.w(tag, "determineSmartModeType - factchecks is null");
        }

    }

    /**
     * Writes only the fact checks, each as an object with the four keys FactCheck reads, so the
     * output can be parsed back into FactCheck objects. Actions and the other fields are left out.
     * Needs the JSON constructor, because factChecks is null after the no-argument one and size
     * would throw.
     */
    public JSONArray toJsonArray () {

        JSONArray baseobject = new JSONArray();

        for (int i = 0 ; i < this.factChecks.size(); i++) {

            JSONObject object = new JSONObject();
            object.put("clusterId", this.factChecks.get(i).getClusterId());
            object.put("deviceId", this.factChecks.get(i).getDeviceId());
            object.put("endpoint", this.factChecks.get(i).getEndpoint());
            object.put("fact", this.factChecks.get(i).getFact());

            baseobject.add(object);
        }

        return baseobject;
    }

}
