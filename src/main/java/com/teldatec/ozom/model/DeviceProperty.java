/*
 * Holds one row of device type values, given to the constructor in a fixed order and never changed
 * afterwards. The getters hand them out under names that differ from the fields. Several fields
 * are read through two getters each: the state cluster id is both the cluster id and the fact map
 * key; the uncommon fact is both the secondary cluster id and the alternate key; and the fact
 * value is both the text group and the fact prefix.
 */
package com.teldatec.ozom.model;

/**
 * One entry of the device type table (see the legend in DeviceStore.initDeviceProperties).
 */
public class DeviceProperty {

    private int activeColor, inactiveColor, activeDrawable, inactiveDrawable;
    private String zigbeeDeviceType, zigbeeEndpointId, zigbeeProfileId, clusterIdGetState;
    private String notCommonInfoFact, notCommonInfoFactValue;
    private int notificationText, alarmingNotificationText, deviceLabel, deviceCategory;
    private int executionTextOn, executionTextOff, urlDashboardHelp;

    /**
     * The seventeen arguments must match the table's columns exactly. Most are ints, so a shifted
     * column still compiles and is only noticed when a getter returns the wrong value.
     */
    public DeviceProperty(int activeColor, int inactiveColor, int activeDrawable, int inactiveDrawable,
                          String zigbeeDeviceType, String zigbeeEndpointId, String zigbeeProfileId,
                          String clusterIdGetState, String notCommonInfoFact, String notCommonInfoFactValue,
                          int notificationText, int alarmingNotificationText, int deviceLabel, int deviceCategory,
                          int executionTextOn, int executionTextOff, int urlDashboardHelp) {
        this.activeColor = activeColor;
        this.inactiveColor = inactiveColor;
        this.activeDrawable = activeDrawable;
        this.inactiveDrawable = inactiveDrawable;
        this.zigbeeDeviceType = zigbeeDeviceType;
        this.zigbeeEndpointId = zigbeeEndpointId;
        this.zigbeeProfileId = zigbeeProfileId;
        this.clusterIdGetState = clusterIdGetState;
        this.notCommonInfoFact = notCommonInfoFact;
        this.notCommonInfoFactValue = notCommonInfoFactValue;
        this.notificationText = notificationText;
        this.alarmingNotificationText = alarmingNotificationText;
        this.deviceLabel = deviceLabel;
        this.deviceCategory = deviceCategory;
        this.executionTextOn = executionTextOn;
        this.executionTextOff = executionTextOff;
        this.urlDashboardHelp = urlDashboardHelp;
    }

    /**
     * Reads the same field as getFactPrefix, so callers of either one see the same value.
     */
    public String getTextGroup() {
        return notCommonInfoFactValue;
    }

    public String getFactPrefix() {
        return notCommonInfoFactValue;
    }

    /**
     * Returns the same field as getFactMapKey, which means one table column drives both the
     * cluster lookup and the fact map key.
     */
    public String getClusterId() {
        return clusterIdGetState;
    }

    public String getFactMapKey() {
        return clusterIdGetState;
    }

    /**
     * Shares its field with getAltFactMapKey.
     */
    public String getSecondaryClusterId() {
        return notCommonInfoFact;
    }

    public String getAltFactMapKey() {
        return notCommonInfoFact;
    }

    public String getDeviceId() {
        return zigbeeDeviceType;
    }

    public int getNotificationTextResource() {
        return notificationText;
    }

    public int getNameResource() {
        return deviceLabel;
    }

    public int getExecutionTextOnResource() {
        return executionTextOn;
    }

    public int getExecutionTextOffResource() {
        return executionTextOff;
    }

    /**
     * The warning text is the alarming notification text, not the ordinary notificationText that
     * getNotificationTextResource returns.
     */
    public int getWarningText() {
        return alarmingNotificationText;
    }

    public int getHelpTopic() {
        return urlDashboardHelp;
    }

    public int getActiveIconResource() {
        return activeDrawable;
    }

    public int getInactiveIconResource() {
        return inactiveDrawable;
    }

    /**
     * The background colour is the inactive colour, while getColorResource gives the active one,
     * so the two colour columns of a row go to different uses.
     */
    public int getBackgroundColorResource() {
        return inactiveColor;
    }

    public int getColorResource() {
        return activeColor;
    }
}
