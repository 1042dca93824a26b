/*
 * Holds a contact's name, order and phone, read from and written to a JSON object with the phone
 * nested as country_code and number.
 */
package com.teldatec.ozom.model;

public class Contact {
	private String name;
	private String order;
	private String countryCode = "";
	private String phoneNumber = "";

	public Contact() {
	}

	public Contact(final String name, final String order, final String countryCode, final String phoneNumber) {
		this.name = name;
		this.order = order;
		this.countryCode = countryCode;
		this.phoneNumber = phoneNumber;
	}

	public Contact(org.json.simple.JSONObject contact) {
		// Fields absent from the JSON default to the empty string; phone parts are read only when
		// "phone" is a nested object, and their values must be strings or the casts throw.
		String name = "";
		String order = "";
		String phoneNumber = "";
		String countryCode = "";
		if (contact.containsKey("name")) {
			name = contact.get("name").toString();
		}
		if (contact.containsKey("order")) {
			order = contact.get("order").toString();
		}
		if (contact.containsKey("phone") && contact.get("phone") instanceof org.json.simple.JSONObject) {
			final org.json.simple.JSONObject phone = (org.json.simple.JSONObject) contact.get("phone");
			if (phone.containsKey("country_code")) {
				countryCode = (String) phone.get("country_code");
			}
			if (phone.containsKey("number")) {
				phoneNumber = (String) phone.get("number");
			}
		}
		this.name = name;
		this.order = order;
		this.countryCode = countryCode;
		this.phoneNumber = phoneNumber;
	}

	public String getName() {
		return name;
	}

	public String getOrder() {
		return order;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public org.json.simple.JSONObject toJson() {
		org.json.simple.JSONObject contact = new org.json.simple.JSONObject();
		org.json.simple.JSONObject phone = new org.json.simple.JSONObject();
		// The phone object is always written, even when both parts are empty, so the output has
		// the same shape the JSON constructor reads.
		phone.put("country_code", this.getCountryCode());
		phone.put("number", this.getPhoneNumber());
		contact.put("name", this.getName());
		contact.put("phone", phone);
		contact.put("order", this.getOrder());
		return contact;
	}
}
