/*
 * Builds one alert record from a JSON object. Each present key is copied as text, and absent keys
 * leave their field null. The "ts" value becomes both a Date and a display string, chosen by
 * whether the moment is today, yesterday or older; the yesterday word comes from the app's string
 * resources. Video and thumbnail URLs come from caller-supplied templates, with the Constants
 * placeholder tokens replaced by this alert's video and thumbnail values. The getters only read
 * what the constructor stored.
 */
package com.teldatec.ozom.model;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.helpers.DateTextHelper;

import org.json.simple.JSONObject;

import java.util.Date;

public class Alert2 {
    private String alertId;
    private String deviceId;
    private String deviceName;
    private String id;
    private String node;
    private String gatewayId;
    private String thumbnail;
    private String timestamp;
    private Date date;
    private String displayTime;
    private String video;
    private String videoUrl;
    private String thumbnailUrl;

    /**
     * Leaves every field null; both constructors are package-private, so only classes in this
     * package can create alerts.
     */
    Alert2() {};

    Alert2(JSONObject alertObj, String videoUrlTemplate, String thumbnailUrlTemplate) {
        if (alertObj.containsKey("alertId")) {
            this.alertId = alertObj.get("alertId").toString();
        }
        if (alertObj.containsKey("deviceId")) {
            this.deviceId = alertObj.get("deviceId").toString();
        }
        if (alertObj.containsKey("deviceName")) {
            this.deviceName = alertObj.get("deviceName").toString();
        }
        if (alertObj.containsKey("id")) {
            this.id = alertObj.get("id").toString();
        }
        if (alertObj.containsKey("node")) {
            this.node = alertObj.get("node").toString();
        }
        if (alertObj.containsKey("gatewayId")) {
            this.gatewayId = alertObj.get("gatewayId").toString();
        }
        if (alertObj.containsKey("thumbnail")) {
            this.thumbnail = alertObj.get("thumbnail").toString();
        }

        if (alertObj.containsKey("ts")) {
            timestamp = alertObj.get("ts").toString();
            if(timestamp != null){
                // The Date uses the full value as milliseconds, while the display text below uses
                // it with its last three characters cut off: for "1700000000123" the Date gets
                // 1700000000123 and the helper calls get 1700000000. A non-numeric value makes
                // parseLong throw, and a value of fewer than three characters makes substring
                // throw.
                date = new Date(Long.parseLong(timestamp));
                String parsedTimestamp = timestamp.substring(0, timestamp.length() - 3);
                // special format for today and yesterday
                if (DateTextHelper.isToday(Long.parseLong(parsedTimestamp))) {
                    displayTime = DateTextHelper.formatTime(Long.parseLong(parsedTimestamp), "HH:mm");
                } else if(DateTextHelper.isYesterday(Long.parseLong(parsedTimestamp))) {
                    String yesterday = App.appContext.getResources().getString(R.string.alert_dateDescription_yesterday);
                    displayTime = yesterday + " " + DateTextHelper.formatTime(Long.parseLong(parsedTimestamp), "HH:mm");
                } else {
                    displayTime = DateTextHelper.formatTime(Long.parseLong(parsedTimestamp), "yyyy-MM-dd HH:mm");
                }
            }
        }
        if (alertObj.containsKey("video")) {
            this.video = alertObj.get("video").toString();
        }

        if(videoUrlTemplate != null) {
            this.videoUrl = videoUrlTemplate;
            // The template is kept unchanged when it lacks the token or the alert had no "video"
            // key; replace swaps every occurrence as plain text, so "clips/{VIDEO}.mp4" with video
            // "abc" gives "clips/abc.mp4".
            if (this.videoUrl.contains(Constants.videoPlaceholder) && this.video != null) {
                this.videoUrl = this.videoUrl.replace(Constants.videoPlaceholder, this.video);
            }
        }

        // Follows the same rule as the video URL; a null template leaves thumbnailUrl null.
        if(thumbnailUrlTemplate != null) {
            this.thumbnailUrl = thumbnailUrlTemplate;
            if (this.thumbnailUrl.contains(Constants.thumbnailPlaceholder) && this.thumbnail != null) {
                this.thumbnailUrl = this.thumbnailUrl.replace(Constants.thumbnailPlaceholder, this.thumbnail);
            }
        }
    }

    public String getAlertId() {
        return this.alertId;
    }
    public String getDeviceName() {
        return this.deviceName;
    }
    public String getId() {
        return this.id;
    }
    public String getVideoUrl() {
        return this.videoUrl;
    }
    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }
}
