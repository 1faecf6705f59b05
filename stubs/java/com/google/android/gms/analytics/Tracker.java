/*
 * Stand-in for Google Analytics' tracker (com.google.android.gms.analytics.Tracker): its server is
 * not reachable, so every hit sent is kept in memory, with the tracking id, and logged.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    /** Every hit sent by any tracker, with its "&tid" tracking id added. */
    public static final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", trackingId);
        synchronized (hits) {
            hits.add(hit);
        }
        Log.d("GoogleAnalytics", "send " + hit);
    }
}
