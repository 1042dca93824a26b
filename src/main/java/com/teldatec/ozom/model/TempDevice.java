package com.teldatec.ozom.model;

import com.teldatec.ozom.helpers.DateTextHelper;

import java.util.Date;

/**
 * A device known by id, name and group, with a last-seen time taken from a millisecond timestamp.
 */
public class TempDevice {

    private String kind = "TempDevice";
    private String id;
    private String name;
    private String group;
    private String timestamp;
    private String lastSeenText;
    private Date lastSeen;

    public TempDevice() {
    }

    public TempDevice(String id, String name, String group, String timestamp) {

        this.id = id;
        this.name = name;
        this.group = group;
        this.timestamp = timestamp;

        if (this.timestamp != null ) {
            this.updateLastSeen();
        }

    }

    private void formatLastSeen(Date date) {
        this.lastSeenText = DateTextHelper.dateText(date);
    }

    /**
     * The timestamp must be empty or a number of milliseconds, or parseLong throws.
     */
    private void updateLastSeen() {

        // Without a timestamp, the device counts as seen now
        if (this.timestamp.isEmpty()) {
            this.lastSeen = new Date();
        } else {
            this.lastSeen =  new Date(Long.parseLong(timestamp));
        }

        this.formatLastSeen(this.lastSeen);
    }


    public String getId() {
        return this.id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * this.name must be non-null, or equals throws. A group that is currently null takes the given
     * value. The timestamp is always replaced, but null keeps the previous lastSeen.
     */
    public void update(String name, String group, String timestamp) {

        if (!this.name.equals(name)) {
            this.setName(name);
        }

        if (this.group == null || !this.group.equals(group)) {
            this.setGroup(group);
        }

        this.timestamp = timestamp;

        if (this.timestamp != null ) {
            this.updateLastSeen();
        }

    }

    public String getName() {
        return this.name;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public Date getLastSeen() {
        return this.lastSeen;
    }

}
