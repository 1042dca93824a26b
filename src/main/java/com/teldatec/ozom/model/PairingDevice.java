/*
 * Holds one option of the pairing list exactly as it was passed in. There is a device type string,
 * plus ints that the getters return as the title, category title, icon, help link, video link,
 * analytics action and stored list position. Nothing changes the values once the object is built.
 */
package com.teldatec.ozom.model;

/**
 * One option of the device pairing list (see the legend in DeviceStore.initPairingDevices).
 */
public class PairingDevice {

    private String deviceType;
    private int labelResource, categoryResource, imageResource, urlHelpResource, urlVideoResource;
    private int positionInList, analyticsActionResource, experimental;

    /**
     * The arguments are positional and all but the first are ints, so two swapped columns still
     * compile and only show up as wrong values from the getters.
     */
    public PairingDevice(String deviceType, int labelResource, int categoryResource, int imageResource,
                         int urlHelpResource, int urlVideoResource, int positionInList,
                         int analyticsActionResource, int experimental) {
        this.deviceType = deviceType;
        this.labelResource = labelResource;
        this.categoryResource = categoryResource;
        this.imageResource = imageResource;
        this.urlHelpResource = urlHelpResource;
        this.urlVideoResource = urlVideoResource;
        this.positionInList = positionInList;
        this.analyticsActionResource = analyticsActionResource;
        this.experimental = experimental;
    }

    public String getType() {
        return deviceType;
    }

    public int getTitleResource() {
        return labelResource;
    }

    public int getCategoryTitleResource() {
        return categoryResource;
    }

    public int getIconResource() {
        return imageResource;
    }

    /**
     * Returns positionInList as given, with no check on range, so duplicate or missing positions
     * pass through unchanged.
     */
    public int getSortIndex() {
        return positionInList;
    }

    public int getUrlHelpResource() {
        return urlHelpResource;
    }

    public int getUrlVideoResource() {
        return urlVideoResource;
    }

    public int getAnalyticsActionResource() {
        return analyticsActionResource;
    }
}
