// Stand-in for Google Analytics' Tracker (not served by any registry): records nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    /** Drops the hit. */
    public void send(Map<String, String> hit) {
    }

    /** Ignored. */
    public void setScreenName(String screenName) {
    }

    /** enableExceptionReporting: ignored. */
    public void a(boolean enabled) {
    }

    /** String setting (called with "vendor"): ignored. */
    public void b(String value) {
    }

    /** enableAdvertisingIdCollection: ignored. */
    public void b(boolean enabled) {
    }

    /** enableAutoActivityTracking: ignored. */
    public void c(boolean enabled) {
    }
}
