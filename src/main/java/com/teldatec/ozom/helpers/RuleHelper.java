/*
 * Builds the JSON rule objects for a smart-mode rule engine from Device data, and looks rules up
 * by id. buildSmartRule hands off to buildSmartRuleWithSuffix. That method derives the id with
 * createRuleId and the text with buildNotificationText. It takes two fact checks from the control
 * endpoint's fact maps and builds the action list from createDefaultAction, createSirenAction and
 * createAlternateAction. buildRuleJson serializes an existing Rule in the same layout, taking its
 * fact checks from the rule itself. Notification text is read from string resources through the
 * static App.currentActivity, so text is only produced while an activity is set.
 */
package com.teldatec.ozom.helpers;

import android.util.Log;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Constants;
import com.teldatec.ozom.model.Device;
import com.teldatec.ozom.model.DeviceProperty;
import com.teldatec.ozom.model.Rule;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds no fields: each method works only on its arguments plus the static App and Account state,
 * so one instance can be shared freely.
 */
public class RuleHelper {

    public RuleHelper() {
    }

    /**
     * Returns the rule whose id equals id, or null. Only lists of exactly one or three rules are
     * searched. An empty list returns null without logging, while a null list or any other size is
     * logged and also yields null.
     */
    public Rule findRule(ArrayList<Rule> rules, String id) {
        Rule currentRule = null;
        if (rules != null) {
            switch (rules.size()) {
                case 1:
                    if (rules.get(0).getId().equals(id)) {
                        currentRule = rules.get(0);
                    }
                    break;
                case 3:
                    for (int i = 0; i < rules.size(); i++) {
                        if (rules.get(i).getId().equals(id)) {
                            currentRule = rules.get(i);
                            // Stops at the first match, so if ids repeat, the earliest rule in the
                            // list wins.
                            break;
                        }
                    }
                    break;
                case 0:
                    break;
                default:
                    Log.wtf("RuleHelper", "getCurrentRuleFromRulesArrayList - invalid number of rules (1 or 3 is ok): " + rules.size() + " TODO!");
                    break;
            }
        } else {
            Log.wtf("RuleHelper", "getCurrentRuleFromRulesArrayList - currentRules is null");
        }

        return currentRule;
    }

    /**
     * Joins two parts: a notification string plus the device name, then a space and an execution
     * string. An empty addition uses the device property's own resources, while "is_present" and
     * "is_absent" use fixed smart-button strings instead. Any other addition, a null property or a
     * missing activity or resources leaves the result as "" and only logs.
     */
    public String buildNotificationText(Device device, String addition) {

        String notificationText = "";

        if (device != null && App.currentActivity != null && App.currentActivity.getResources() != null) {

            DeviceProperty deviceProperty = device.getDeviceProperty();

            if (deviceProperty != null) {

                // A resource id above zero counts as set. The "is_present" and "is_absent"
                // branches still require it even though they show a different string.
                if (deviceProperty.getNotificationTextResource() > 0 && addition.isEmpty()) {
                    // A null device name becomes "", so the text then ends with the separating
                    // space.
                    notificationText = App.currentActivity.getResources().getString(deviceProperty.getNotificationTextResource()) + " " + (device.getName() != null ? device.getName() : "");
                } else if (deviceProperty.getNotificationTextResource() > 0 && addition.equals("is_present")) {
                    notificationText = App.currentActivity.getResources().getString(R.string.smartButtonNotificationTextIsPresent) + " " + (device.getName() != null ? device.getName() : "");
                } else if (deviceProperty.getNotificationTextResource() > 0 && addition.equals("is_absent")) {
                    notificationText = App.currentActivity.getResources().getString(R.string.smartButtonNotificationTextIsAbsent) + " " + (device.getName() != null ? device.getName() : "");
                } else {
                    Log.w("RuleHelper", "createSmartRule - deviceProperty.getNotificationTextResource() <= 0");
                }

                if (deviceProperty.getExecutionTextOnResource() > 0 && addition.isEmpty()) {
                    // With a "|" the string must split into exactly two parts, and only the second
                    // is appended. For example "|b" appends " b", but "a|" splits to one part
                    // because split drops trailing empty strings, so nothing is appended and a
                    // warning is logged.
                    if (App.currentActivity.getResources().getString(deviceProperty.getExecutionTextOnResource()).contains("|")) {

                        String[] executionTextParts = App.currentActivity.getResources().getString(deviceProperty.getExecutionTextOnResource()).split("\\|");
                        if (executionTextParts.length == 2) {
                            notificationText = notificationText + " " + executionTextParts[1];
                        } else {
                            Log.w("RuleHelper", "createSmartRule - ExecutionTextOnResource contains | but length is not 2");
                        }
                    } else {
                        // If the first block left the text empty, the result here starts with a
                        // space.
                        notificationText = notificationText + " " + App.currentActivity.getResources().getString(deviceProperty.getExecutionTextOnResource());
                    }
                } else if (deviceProperty.getExecutionTextOnResource() > 0 && addition.equals("is_present")) {
                    notificationText = notificationText + " " + App.currentActivity.getResources().getString(R.string.smartButtonExecutionTextOnResourceIsPresent);
                } else if (deviceProperty.getExecutionTextOnResource() > 0 && addition.equals("is_absent")) {
                    notificationText = notificationText + " " + App.currentActivity.getResources().getString(R.string.smartButtonExecutionTextOnResourceIsAbsent);
                } else {
                    Log.w("RuleHelper", "createSmartRule - deviceProperty.getExecutionTextOnResource() <= 0");
                }
            } else {
                Log.wtf("RuleHelper", "determineNotificationText - deviceProperty is null");
            }
        } else {
            Log.wtf("RuleHelper", "determineNotificationText - device is null or App.currentActivity or App.currentActivity.getResources()");
        }

        return notificationText;
    }

    /**
     * Joins the three values with no separator, e.g. "D1", "01", "away" gives "D101away". A null
     * part is logged with wtf and an empty part with a warning; both return "".
     */
    public String createRuleId(String deviceId, String endpointname, String mode) {
        String smartRuleId = "";

        if (deviceId != null && endpointname != null && mode != null) {
            if (!deviceId.isEmpty() && !endpointname.isEmpty() && !mode.isEmpty()) {
                smartRuleId = deviceId + endpointname + mode;
            } else {
                Log.w("RuleHelper", "createSmartRuleId - deviceId OR endpointname OR mode is EMPTY - TODO");
            }
        } else {
            Log.wtf("RuleHelper", "createSmartRuleId - deviceId OR endpointname OR mode is NULL - TODO");
        }
        return smartRuleId;
    }

    /**
     * Returns a fresh object on each call with Constants.byAppMethod and fixed cluster, device and
     * endpoint values, so callers can change it without affecting later calls.
     */
    public JSONObject createDefaultAction() {
        JSONObject action = new JSONObject();
        action.put("action", Constants.byAppMethod);
        action.put("clusterId", "A187");
        action.put("deviceId", "80C07D1D00000013");
        action.put("endpoint", "01");
        return action;
    }

    /**
     * Serializes an existing Rule. The notification text is rebuilt through buildNotificationText
     * only when both device and addition are non-null; otherwise the rule's stored text is used.
     * Actions are appended in the fixed order default, siren, alternate, each only if its flag is
     * set, so all three false gives an empty "actions" array.
     */
    public JSONObject buildRuleJson(Rule rule, boolean useDefaultAction, boolean useSirenAction, boolean useAlternateAction, Device device, String addition) {
        JSONObject ruleJson = new JSONObject();
        ruleJson.put("name", rule.getName());
        ruleJson.put("id", rule.getId());
        ruleJson.put("type", Constants.smartModeRuleType);
        if (device != null && addition != null) {
            String notificationText = buildNotificationText(device, addition);
            ruleJson.put("notificationText", notificationText);
        } else {
            ruleJson.put("notificationText", rule.getNotificationText());
        }
        ruleJson.put("deviceId", rule.getDeviceId());
        ruleJson.put("endpointId", rule.getEndpointId());
        ruleJson.put("factchecks", rule.toJsonArray());

        JSONArray actions = new JSONArray();
        if (useDefaultAction)
            actions.add(createDefaultAction());
        if (useSirenAction)
            actions.add(createSirenAction());
        if (useAlternateAction)
            actions.add(createAlternateAction());
        ruleJson.put("actions", actions);
        return ruleJson;
    }

    /**
     * Same as the suffix variant with an empty addition, so the id gets no suffix and the
     * empty-addition branches pick the text and the fact.
     */
    public JSONObject buildSmartRule(String mode, Device device, boolean withDefaultAction, boolean withSirenAction, boolean withAlternateAction) {
        return buildSmartRuleWithSuffix(mode, device, withDefaultAction, withSirenAction, withAlternateAction, "");
    }

    /**
     * Returns four kinds of result. Invalid input gives an empty object. A null device property
     * gives only id, name, type, deviceId and endpointId. A missing fact map gives those fields
     * plus notificationText, with no factchecks or actions. A null or empty selected fact gives
     * null. A full rule also carries factchecks and actions.
     */
    public JSONObject buildSmartRuleWithSuffix(String mode, Device device, boolean withDefaultAction, boolean withSirenAction, boolean withAlternateAction, String additionForSmartButton) {

        JSONObject smartrule = new JSONObject();

        if (device != null && mode != null && device.getId() != null && device.getControlEndpoint() != null && device.getControlEndpoint().endpoint != null) {

            // The suffix is appended directly: device "D1", endpoint "01", mode "away" and
            // addition "is_present" give "D101awayis_present", which serves as both name and id.
            String smartRuleId = createRuleId(device.getId(), device.getControlEndpoint().endpoint, mode);

            if (additionForSmartButton != null && !additionForSmartButton.isEmpty()) {
                smartRuleId += additionForSmartButton;
            }

            smartrule.put("name", smartRuleId);
            smartrule.put("id", smartRuleId);
            smartrule.put("type", Constants.smartModeRuleType);
            smartrule.put("deviceId", device.getId());
            smartrule.put("endpointId", device.getControlEndpoint().endpoint);

            JSONArray factChecksJson = new JSONArray();
            JSONArray actionsJson = new JSONArray();
            JSONObject factCheckJson = new JSONObject();
            // The text is computed before the property check, but it is only put into the rule
            // when the property exists.
            String notificationText = buildNotificationText(device, additionForSmartButton);

            DeviceProperty deviceProperty = device.getDeviceProperty();

            if (deviceProperty != null) {
                if (notificationText != null) {
                    if (notificationText.isEmpty()) {
                        Log.w("RuleHelper", "createSmartRule - notification text is empty");
                    }

                    smartrule.put("notificationText", notificationText);
                } else {
                    Log.w("RuleHelper", "createSmartRule - notification text is null");
                }

                try {
                    HashMap<String, String> factmap = null;
                    HashMap<String, String> alternateFactmap = null;
                    String clusterFactId = "";
                    String fact = "";
                    // The facts map is keyed by the property's fact map key. The cluster id of the
                    // second fact check starts as that key, and the alternate map is read under
                    // the alternate key.
                    if (device.getControlEndpoint().getFacts() != null && deviceProperty.getFactMapKey() != null) {
                        factmap = (HashMap<String, String>) device.getControlEndpoint().getFacts().get(deviceProperty.getFactMapKey());
                        clusterFactId = deviceProperty.getFactMapKey();
                    }
                    if (device.getControlEndpoint().getFacts() != null && deviceProperty.getAltFactMapKey() != null) {
                        alternateFactmap = (HashMap<String, String>) device.getControlEndpoint().getFacts().get(deviceProperty.getAltFactMapKey());
                    }
                    if (factmap != null) {
                        // Picks the fact in this order: prefix_0 when there is no addition,
                        // prefix_1 for "is_present", prefix_2 for "is_absent", then prefix_0 from
                        // the alternate map, and finally key "0" of the main map. With prefix
                        // "state" and addition "is_present" but no "state_1", the alternate map's
                        // "state_0" is used if present.
                        if (deviceProperty != null && deviceProperty.getFactPrefix() != null && factmap.get(deviceProperty.getFactPrefix() + "_0") != null && additionForSmartButton.isEmpty()) {

                            fact = factmap.get(deviceProperty.getFactPrefix() + "_0");
                        } else if (deviceProperty != null && deviceProperty.getFactPrefix() != null && factmap.get((deviceProperty.getFactPrefix()) + "_1") != null && additionForSmartButton.equals("is_present")) {
                            fact = factmap.get((deviceProperty.getFactPrefix()) + "_1");

                            // A mismatch is only logged; the map's value is used as the fact
                            // either way.
                            if (fact.equals("is_present")) {
                                Log.i("RuleHelper", "createSmartRule - additionForSmartButton equals: is_present, also equals fact from factmap");
                            } else {
                                Log.w("RuleHelper", "createSmartRule - additionForSmartButton equals: is_present, does not equal fact from factmap: " + fact);
                            }
                        } else if (deviceProperty != null && deviceProperty.getFactPrefix() != null && factmap.get((deviceProperty.getFactPrefix()) + "_2") != null && additionForSmartButton.equals("is_absent")) {
                            fact = factmap.get((deviceProperty.getFactPrefix()) + "_2");

                            if (fact.equals("is_absent")) {
                                Log.i("RuleHelper", "createSmartRule - additionForSmartButton equals: is_absent, also equals fact from factmap");
                            } else {
                                Log.w("RuleHelper", "createSmartRule - additionForSmartButton equals: is_absent, does not equal fact from factmap: " + fact);
                            }
                        } else if (alternateFactmap != null && deviceProperty != null && deviceProperty.getFactPrefix() != null && alternateFactmap.get(deviceProperty.getFactPrefix() + "_0") != null) {
                            fact = alternateFactmap.get(deviceProperty.getFactPrefix() + "_0");
                            // When the fact comes from the alternate map, the fact check must name
                            // the alternate key as its cluster.
                            clusterFactId = deviceProperty.getAltFactMapKey();
                        } else {
                            fact = factmap.get("0");
                        }

                        // Two fact checks are written in order. The first is a fixed entry whose
                        // fact is the mode; the second names the device's endpoint and the
                        // selected fact.
                        if (fact != null && !fact.isEmpty()) {

                            factCheckJson.put("clusterId", "0000");
                            factCheckJson.put("deviceId", "80C07D1D00000000");
                            factCheckJson.put("endpoint", "01");
                            factCheckJson.put("fact", mode);
                            factChecksJson.add(factCheckJson);
                            // A new object is needed here because the array holds a reference:
                            // reusing the old one would overwrite the mode check already added.
                            factCheckJson = new JSONObject();
                            factCheckJson.put("clusterId", clusterFactId);
                            factCheckJson.put("deviceId", device.getId());
                            factCheckJson.put("endpoint", device.getControlEndpoint().endpoint);
                            factCheckJson.put("fact", fact);

                            factChecksJson.add(factCheckJson);
                            JSONObject actionJson = null;

                            // Actions follow the same default, siren, alternate order as
                            // buildRuleJson.
                            if (withDefaultAction) {
                                actionJson = createDefaultAction();
                                if (actionJson != null) {
                                    actionsJson.add(actionJson);
                                }
                            }
                            if (withSirenAction) {
                                actionJson = createSirenAction();

                                if (actionJson != null) {
                                    actionsJson.add(actionJson);
                                }
                            }
                            if (withAlternateAction) {
                                actionJson = createAlternateAction();

                                if (actionJson != null) {
                                    actionsJson.add(actionJson);
                                }
                            }
                            smartrule.put("factchecks", factChecksJson);
                            smartrule.put("actions", actionsJson);

                        } else {
                            Log.wtf("RuleHelper", "createSmartRule - fact still null or empty - smart rule creation failed - returned");
                            // Null signals that no usable fact was found, which is distinct from
                            // the empty object returned for invalid input, so callers must check
                            // for both.
                            smartrule = null;
                        }
                    }
                } catch (Exception e) {
                    // A facts entry that is not a HashMap fails the cast and lands here. The
                    // method then returns the rule with only the fields put so far.
                    Log.e("RuleHelper", "createSmartRule - exception occured at fact creation: " + e.getMessage());
                }

            } else {
                Log.w("RuleHelper", "createSmartRule - deviceProperty is null");
            }
        } else {
            Log.wtf("RuleHelper", "createSmartRule - device == null || mode == null || device.getId() == null || device.getCurrentEndpoint() == null || device.getCurrentEndpoint().endpointname == null");
        }

        return smartrule;
    }

    /**
     * The siren's device id is looked up under "Siren" in the device store's properties on every
     * call, so this needs the API client and that entry to exist. The other fields are constants.
     */
    public JSONObject createSirenAction() {
        JSONObject sirenActionJson = new JSONObject();
        sirenActionJson.put("action", Constants.warnLevel);
        sirenActionJson.put("clusterId", "0502");
        sirenActionJson.put("deviceId", Account.getApiClient().getDeviceStore().deviceProperties.get("Siren").getDeviceId());
        sirenActionJson.put("endpoint", "01");
        return sirenActionJson;
    }

    /**
     * Needs no lookup: the action uses Constants.snapshotType with fixed cluster, device and
     * endpoint values, in a new object on each call.
     */
    public JSONObject createAlternateAction() {
        JSONObject alternateActionJson = new JSONObject();
        alternateActionJson.put("action", Constants.snapshotType);
        alternateActionJson.put("clusterId", "C38A");
        alternateActionJson.put("deviceId", "80C07D1D00000004");
        alternateActionJson.put("endpoint", "01");

        return alternateActionJson;
    }
}
