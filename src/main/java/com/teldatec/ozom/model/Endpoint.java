/*
 * Models one device endpoint read from a JSON object, and enriches it with the cluster and
 * app-type definitions held by the API client's notifier. The constructor copies the raw fields
 * and merges the input and output capabilities into caps. It then resolves the label and category
 * from the app id, and builds per-cluster actions, values and facts by matching each capability's
 * cluster_id against the notifier's cluster list. Every later query (cluster lookup, attribute
 * match, zone type, warn-device check) searches caps, so caps must be filled before anything else
 * runs. Building the values also refills groups as a side effect.
 */
package com.teldatec.ozom.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.simple.JSONArray;

public class Endpoint {

    public String endpoint;
    public String appVersion;
    public String label;
    /**
     * Input capabilities followed by output capabilities, as produced by mergeCaps; each element
     * is a JSON object carrying at least cluster_id.
     */
    public JSONArray caps;
    public JSONArray inputCaps;
    public JSONArray outputCaps;
    private String appId;
    /**
     * Keyed by cluster id; each inner map goes from "<action>Device" to a value name, as built by
     * buildActions.
     */
    public HashMap<String, HashMap<String, String>> actions;
    /**
     * Keyed by cluster id; each inner map goes from value name to the capability's value as a
     * string, as built by buildValues.
     */
    public HashMap<String, HashMap<String, String>> values;
    /**
     * Keyed by cluster id; holds only clusters that produced at least one fact, with keys "0",
     * "1", ... or "<zoneType>_<index>".
     */
    public HashMap<String, LinkedHashMap<String, String>> facts;
    public String category;

    /**
     * Null means not yet computed; hasWarnDeviceCluster fills it on the first call and reuses it
     * afterwards.
     */
    private Boolean hasWarnDeviceCluster = null;

    private boolean lastMatch = false;

    /**
     * Group entries taken from the array values of cluster "0004"; buildValues clears and refills
     * this list.
     */
    private ArrayList<String> groups = new ArrayList<String>();


    public Endpoint() {
    }

    @SuppressWarnings("unchecked")
    public Endpoint(org.json.simple.JSONObject source) {

        label = "";

        if (source.containsKey("endpoint")) {
            this.endpoint = (String) source.get("endpoint");
        }
        if (source.containsKey("appVer")) {
            this.appVersion = (String) source.get("appVer");
        }
        if (source.containsKey("incaps")) {
            this.inputCaps = (JSONArray) source.get("incaps");
        }
        if (source.containsKey("outcaps")) {
            this.outputCaps = (JSONArray) source.get("outcaps");
        }

        this.caps = mergeCaps();

        if (source.containsKey("appID")) {
            this.setAppId((String) source.get("appID"));
            this.label = findLabel();
            this.category = determineCategory();
        }

        this.actions = buildActions();
        this.values = buildValues();
        this.facts = buildFacts();
    }

    // Maps "<action>Device" to each value name of the cluster, skipping "low_bat".
    @SuppressWarnings("unchecked")
    public LinkedHashMap<String, String> addDeviceActions(LinkedHashMap<String, String> deviceActions, org.json.simple.JSONObject source) {

        // Works on a copy, so the caller's map is not changed.
        LinkedHashMap<String, String> actions = new LinkedHashMap<String, String>(deviceActions);

        JSONArray actionNames = (JSONArray) source.get("actions");

        // The put key depends only on the action name, so within one action each later non-low_bat
        // value name replaces the earlier one. For example, actions ["on","off"] with value keys
        // {"state","low_bat"} give {"onDevice":"state","offDevice":"state"}. If the source has no
        // "values", nothing is added.
        for (int i = 0; i < actionNames.size(); i++) {

            if (source.containsKey("values")) {

                org.json.simple.JSONObject values = (org.json.simple.JSONObject) source.get("values");

                int counter = values.keySet().size();
                Iterator<?> keys = values.keySet().iterator();

                for (int j = 0; j < counter; j++) {

                    String valueName = keys.next().toString();

                    if (valueName.equals("low_bat")) {
                        continue;
                    }
                    actions.put(actionNames.get(i).toString() + "Device", valueName);
                }
            }
        }

        return actions;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return this.appId;
    }

    /**
     * Returns null both when the cluster is absent from caps and when the cluster lacks the
     * attribute, so callers cannot tell these cases apart.
     */
    public Object getAttribute(String clusterId, String attribute) {

        Object value = null;
        org.json.simple.JSONObject clusterObject = findCluster(clusterId);

        if (clusterObject != null) {

            if (clusterObject.containsKey(attribute)) {
                value = clusterObject.get(attribute);
            }
        }
        return value;
    }

    public boolean matchAttribute(String clusterId, String attribute, String value) {
        // Stores the result in lastMatch as well as returning it.
        this.lastMatch = this.hasAttributeValue(clusterId, attribute, value);
        return this.lastMatch;
    }

    public HashMap<String, LinkedHashMap<String, String>> getFacts() {
        return this.facts;
    }

    /**
     * Uses the same first-match scan over caps as findCluster. Returns false when caps is null or
     * empty.
     */
    public boolean hasCluster(String id) {

        boolean flag = false;

        if (caps == null || caps.size() <= 0) {
            return flag;
        }

        for (int i = 0; i < caps.size(); i++) {
            org.json.simple.JSONObject item = (org.json.simple.JSONObject) caps.get(i);
            if (id.equals((String) item.get("cluster_id"))) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    public boolean hasAttributeValue(String clusterId, String attribute, String value) {

        boolean flag = false;

        Object objectValue = this.getAttribute(clusterId, attribute);
        // Object equality means the stored type must be String. A numeric attribute stored as Long
        // 5 does not match the value "5".
        if (objectValue != null && objectValue.equals(value)) {
            flag = true;
        }
        return flag;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller affect this endpoint.
     */
    public ArrayList<String> getGroups() {
        return this.groups;
    }

    /**
     * Returns the first capability in caps order whose cluster_id matches. Because mergeCaps puts
     * inputs first, an input cluster wins over an output cluster with the same id.
     */
    public org.json.simple.JSONObject findCluster(String clusterId) {

        if (caps == null || caps.size() <= 0) {
            return null;
        }

        for (int i = 0; i < caps.size(); i++) {
            org.json.simple.JSONObject cluster = (org.json.simple.JSONObject) caps.get(i);
            if (clusterId.equals((String) cluster.get("cluster_id"))) {
                return cluster;
            }
        }
        return null;
    }

    public JSONArray mergeCaps() {

        // The same element objects are added, not copies, so changes made through caps show in
        // inputCaps or outputCaps too.
        JSONArray capsArray = new JSONArray();

        // A missing inputCaps or outputCaps is skipped. An endpoint with neither
        // present yields an empty caps array.
        if (inputCaps != null && !inputCaps.isEmpty()) {
            for (int i = 0; i < inputCaps.size(); i++) {
                capsArray.add(inputCaps.get(i));
            }
        }

        if (outputCaps != null && !outputCaps.isEmpty()) {
            for (int i = 0; i < outputCaps.size(); i++) {
                capsArray.add(outputCaps.get(i));
            }
        }

        return capsArray;
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, HashMap<String, String>> buildActions() {

        HashMap<String, HashMap<String, String>> actions = new HashMap<String, HashMap<String, String>>();

        for (int i = 0; i < this.caps.size(); i++) {

            org.json.simple.JSONObject capability = (org.json.simple.JSONObject) this.caps.get(i);

            String clusterId = (String) capability.get("cluster_id");
            // A zone_type that is missing or not a String is treated as "" (no zone), which
            // disables the zone branch below.
            String zoneType = "";

            Object obj = capability.get("zone_type");
            if (obj != null && obj instanceof String) {
                zoneType = (String) capability.get("zone_type");
            }

            boolean found = false;

            for (int j = 0; j < Account.getApiClient().notifier.getClusterIds().size(); j++) {

                org.json.simple.JSONObject _cluster = (org.json.simple.JSONObject) Account.getApiClient().notifier.getClusterIds().get(j);

                if (_cluster.get("id").equals(clusterId)) {

                    // Put into the result even when it stays empty, so every matched cluster gets
                    // an entry.
                    LinkedHashMap<String, String> clusterActions = new LinkedHashMap<String, String>();

                    // Cluster-level actions take precedence; zone actions are looked at only when
                    // the cluster has none and the capability has a zone type.
                    if (_cluster.containsKey("actions")) {

                        clusterActions = addDeviceActions(clusterActions, _cluster);

                    } else if (_cluster.containsKey("zones") && (zoneType.equals("") == false)) {

                        JSONArray zones = (JSONArray) _cluster.get("zones");

                        for (int k = 0; k < zones.size(); k++) {

                            org.json.simple.JSONObject zone = (org.json.simple.JSONObject) zones.get(k);

                            if (((String) zone.get("type")).equals(zoneType)) {
                                if (zone.containsKey("actions")) {
                                    clusterActions = addDeviceActions(clusterActions, zone);
                                    // Only the first zone of the matching type that defines
                                    // actions is used.
                                    break;
                                }
                            }
                        }
                    }

                    actions.put(clusterId, clusterActions);
                    found = true;
                }
                if (found) {
                    break;
                }
            }
        }

        return actions;
    }

    /**
     * Unlike buildActions, this loop does not stop at the first matching notifier entry. Each
     * entry with the same id rebuilds clusterValues and replaces the earlier map for that cluster.
     */
    public HashMap<String, HashMap<String, String>> buildValues() {

        HashMap<String, HashMap<String, String>> values = new HashMap<String, HashMap<String, String>>();

        for (int i = 0; i < this.caps.size(); i++) {

            org.json.simple.JSONObject capability = (org.json.simple.JSONObject) this.caps.get(i);

            String clusterId = (String) capability.get("cluster_id");
            String zoneType = "";

            Object obj = capability.get("zone_type");
            if (obj != null && obj instanceof String) {
                zoneType = (String) capability.get("zone_type");
            }

            for (int j = 0; j < Account.getApiClient().notifier.getClusterIds().size(); j++) {

                org.json.simple.JSONObject _cluster = (org.json.simple.JSONObject) Account.getApiClient().notifier.getClusterIds().get(j);

                if (_cluster.get("id").equals(clusterId)) {

                    HashMap<String, String> clusterValues = new HashMap<String, String>();

                    if (_cluster.containsKey("values")) {

                        Object clusterValuesObj = _cluster.get("values");

                        if (clusterValuesObj instanceof org.json.simple.JSONObject) {

                            // Only keys that the cluster definition declares and that the
                            // capability also carries are taken. The capability's value is
                            // converted with String.valueOf, so Double 21.5 becomes "21.5" and
                            // Long 3 becomes "3".
                            for (Object key : ((org.json.simple.JSONObject) clusterValuesObj).keySet()) {

                                if (key.getClass().equals(String.class) && capability.containsKey(key)) {

                                    Object capValue;
                                    capValue = capability.get(key);

                                    if (capValue.getClass().equals(String.class)
                                            || capValue.getClass().equals(Double.class)
                                            || capValue.getClass().equals(Integer.class)
                                            || capValue.getClass().equals(Long.class)) {
                                        String value = String.valueOf(capability.get(key));
                                        clusterValues.put((String) key, value);
                                        values.put(clusterId, clusterValues);
                                    } else if (capValue.getClass().equals(org.json.simple.JSONObject.class)) {
                                        Log.i("Endpoint", "getValues - value class: " + capValue.getClass().toString() + " not supported");
                                    } else if (capValue.getClass().equals(JSONArray.class)) {

                                        JSONArray jsonArray = (JSONArray) capValue;

                                        if (jsonArray == null || jsonArray.size() < 0) {
                                            Log.w("Endpoint", "getValues - jsonArray null or empty");
                                        } else {
                                            // Array values are only kept for the group cluster
                                            if (clusterId.equals("0004")) {

                                                // Cleared before filling, so the list reflects only
                                                // the most recent array seen for cluster "0004".
                                                this.groups.clear();

                                                if (jsonArray.size() > 0) {
                                                    this.groups.addAll(jsonArray);
                                                }
                                                Log.i("Endpoint", "getValues - groups: " + this.groups);

                                            } else {
                                                Log.w("Endpoint", "getValues - jsonArray is not in group cluster: " + clusterId);
                                            }
                                        }

                                    } else {
                                        Log.d("Endpoint", "getValues - value class: " + capValue.getClass().toString() + " not supported; value as String: " + capValue.toString());
                                    }
                                } else {
                                    Log.d("Endpoint", "getValues - valueKey class: " + key.getClass().toString() + " not supported; valueKey as String: " + key.toString());
                                }
                            }
                        } else {
                            Log.d("Endpoint", "getValues - obj class: " + clusterValuesObj.getClass().toString());
                        }
                    }

                    // Runs after the cluster-level values and adds to the same map. A zone key
                    // equal to a cluster key overwrites it.
                    if (_cluster.containsKey("zones") && (zoneType.equals("") == false)) {

                        JSONArray zones = (JSONArray) _cluster.get("zones");

                        // There is no break here, so every zone of the matching type contributes
                        // values.
                        for (int k = 0; k < zones.size(); k++) {

                            org.json.simple.JSONObject zone = (org.json.simple.JSONObject) zones.get(k);

                            if (((String) zone.get("type")).equals(zoneType)) {

                                if (zone.containsKey("values")) {

                                    Object zoneValuesObj = zone.get("values");

                                    if (zoneValuesObj instanceof org.json.simple.JSONObject) {
                                        for (Object key : ((org.json.simple.JSONObject) zoneValuesObj).keySet()) {
                                            // Here the value is stringified whatever its type,
                                            // without the type checks used for cluster-level
                                            // values.
                                            if (key instanceof String && capability.containsKey(key)) {
                                                String value = String.valueOf(capability.get(key));
                                                clusterValues.put((String) key, value);
                                                values.put(clusterId, clusterValues);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Stores the map even when it is empty, so each matched cluster gets an entry.
                    values.put(clusterId, clusterValues);
                }
            }
        }

        return values;
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, LinkedHashMap<String, String>> buildFacts() {

        HashMap<String, LinkedHashMap<String, String>> facts = new HashMap<String, LinkedHashMap<String, String>>();

        for (int i = 0; i < this.caps.size(); i++) {

            org.json.simple.JSONObject capability = (org.json.simple.JSONObject) this.caps.get(i);

            String clusterId = (String) capability.get("cluster_id");
            String zoneType = "";

            Object obj = capability.get("zone_type");
            if (obj != null && obj instanceof String) {
                zoneType = (String) capability.get("zone_type");
            }

            for (int j = 0; j < Account.getApiClient().notifier.getClusterIds().size(); j++) {

                org.json.simple.JSONObject _cluster = (org.json.simple.JSONObject) Account.getApiClient().notifier.getClusterIds().get(j);

                if (_cluster.get("id").equals(clusterId)) {

                    LinkedHashMap<String, String> clusterFacts = new LinkedHashMap<String, String>();

                    // Cluster-level facts are used only when the capability has no zone type;
                    // otherwise only zone facts apply, even if the cluster also defines its own.
                    if (_cluster.containsKey("facts") && zoneType.equals("")) {

                        JSONArray fcts = (JSONArray) _cluster.get("facts");

                        if (!fcts.isEmpty()) {
                            for (int k = 0; k < fcts.size(); k++) {
                                // Facts are keyed by their position in the array, for example
                                // ["a","b"] gives {"0":"a","1":"b"}, and each element is stored
                                // through toString.
                                clusterFacts.put(String.valueOf(k), fcts.get(k).toString());
                            }
                        }

                    } else if (_cluster.containsKey("zones") && (zoneType.equals("") == false)) {

                        JSONArray zones = (JSONArray) _cluster.get("zones");

                        for (int k = 0; k < zones.size(); k++) {

                            org.json.simple.JSONObject zone = (org.json.simple.JSONObject) zones.get(k);
                            if (((String) zone.get("type")).equals(zoneType)) {
                                if (zone.containsKey("facts")) {
                                    JSONArray rawFacts = (JSONArray) zone.get("facts");
                                    if (!rawFacts.isEmpty()) {
                                        for (int l = 0; l < rawFacts.size(); l++) {
                                            // Zone keys carry the zone type as a prefix, for
                                            // example zone type "door" gives "door_0", "door_1". A
                                            // second zone of the same type overwrites equal
                                            // indexes.
                                            clusterFacts.put(zoneType + "_" + String.valueOf(l), rawFacts.get(l).toString());
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Clusters without facts are left out entirely, unlike in actions and values.
                    if (!clusterFacts.isEmpty()) {
                        facts.put(clusterId, clusterFacts);
                    }
                }
            }
        }

        return facts;
    }

    // Label of the first endpoint type matching the app id (plus zone type), without whitespace.
    public String findLabel() {

        // Requires that appId is set, since getAppId is concatenated and compared. The constructor
        // calls this only after setAppId.
        String label = "";
        String zoneType = this.getZoneType();
        String appId = this.getAppId();

        if (zoneType.equals("") == false) {
            // With a zone type the lookup id becomes "<appId>-<zoneType>", for example "X" and
            // "door" give "X-door".
            appId = this.getAppId() + "-" + zoneType;
        }

        for (int m = 0; m < Account.getApiClient().notifier.getAppIds().size(); m++) {

            org.json.simple.JSONObject type = (org.json.simple.JSONObject) Account.getApiClient().notifier.getAppIds().get(m);

            // Relies on every app type having an "id" field.
            if (!type.get("id").equals(appId)) {
                continue;
            }

            if (type.containsKey("label")) {

                String rawLabel = (String) type.get("label");

                // Removes all whitespace, so "Smart Plug" becomes "SmartPlug".
                label = rawLabel.replaceAll("\\s+", "");
            }
            // Stops at the first id match even if it has no label, leaving the fallback below.
            break;
        }

        return label.equals("") ? Constants.anotherSmartDeviceType : label;
    }

    /**
     * Takes the zone type of the first capability whose zone_type is present and not "", through
     * toString. Returns "" when no capability has one.
     */
    public String getZoneType() {

        String zone_type = "";

        for (int k = 0; k < this.caps.size(); k++) {

            org.json.simple.JSONObject cap = (org.json.simple.JSONObject) this.caps.get(k);

            if (cap.containsKey("zone_type") && !cap.get("zone_type").equals("")) {
                zone_type = cap.get("zone_type").toString();
                break;
            }
        }

        return zone_type;
    }

    /**
     * Uses the same lookup id as findLabel. "category" is preferred over "group", and the first
     * matching app type ends the search. Returns "" when nothing matches or neither field is
     * present.
     */
    public String determineCategory() {

        String category = "";
        String zoneType = this.getZoneType();
        String appId = this.getAppId();

        if (zoneType.equals("") == false) {
            appId = this.getAppId() + "-" + zoneType;
        }

        for (int m = 0; m < Account.getApiClient().notifier.getAppIds().size(); m++) {

            org.json.simple.JSONObject type = (org.json.simple.JSONObject) Account.getApiClient().notifier.getAppIds().get(m);

            if (!type.get("id").equals(appId)) {
                continue;
            }

            if (type.containsKey("category")) {

                category = (String) type.get("category");

            } else if (type.containsKey("group")) {

                category = (String) type.get("group");

            } else {

                Log.d("Endpoint", "determineEndpointCategory - type: " + this.label);
            }
            break;
        }

        if (category.equals("")) {
            Log.d("Endpoint", "determineEndpointCategory - no category or group: " + appId);
        }

        return category;
    }

    /**
     * Searches only outputCaps, in order, and returns the streamState of the first "C38A" cluster
     * that has one. Returns "" when none is found.
     */
    public String getStreamState() {

        String streamState = "";

        if (!this.outputCaps.isEmpty()) {

            for (int i = 0; i < this.outputCaps.size(); i++) {
                org.json.simple.JSONObject cap = (org.json.simple.JSONObject) this.outputCaps.get(i);

                if (cap.containsKey("cluster_id") && cap.containsKey("streamState")) {
                    if (cap.get("cluster_id").equals("C38A")) {
                        streamState = (String) cap.get("streamState");
                        break;
                    }
                }
            }
        }

        return streamState;
    }

    public boolean hasWarnDeviceCluster() {

        if (this.hasWarnDeviceCluster == null) {
            // Computed once from caps; later changes to caps are not seen by later calls.
            this.hasWarnDeviceCluster = this.hasCluster("0502");
        }

        if (this.hasWarnDeviceCluster == null) {
            Log.wtf("Endpoint", "checkCapabilitiesForWarnClusterId - this.hasWarnDeviceCluster == null");
        }

        return this.hasWarnDeviceCluster;
    }

}
