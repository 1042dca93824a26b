/*
 * Holds a cluster and endpoint pair together with a string map of named values. The map's keys
 * join a value name and a cluster id with an underscore, which is the form hasValue looks up.
 */
package com.teldatec.ozom.model;

import java.util.HashMap;

public class DeviceProperty2 {

    private String cluster;
    private String endpoint;
    private HashMap<String, String> values = new HashMap<>();

    public DeviceProperty2() {}


    public DeviceProperty2 (String cluster, String endpoint) {
        this.cluster = cluster;
        this.endpoint = endpoint;
        this.values = new HashMap<>();
    }

    public String getCluster() {
        return cluster;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Returns false if either argument is null or empty, or if the map is empty. Otherwise it
     * checks for the joined key, so name "level" with cluster "8" looks up "level_8".
     */
    public boolean hasValue(String valueName, String clusterId) {
        return (valueName != null) && (!valueName.isEmpty()) && (clusterId != null) && (!clusterId.isEmpty()) && (!this.values.isEmpty()) && this.values.containsKey(valueName + "_" + clusterId);

    }

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Returns the field itself rather than a copy, so entries a caller adds here are seen by
     * hasValue.
     */
    public HashMap<String, String> getValues() {
        return this.values;
    }
}
