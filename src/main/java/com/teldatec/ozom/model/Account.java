/*
 * Holds the logged-in user's profile and the shared connection objects, mostly in static fields,
 * so every Account instance reads and writes the same username, password, profile data, session
 * and API client. Only email, secondary email, id, creation time and public IP are kept per
 * instance. The constructor installs the session and builds the DeviceManager from it when they
 * are unset, and fromJson and toMap convert the profile from and to the server's map shape.
 * Credentials are kept in a private SharedPreferences file named after the current username, and
 * the determine methods pull username and password from the login screen's fields.
 */
package com.teldatec.ozom.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.LoginActivity;
import com.teldatec.ozom.app.MainActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.websocket.DeviceManager;
import com.teldatec.ozom.websocket.WebSocketOperationManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * Account data (username, password, email2, password hash, phone number).
 */
public class Account {
	private static String username, password;
	private static String name = "";
	private static String phoneNumber = "";
	private static String gender = "";
	private static String country = "";
	private static String countryCode = "";
	private static String region;
	private static String city = "";

	private String email2 = "";
	private String id;
	private String email;
	private String created;
	private String publicIp;

	/**
	 * Created by the first constructor call that finds it unset, from the session in place at that
	 * time.
	 */
	private static DeviceManager apiClient;
	private static WebSocketOperationManager session;


	public Account(WebSocketOperationManager session) {
		// Only the first session passed in is kept; later constructor calls reuse the existing
		// session and client and ignore their argument.
		if (Account.getSession() == null) {
			Account.setSession(session);
		}
		if (Account.getApiClient() == null) {
			Account.setApiClient(new DeviceManager(Account.getSession()));
		}
	}

	private SharedPreferences getPreferences(Context context) {
		// The file name follows the static username, so credentials saved under an earlier
		// username are not visible after it changes.
		return context.getSharedPreferences(Account.getUsername(), Context.MODE_PRIVATE);
	}

	public String getCredential(Context context, String key) {
		// A missing key and a stored empty string both come back as the empty string.
		final String credential = getPreferences(context).getString(key, "");
		if (credential.isEmpty()) {
			Log.i("Account", "Credential " + key + " not found.");
			return "";
		}
		return credential;
	}

	public void saveCredential(Context context, String key, String value) {
		SharedPreferences.Editor accountCredentials = getPreferences(context).edit();
		// The check only chooses the log message; the value is written either way. It reads
		// through App.logoutAccount, which resolves to the same preferences file because the file
		// name comes from the static username.
		if (App.logoutAccount.getCredential(context, key) != null && !App.logoutAccount.getCredential(context, key).isEmpty()) {
			Log.i("Account", "Overriding accountCredentials of user: " + getUsername() + ": " + key);
		} else {
			Log.i("Account", "Extending accountCredentials of user: " + getUsername() + ": " + key);
		}
		accountCredentials.putString(key, value);
		// apply writes the edit to disk asynchronously, while the in-memory preferences see the
		// new value at once.
		accountCredentials.apply();
	}

	public void copyFrom(Account account) {
		if (Account.getUsername() != null)
			Account.setUsername(Account.getUsername());
		if (Account.getPassword() != null)
			Account.setPassword(Account.getPassword());
		if (Account.getName() != null)
			setName(Account.getName());
		if (getSecondaryEmail() != null)
			setSecondaryEmail(account.getSecondaryEmail());
		if (Account.getPhoneNumber() != null)
			setPhoneNumber(Account.getPhoneNumber());
		if (getGender() != null)
			setGender(account.getGender());
		if (Account.getCountry() != null)
			setCountry(Account.getCountry());
		if (Account.getRegion() != null)
			setRegion(Account.getRegion());
		if (Account.getCity() != null)
			setCity(Account.getCity());
	}

	public static boolean isValidEmail(CharSequence target) {
		// Empty or null input is rejected before the platform email pattern is tried.
		return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	public static boolean isValidPassword(CharSequence password) {
		// password must be non-null, because toString runs before the emptiness check. Example:
		// "abc123" has length 6, a letter and a digit, so it passes; "abcdef" fails for lack of a
		// digit, and "ab1" fails the length check.
		boolean countsLetter = password.toString().matches(".*[a-zA-Z]+.*");
		boolean countsDigit = password.toString().matches(".*[0-9]+.*");
		return !TextUtils.isEmpty(password) && password.length() > 5 && countsLetter && countsDigit;
	}

	public static String md5(String s) {
		try {
			// Create MD5 Hash
			if (s != null && !s.isEmpty()) {
				MessageDigest digest = java.security.MessageDigest
						.getInstance("MD5");
				// getBytes uses the platform default charset, so for non-ASCII input the hash
				// depends on that charset.
				digest.update(s.getBytes());
				byte messageDigest[] = digest.digest();

				// Create Hex String
				StringBuilder hexString = new StringBuilder();
				for (byte aMessageDigest : messageDigest) {
					// Masking with 0xFF turns the signed byte into 0 to 255; a value below 16,
					// such as 10, gives "a", which the loop pads to "0a", so the 16 digest bytes
					// give 32 hex characters.
					String h = Integer.toHexString(0xFF & aMessageDigest);
					while (h.length() < 2)
						h = "0" + h;
					hexString.append(h);
				}
				return hexString.toString();
			} else {
				Log.wtf("Account", "getMD5 input is null or empty");
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Null or empty input, and an unavailable algorithm, return the empty string.
		return "";
	}

	public void setCountry(String country) {
		Account.country = country;
	}

	public void setCountryCode(String countryCode) {
		Account.countryCode = countryCode;
	}

	public static String getCountryCodeFor(String country) {
		String countryCode = "";
		// Takes the first country entry that contains the given text and returns the part before
		// its first space, trimmed; for an entry "ab cd" and country "cd" the result is "ab". No
		// match returns the empty string. A matched entry must contain a space, because indexOf
		// would otherwise yield -1 and substring would throw.
		for (String s : App.currentActivity.getResources().getStringArray(R.array.countries)) {
			if (s.contains(country)) {
				countryCode = s.substring(0, s.indexOf(" ")).trim();
				break;
			}
		}
		return countryCode;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public static String getUsername() {
		return username;
	}

	public static void setUsername(String username) {
		Account.username = username;
	}

	public String getPublicIp() {
		return publicIp;
	}

	public void setPublicIp(String publicIp) {
		this.publicIp = publicIp;
	}

	public static String getPassword() {
		return password;
	}

	public static void setPassword(String password) {
		Account.password = password;
	}

	public static void setPlainPassword(String password) {
		// The plain text is stored only as its MD5 hex; an empty string leaves the previous
		// password in place, and null is not accepted.
		if (!password.equals("")) {
			setPassword(Account.md5(password));
		}
	}

	public void setSessionPassword(String password) {
		Account.getSession().checkUsername(password);
	}

	public String getSecondaryEmail() {
		return email2;
	}

	public void setSecondaryEmail(String secondaryEmail) {
		this.email2 = secondaryEmail;
	}

	public static String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		Account.phoneNumber = phoneNumber;
	}

	public static String getName() {
		return name;
	}

	public void setName(String name) {
		Account.name = name;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		Account.gender = gender;
	}

	public static String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		Account.region = region;
	}

	public static String getCity() {
		return city;
	}

	public void setCity(String city) {
		Account.city = city;
	}

	public static String getCountry() {
		return country;
	}

	public static String getCountryCode() {
		return countryCode;
	}

	public void fromJson(org.json.simple.JSONObject json) {
		// Each present key is copied through toString, so a key present with a null value throws;
		// absent keys leave the shared fields unchanged.
		if (json.containsKey("city")) {
			setCity(json.get("city").toString());
		}
		if (json.containsKey("country")) {
			setCountry(json.get("country").toString());
		}
		if (json.containsKey("region")) {
			setRegion(json.get("region").toString());
		}
		// Phone data is read only when "phone" is a nested object, the same shape toMap writes.
		if (json.containsKey("phone") && json.get("phone") instanceof org.json.simple.JSONObject) {
			final org.json.simple.JSONObject phone = (org.json.simple.JSONObject) json.get("phone");
			if (phone.containsKey("country_code")) {
				setCountryCode(phone.get("country_code").toString());
			}
			if (phone.containsKey("number")) {
				setPhoneNumber(phone.get("number").toString());
			}
		}
		if (json.containsKey("gender")) {
			setGender(json.get("gender").toString());
		}
		if (json.containsKey("created")) {
			setCreated(json.get("created").toString());
		}
		if (json.containsKey("id")) {
			setId(json.get("id").toString());
		}
		if (json.containsKey("name")) {
			setName(json.get("name").toString());
		}
		// The username is replaced only by a non-empty value that differs from the current one; a
		// change also switches the preferences file that getCredential reads.
		if (json.containsKey("username") && !json.get("username").toString().isEmpty() && !json.get("username").toString().equals(Account.getUsername())) {
			setUsername(json.get("username").toString());

		}
	}

	public static DeviceManager getApiClient() {
		return apiClient;
	}

	public static void setApiClient(DeviceManager apiClient) {
		Account.apiClient = apiClient;
	}

	public static WebSocketOperationManager getSession() {
		return session;
	}

	public static void setSession(WebSocketOperationManager session) {
		Account.session = session;
	}

	public void setId(String id) {
		this.id = id;
	}

	public HashMap<String, Object> toMap() {
		HashMap<String, Object> accountMap = new HashMap<>();
		// Username and password are always put, even when null; the other fields are added only
		// when non-empty.
		accountMap.put("username", getUsername());
		accountMap.put("password", getPassword());
		if (getName() != null && !getName().equals("")) {
			accountMap.put("name", getName());
		}
		if (getSecondaryEmail() != null && !getSecondaryEmail().equals("")) {
			accountMap.put("email2", getSecondaryEmail());
		}
		// The phone object is included only when both the number and the country code are
		// non-empty.
		if (getPhoneNumber() != null && !getPhoneNumber().equals("") && getCountryCode() != null && !getCountryCode().equals("")) {
			org.json.simple.JSONObject phone = new org.json.simple.JSONObject();
			phone.put("country_code", getCountryCode());
			phone.put("number", getPhoneNumber());
			accountMap.put("phone", phone);
		}
		if (getGender() != null && !getGender().equals("")) {
			accountMap.put("gender", getGender());
		}
		if (getCountry() != null && !getCountry().equals("")) {
			accountMap.put("country", getCountry());
		}
		if (getRegion() != null && !getRegion().equals("")) {
			accountMap.put("region", getRegion());
		}
		if (getCity() != null && !getCity().equals("")) {
			accountMap.put("city", getCity());
		}
		return accountMap;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String determineUser() {
		String username = "";

		// Only the login screen supplies a value; on any other activity, or with no current
		// activity, the empty string is returned and the username is left as is.
		if (App.currentActivity != null) {
			if (App.currentActivity.getClass().equals(LoginActivity.class)) {
				EditText userEditText = (EditText) App.currentActivity.findViewById(R.id.editText_login_username);
				if (userEditText != null && !(userEditText.getText().toString().isEmpty())) {
					username = userEditText.getText().toString();
					setUsername(username);
					Log.d("Account", "determineUser - user:" + userEditText.getText().toString());
				}
			} else if (App.currentActivity.getClass().equals(MainActivity.class)) {
				Log.w("Account", "determineUser - MainActivity - TODO");
			}
		} else {
			Log.wtf("Account", "determineUser - App.currentActivity is NULL - TODO");
		}

		return username;
	}

	public String determinePassword() {
		String password = "";

		if (App.currentActivity != null) {
			if (App.currentActivity.getClass().equals(LoginActivity.class)) {
				EditText passwordEditText = (EditText) App.currentActivity.findViewById(R.id.editText_login_password);
				if (passwordEditText != null && !(passwordEditText.getText().toString().isEmpty())) {
					password = passwordEditText.getText().toString();
					// The plain text is returned to the caller, while the shared password field
					// receives only its MD5 hex through setPlainPassword.
					setPlainPassword(password);
				} else {
					Log.d("Account", "determineUser - password is null or empty.");
				}
			}
		}

		return password;
	}
}
