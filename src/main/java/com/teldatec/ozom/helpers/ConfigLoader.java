package com.teldatec.ozom.helpers;

import com.teldatec.ozom.app.App;

import java.io.IOException;
import java.io.InputStream;

import org.json.a.a_2;
import org.json.a.a.b;

public class ConfigLoader {

    private a_2 clusterIds;
    private a_2 appIds;

    /**
     * Both assets are read once here, and the getters return these results.
     */
    public ConfigLoader() {
        clusterIds = loadClusterIds();
        appIds = loadAppIds();
    }

    /**
     * Returns the whole asset decoded as UTF-8, or null when opening or reading fails.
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

    public a_2 getClusterIds() {
        return clusterIds;
    }

    public a_2 getAppIds() {
        return appIds;
    }

    public a_2 loadClusterIds() {
        a_2 result = new a_2();
        b parser = new b();

        try {
            // If reading, parsing or the cast throws, the empty instance created above is
            // returned.
            result = (a_2) parser.a(readAsset("clusterids"));
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return result;
    }

    public a_2 loadAppIds() {
        a_2 result = new a_2();
        b parser = new b();

        try {
            // Same fallback as loadClusterIds.
            result = (a_2) parser.a(readAsset("appids"));
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return result;
    }
}
