package com.teldatec.ozom.model;

/**
 * One row of the navigation drawer: a string resource title, an icon resource (0 or less shows
 * none) and whether the row is a header.
 */
public class DrawerItem {
    public int title;
    public int iconResource;
    public boolean header;

    public DrawerItem(int title, int iconResource, boolean header) {
        this.title = title;
        this.iconResource = iconResource;
        this.header = header;
    }

    public DrawerItem(int title, int iconResource) {
        this(title, iconResource, false);
    }
}
