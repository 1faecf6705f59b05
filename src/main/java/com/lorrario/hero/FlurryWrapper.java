/*
 * Logs custom events to Flurry, either with one key/value pair or with a flat array of alternating
 * keys and values. Each method wraps the FlurryAgent.logEvent call in a Runnable held by a Thread,
 * and logs any Throwable instead of passing it on.
 */
package com.lorrario.hero;

import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryWrapper {
    public void flurry_uploadCustomEvent(final String event, final String key, final String value) {
        Log.d("Flurry", "Start uploading event...: " + event);
        try {
            Thread flurryThread = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final Map<String, String> map = new HashMap<String, String>();
                                map.put(key, value);
                                FlurryAgent.logEvent(event, map);
                                Log.d("Flurry", "Event uploading finished." );
                            } catch (Throwable e) {
                                Log.e("mhgFlurry", "Exception on sending flurry event", e);
                            }
                        }
                    }
            );
            // Thread.run executes the Runnable on the calling thread; no new thread starts, so the
            // event is logged synchronously before this method returns.
            flurryThread.run();
        } catch (Throwable e) {
            Log.e("mhgFlurry", "Exception on sending flurry event", e);
        }
    }

    public void flurry_uploadCustomEvent(final String event, final String[] eventParams) {
        final Map<String, String> map = new HashMap<String, String>();
        // Elements are read as key, value pairs; the bound length - 1 drops a trailing unpaired
        // element, so {"a","1","b"} yields only a=1, and a repeated key keeps its later value.
        for (int i = 0; i < eventParams.length - 1; i += 2) {
            map.put(eventParams[i], eventParams[i + 1]);
        }
        try {
            Thread flurryThread = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                FlurryAgent.logEvent(event, map);
                            } catch (Throwable e) {
                                Log.e("mhgFlurry", "Exception on sending flurry event", e);
                            }
                        }
                    }
            );
            // As in the other overload, run instead of start keeps the call on the caller's
            // thread.
            flurryThread.run();
        } catch (Throwable e) {
            Log.e("mhgFlurry", "Exception on sending flurry event", e);
        }
    }
}
