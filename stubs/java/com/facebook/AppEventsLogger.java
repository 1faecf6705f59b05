/*
 * Stand-in for the Facebook SDK's app events (com.facebook.AppEventsLogger): its server is not
 * reachable, so each app activation is kept in memory, by app id, and logged.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    /** The application id of every activation, in order. */
    public static final List<String> activations = new ArrayList<String>();

    public static synchronized void activateApp(Context context, String applicationId) {
        activations.add(applicationId);
        Log.d("AppEventsLogger", "activateApp " + applicationId);
    }
}
