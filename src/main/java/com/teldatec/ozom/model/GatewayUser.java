/*
 * Represents a gateway user, built from values that were already taken out of a response. Most of
 * the constructor splits the creation timestamp into a display date and time. A Long is treated as
 * milliseconds and formatted into one date-and-time string. A String is split at its first space,
 * or if there is none, at its first "T". Status is kept as text, and active is set only through
 * its setter.
 */
package com.teldatec.ozom.model;

import android.util.Log;

import com.teldatec.ozom.helpers.DateTextHelper;

import org.json.simple.JSONObject;

import java.util.Date;

public class GatewayUser {

    private String userId;
    private String userName;
    private String created;
    private String date;
    private String time;
    private JSONObject details;
    private String role;
    private Boolean active;
    private String status;

    public GatewayUser () {}

    public GatewayUser (String userId, String userName, String created, JSONObject details, Object createdTs, String role, Object status) {

        this.userId = userId;
        this.userName = userName;
        this.created = created;
        this.details = details;
        this.role = role;

        String dateString;

        if (createdTs != null &&  createdTs instanceof Long) {

            Date createdDate = new Date((long) createdTs);
            dateString = createdDate.toString();

            // The Long is in milliseconds, so the last three digits are cut to get seconds, and
            // 12345678 becomes 12345. The formatted string goes into date, while time stays null
            // on this path.
            dateString = DateTextHelper.formatTime(Long.parseLong(createdTs.toString().substring(0,
                    createdTs.toString().length() - 3)), "yyyy-MM-dd HH:mm");

            if (!dateString.isEmpty()) {
                this.setDate(dateString);
            }
        }

        else if (createdTs != null &&  createdTs instanceof String) {
            // A string "day time" splits at the first space into date "day" and time "time". A
            // value with no space but a "T" splits at the first "T" the same way. A separator at
            // the start gives an empty date, which is not stored.
            if (!((String) createdTs).isEmpty() &&  ((String) createdTs).contains(" ")) {

                String tempDatestring = ((String) createdTs).substring(0, ((String) createdTs).indexOf(" "));

                if (!tempDatestring.isEmpty()) {
                    this.setDate(tempDatestring);
                }

                String tempTimestring = ((String) createdTs).substring(((String) createdTs).indexOf(" ") + 1);

                if (!tempTimestring.isEmpty()) {
                    this.setTime(tempTimestring);
                }

            }
            else if (!((String) createdTs).isEmpty() &&  ((String) createdTs).contains("T")) {

                String tempDatestring = ((String) createdTs).substring(0, ((String) createdTs).indexOf("T"));

                if (!tempDatestring.isEmpty()) {
                    this.setDate(tempDatestring);
                }

                String tempTimestring = ((String) createdTs).substring(((String) createdTs).indexOf("T") + 1);

                if (!tempTimestring.isEmpty()) {
                    this.setTime(tempTimestring);
                }

            }
            else {
                // An empty string, or one with neither separator, is only logged and leaves date
                // and time null.
                Log.w("GatewayUser", "created date is " + (((String) createdTs).isEmpty() ? "empty" : "not empty but: " + createdTs.toString()));
            }
        }

        else {
            Log.w("GatewayUser", "created date is " + (createdTs == null? "null" : "not null but: " + createdTs.toString()));
        }

        // Any object is kept as text, so a Boolean status becomes "true" or "false".
        if (status != null) {
            this.status = status.toString();
        }

    }

    public String getUserId() {
        return userId;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUserName() {
        return userName;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCreated() {
        return created;
    }

    public String getDate() {
        return date;
    }

    public String getRole() {
        return role;
    }

    public Boolean getActive() {
        return active;
    }

}
