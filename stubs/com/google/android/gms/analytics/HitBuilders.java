// Stand-in for Google Analytics' HitBuilders under its real name (not served by any registry): builds plain maps, sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder extends d.a {
        public Map<String, String> build() {
            return a();
        }
    }
}
