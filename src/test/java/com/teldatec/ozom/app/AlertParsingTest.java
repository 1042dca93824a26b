/*
 * Feeds JSON arrays straight into a Gateway built from nothing but an id, with no screen or server
 * involved. It checks how alert times are formatted and which alerts and events a call keeps.
 */
package com.teldatec.ozom.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Gateway;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * How the alert and event messages the pages rest on are read into a gateway.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class AlertParsingTest {

    static JSONArray json(String text) throws Exception {
        return (JSONArray) new JSONParser().parse(text);
    }

    /**
     * Builds one alert for device d1 with an empty status, with ts written as a string of
     * milliseconds.
     */
    static String alert(String id, long ts) {
        return "{\"alertId\":\"" + id + "\",\"deviceId\":\"d1\",\"status\":\"\",\"ts\":\"" + ts + "\"}";
    }

    @Test
    public void alertTimesAlertListsAndMessagesOfUnknownDevices() throws Exception {
        // The gateway has an id and nothing else, so it knows no device d1.
        Gateway gateway = new Gateway((JSONObject) new JSONParser().parse("{\"id\":\"gw9\"}"), null);
        Account.getApiClient().setCurrentGateway(gateway);
        long now = System.currentTimeMillis();
        long dayBefore = now - 86400000L;

        // The three timestamps hit the three formats: now gives HH:mm, a day earlier gives
        // Yesterday plus HH:mm, and the old fixed value gives the full date with the minutes.
        assertTrue(gateway.createAlerts(json("[" + alert("today", now) + "," + alert("yesterday", dayBefore) + "," + alert("old", 1700049600000L) + "]")));
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(now)), gateway.findAlert("today").getDisplayTime());
        assertEquals("Yesterday " + new SimpleDateFormat("HH:mm").format(new Date(dayBefore)), gateway.findAlert("yesterday").getDisplayTime());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(1700049600000L)), gateway.findAlert("old").getDisplayTime());

        // an empty list keeps the alerts shown; alerts and events of devices the gateway does not
        // have are left out
        assertFalse(gateway.createAlerts(new JSONArray()));
        // createAlerts returned false for the empty array, and the three alerts from before are
        // still there.
        assertEquals(3, gateway.getAlerts().size());
        // updateAlert with an alert not seen before returns false and adds nothing.
        assertFalse(gateway.updateAlert((JSONObject) json("[" + alert("new", now) + "]").get(0)));
        assertEquals(3, gateway.getAlerts().size());
        // The event call returns true even though its one event is not kept, so the return value
        // alone does not show whether anything was stored.
        assertTrue(gateway.createOrUpdateEventList(json("[{\"id\":\"e1\",\"deviceId\":\"d1\",\"fact\":\"on\",\"ts\":\"" + now + "\"}]")));
        assertEquals(0, gateway.getEvents().size());
    }
}
