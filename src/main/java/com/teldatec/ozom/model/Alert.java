/*
 * Models an alert with its metadata and a list of Alert2 entries. It is built either from explicit
 * values or from a JSON object, and both paths set the camera and siren flags from a match with
 * Constants.yesValue. The JSON path also turns the "ts" millisecond timestamp into a Date and a
 * display string. addEntry and parseEntries store at most one entry per id.
 */
package com.teldatec.ozom.model;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.helpers.DateTextHelper;

import java.util.ArrayList;
import java.util.Date;

import org.json.simple.JSONArray;

public class Alert {
	private String status = "";

	private String alertId;
	private String appId;
	private String cameraSet;
	private String appVer;
	private String created;
	private String deviceId;
	private String deviceName;
	private String endpointId;
	private String fact;
	private String gatewayId;
	private String notificationText;
	private String ruleId;
	private boolean cameraEnabled = false;
	private boolean sirenEnabled = false;
	private String ruleName;
	private String sirenSet;
	private String smartMode;
	private String title;
	private String timestamp;
	private Date date;
	private String displayTime;
	private ArrayList<Alert2> entries = new ArrayList<>();

	Alert() {

	}

	public Alert(final String alertID, final String appId, final String appVer,
				 final String cameraSet, final String created, final String deviceId,
				 final String deviceName, final String endpointId, final String fact,
				 final String gatewayId, final String notificationText, final String ruleId,
				 final String ruleName, final String sirenSet, final String smartMode,
				 final String status, final String title, final String timestamp) {
		this.alertId = alertID;
		this.appId = appId;
		this.appVer = appVer;
		this.cameraSet = cameraSet;
		// A null or non-matching value leaves the flag false.
		this.cameraEnabled = cameraSet != null && cameraSet.equals(Constants.yesValue);
		this.created = created;
		this.deviceId = deviceId;
		this.deviceName = deviceName;
		this.endpointId = endpointId;
		this.fact = fact;
		this.gatewayId = gatewayId;
		this.notificationText = notificationText;
		this.ruleId = ruleId;
		this.ruleName = ruleName;
		this.sirenSet = sirenSet;
		this.sirenEnabled = sirenSet != null && sirenSet.equals(Constants.yesValue);
		this.smartMode = smartMode;
		this.status = status;
		this.title = title;
		this.timestamp = timestamp;
	}

	Alert(final org.json.simple.JSONObject response) {
		if (response.containsKey("alertId")) {
			this.alertId = response.get("alertId").toString();
		}
		if (response.containsKey("appId")) {
			this.appId = response.get("appId").toString();
		}
		if (response.containsKey("appVer")) {
			this.appVer = response.get("appVer").toString();
		}
		if (response.containsKey("camera_set")) {
			this.cameraSet = response.get("camera_set").toString();
			// The flag becomes true only on an exact match; otherwise it keeps its default of
			// false.
			if(this.cameraSet.equals(Constants.yesValue)){
				this.cameraEnabled = true;
			}
		}
		if (response.containsKey("created")) {
			this.created = response.get("created").toString();
		}
		if (response.containsKey("deviceId")) {
			this.deviceId = response.get("deviceId").toString();
		}
		if (response.containsKey("deviceName")) {
			this.deviceName = response.get("deviceName").toString();
		}
		if (response.containsKey("endpointId")) {
			this.endpointId = response.get("endpointId").toString();
		}
		if (response.containsKey("fact")) {
			this.fact = response.get("fact").toString();
		}
		if (response.containsKey("gatewayId")) {
			this.gatewayId = response.get("gatewayId").toString();
		}
		if (response.containsKey("notificationText")) {
			this.notificationText = response.get("notificationText").toString();
		}
		if (response.containsKey("ruleId")) {
			this.ruleId = response.get("ruleId").toString();
		}
		if (response.containsKey("ruleName")) {
			this.ruleName = response.get("ruleName").toString();
		}
		if (response.containsKey("siren_set")) {
			this.sirenSet = response.get("siren_set").toString();
			if(this.sirenSet.equals(Constants.yesValue)){
				this.sirenEnabled = true;
			}
		}
		if (response.containsKey("smart_mode")) {
			this.smartMode = response.get("smart_mode").toString();
		}
		if (response.containsKey("status")) {
			this.status = response.get("status").toString();
		}
		if (response.containsKey("title")) {
			this.title = response.get("title").toString();
		}
		if (response.containsKey("ts")) {
			this.timestamp = response.get("ts").toString();
			if (this.timestamp != null) {
				// The timestamp is read as milliseconds for the Date, then its last three digits
				// are cut to give seconds for DateTextHelper; for "1500000000123" the helpers
				// receive 1500000000. A non-numeric value, or one with fewer than three
				// characters, throws.
				this.date = new Date(Long.parseLong(this.timestamp));
				String stringDate = this.timestamp.substring(0, this.timestamp.length() - 3);
				// An alert from today shows only the time as HH:mm, one from yesterday gets the
				// localized word for yesterday before the time, and older alerts show the full
				// date and time.
				if (DateTextHelper.isToday(Long.parseLong(stringDate))) {
					this.displayTime = DateTextHelper.formatTime(Long.parseLong(stringDate), "HH:mm");
				} else {
					if (DateTextHelper.isYesterday(Long.parseLong(stringDate))) {
						this.displayTime = App.appContext.getResources().getString(R.string.alert_dateDescription_yesterday) + " " + DateTextHelper.formatTime(Long.parseLong(stringDate), "HH:mm");
					} else {
						this.displayTime = DateTextHelper.formatTime(Long.parseLong(stringDate), "yyyy-MM-dd HH:mm");
					}
				}
			}
		}
	}

	public String getAlertId() {
		return this.alertId;
	}

	public void setStatus(final String status) {
		this.status = status;
	}

	public boolean addEntry(final Alert2 alertEntry) {
		boolean result = false;

		// Entries without an id are refused with false, because the id is the key for replacement.
		if (alertEntry == null || !(alertEntry.getId() != null)) {
			return result;
		}

		if (this.entries == null) {
			this.entries = new ArrayList<>();
		}

		// An entry with the same id replaces the old one at its position, keeping the list order;
		// otherwise the new entry is appended. Either way the method returns true.
		for (int i = 0; i < this.entries.size(); i++) {
			if (this.entries.get(i).getId().equals(alertEntry.getId())) {
				this.entries.set(i, alertEntry);
				result = true;
				break;
			}
		}
		if (!result) {
			this.entries.add(alertEntry);
		}

		return true;
	}

	public boolean parseEntries(final JSONArray alertEntries, final String status, final String paging) {
		boolean result = false;

		// The list is cleared first, so a call replaces all earlier entries rather than merging
		// into them.
		if (this.entries == null) {
			this.entries = new ArrayList<>();
		} else {
			this.entries.clear();
		}
		if (alertEntries != null) {
			for (int i = 0; i < alertEntries.size(); i++) {
				// Each element must be a JSON object, because the cast throws otherwise; null or
				// empty objects, and entries that come out without an id, are skipped.
				org.json.simple.JSONObject alertEntry = (org.json.simple.JSONObject) alertEntries.get(i);
				if (alertEntry == null || alertEntry.isEmpty()) {
					continue;
				}
				Alert2 newAlertEntry = new Alert2(alertEntry, status, paging);
				if (newAlertEntry == null || newAlertEntry.getId() == null) {
					continue;
				}
				this.addEntry(newAlertEntry);
				// result becomes true once at least one entry has been stored; an empty or null
				// array returns false after clearing the list.
				result = true;
			}
		}
		return result;
	}

	public String getDeviceId() {
		return this.deviceId;
	}

	public String getStatus() {
		return this.status;
	}

	public String getDisplayTime() {
		return this.displayTime;
	}

	public boolean isCameraEnabled() {
		return cameraEnabled;
	}

	public boolean isSirenEnabled() {
		return sirenEnabled;
	}

	public ArrayList<Alert2> getEntries() {
		return entries;
	}
}
