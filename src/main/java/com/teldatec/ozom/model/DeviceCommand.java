/*
 * Holds a command's action, cluster, device and endpoint identifiers, filled from a JSON object;
 * only the action has a getter.
 */
package com.teldatec.ozom.model;

public class DeviceCommand {
	private String action;
	private String clusterId;
	private String deviceId;
	private String endpoint;

	DeviceCommand(){

	}

	DeviceCommand(org.json.simple.JSONObject response) {
		super();
		// Each field is set through toString only when its key is present, and otherwise stays
		// null.
		if (response.containsKey("action")) {
			this.action = response.get("action").toString();
		}
		if (response.containsKey("clusterId")) {
			this.clusterId = response.get("clusterId").toString();
		}
		if (response.containsKey("deviceId")) {
			this.deviceId = response.get("deviceId").toString();
		}
		if (response.containsKey("endpoint")) {
			this.endpoint = response.get("endpoint").toString();
		}
	}

	public String getAction() {
		return action;
	}
}
