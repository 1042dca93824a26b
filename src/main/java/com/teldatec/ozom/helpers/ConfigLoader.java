/*
 * Loads two JSON arrays from app assets once, during construction, and holds them for the getters.
 * The constructor calls loadClusterIds and loadAppIds, each of which reads one asset through
 * readAsset and parses it with json-simple. App.appContext must already be set when an instance is
 * created. If reading or parsing throws, the exception is printed and that array stays empty.
 */
package com.teldatec.ozom.helpers;

import com.teldatec.ozom.app.App;

import java.io.IOException;
import java.io.InputStream;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

public class ConfigLoader {

    private JSONArray clusterIds;
    private JSONArray appIds;

    public ConfigLoader() {
        clusterIds = loadClusterIds();
        appIds = loadAppIds();
    }

    /**
     * Reads the asset with a single read into a buffer sized by available() and decodes it as
     * UTF-8. Returns null on IOException.
     */
    public String readAsset(String name) {
        String json = null;
        try {
            InputStream is = App.appContext.getAssets().open(name);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    public JSONArray getClusterIds() {
        return clusterIds;
    }

    public JSONArray getAppIds() {
        return appIds;
    }

    public JSONArray loadClusterIds() {
        // Starts as an empty array, so a failed parse returns an empty array rather than null.
        JSONArray result = new JSONArray();
        JSONParser parser = new JSONParser();

        try {
            result = (JSONArray) parser.parse(readAsset("clusterids"));
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return result;
    }

    public JSONArray loadAppIds() {
        JSONArray result = new JSONArray();
        JSONParser parser = new JSONParser();

        try {
            result = (JSONArray) parser.parse(readAsset("appids"));
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return result;
    }
}
