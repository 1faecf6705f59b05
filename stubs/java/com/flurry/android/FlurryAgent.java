/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): its server is not
 * reachable, so it keeps what it is given in memory and logs it.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlurryAgent {
    /** Logged events as "name " + params, in order. */
    public static final List<String> events = new ArrayList<String>();
    /** Session calls in order: "start key" and "end". */
    public static final List<String> sessions = new ArrayList<String>();
    public static boolean reportLocation = true;
    public static boolean logEvents = false;

    public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
        String entry = eventId + " " + new HashMap<String, String>(parameters);
        events.add(entry);
        Log.d("FlurryAgent", "logEvent " + entry);
    }

    public static void setReportLocation(boolean report) {
        reportLocation = report;
        Log.d("FlurryAgent", "setReportLocation " + report);
    }

    public static void setLogEvents(boolean log) {
        logEvents = log;
        Log.d("FlurryAgent", "setLogEvents " + log);
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sessions.add("start " + apiKey);
        Log.d("FlurryAgent", "onStartSession " + apiKey);
    }

    public static synchronized void onEndSession(Context context) {
        sessions.add("end");
        Log.d("FlurryAgent", "onEndSession");
    }
}
