// Stand-in for Google Analytics' obfuscated HitBuilders (not served by any registry): builds plain maps, sends nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class d {
    /** ScreenViewBuilder. */
    public static class a {
        /** build() */
        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    /** EventBuilder. */
    public static class b {
        private final Map<String, String> hit = new HashMap<>();

        public b() {
            hit.put("&t", "event");
        }

        /** setCategory */
        public b a(String category) {
            hit.put("&ec", category);
            return this;
        }

        /** setAction */
        public b b(String action) {
            hit.put("&ea", action);
            return this;
        }

        /** setLabel */
        public b c(String label) {
            hit.put("&el", label);
            return this;
        }

        /** build() */
        public Map<String, String> a() {
            return new HashMap<>(hit);
        }
    }
}
