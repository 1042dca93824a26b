// Stand-in for Google Analytics' obfuscated Tracker base (not served by any registry): records nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class g {
    /** send(hit): drops the hit. */
    public void a(Map<String, String> hit) {
    }

    /** setScreenName(name): ignored. */
    public void a(String screenName) {
    }
}
