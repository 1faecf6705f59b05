/*
 * Stand-in for the AppsFlyer SDK (com.appsflyer.AppsFlyerLib): its server is not reachable, so it
 * keeps what it is given in memory and logs it.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppsFlyerLib {
    public static String key;
    /** Tracking calls in order: "install" and "event name value". */
    public static final List<String> tracked = new ArrayList<String>();

    public static void setAppsFlyerKey(String appsFlyerKey) {
        key = appsFlyerKey;
        Log.d("AppsFlyerLib", "setAppsFlyerKey " + appsFlyerKey);
    }

    public static synchronized void sendTracking(Context context) {
        tracked.add("install");
        Log.d("AppsFlyerLib", "sendTracking key=" + key);
    }

    public static synchronized void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
        String entry = "event " + eventName + " " + eventValue;
        tracked.add(entry);
        Log.d("AppsFlyerLib", entry);
    }
}
