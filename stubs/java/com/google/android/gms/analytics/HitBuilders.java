/*
 * Stand-in for Google Analytics' hit builders (com.google.android.gms.analytics.HitBuilders): only
 * the timing hit this app sends, built as the parameter map a Tracker sends.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class TimingBuilder {
        private final Map<String, String> map = new HashMap<String, String>();

        public TimingBuilder() {
            map.put("&t", "timing");
        }

        public TimingBuilder setCategory(String category) {
            map.put("&utc", category);
            return this;
        }

        public TimingBuilder setValue(long value) {
            map.put("&utt", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(map);
        }
    }
}
