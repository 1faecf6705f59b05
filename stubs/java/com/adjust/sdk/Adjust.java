/*
 * Stand-in for the Adjust SDK (com.adjust.sdk.Adjust): its server is not reachable, so it keeps
 * what it is given in memory and logs it.
 */
package com.adjust.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Adjust {
    /** Calls in order: "resume", "pause", "revenue amountInCents eventToken params". */
    public static final List<String> calls = new ArrayList<String>();

    public static synchronized void onResume(Activity activity) {
        calls.add("resume");
        Log.d("Adjust", "onResume " + activity);
    }

    public static synchronized void onPause() {
        calls.add("pause");
        Log.d("Adjust", "onPause");
    }

    public static synchronized void trackRevenue(double amountInCents, String eventToken,
            Map<String, String> parameters) {
        String entry = "revenue " + amountInCents + " " + eventToken + " " + parameters;
        calls.add(entry);
        Log.d("Adjust", entry);
    }
}
