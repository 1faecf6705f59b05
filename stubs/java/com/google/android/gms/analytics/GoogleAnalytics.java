/*
 * Stand-in for Google Analytics of Play services (com.google.android.gms.analytics.GoogleAnalytics):
 * one instance per process that makes trackers; its server is not reachable.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
