/*
 * Stand-in for the AdColony SDK (com.jirbo.adcolony.AdColony): only what the app calls. Each
 * configured zone fetches one ad on the main thread shortly after configure, and again after its ad
 * was played; a fetch that lands while the SDK is paused waits for resume. The static control
 * viewerSkips plays the viewer: an ad counts as shown only when watched to the end.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdColony {
    private static final String TAG = "AdColonySdk";
    /** The viewer's choice for every AdColony ad: false watches it to the end, true skips it. */
    public static boolean viewerSkips = false;

    private static final Map<String, String> statuses = new HashMap<String, String>();
    private static final List<AdColonyAdAvailabilityListener> listeners = new ArrayList<AdColonyAdAvailabilityListener>();
    private static final List<String> waitingZones = new ArrayList<String>();
    private static boolean paused;
    private static Activity activity;
    private static String clientOptions;
    private static String appId;

    public static synchronized void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        AdColony.activity = activity;
        AdColony.clientOptions = clientOptions;
        AdColony.appId = appId;
        Log.d(TAG, "configure " + appId + " " + clientOptions);
        for (String zone : zoneIds) {
            if (!"active".equals(statuses.get(zone))) {
                fetch(zone);
            }
        }
    }

    public static synchronized void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        listeners.add(listener);
    }

    public static synchronized void removeAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        listeners.remove(listener);
    }

    public static synchronized void pause() {
        paused = true;
    }

    public static synchronized void resume(Activity activity) {
        AdColony.activity = activity;
        paused = false;
        for (String zone : waitingZones) {
            fetch(zone);
        }
        waitingZones.clear();
    }

    /** "active" when the zone has an ad, "loading" while it fetches one, "invalid" if never configured. */
    public static synchronized String statusForZone(String zone) {
        String status = statuses.get(zone);
        return status == null ? "invalid" : status;
    }

    /** Plays the ad of its zone if the zone has one; the listener hears the attempt end either way. */
    static synchronized void play(final AdColonyAd ad) {
        final boolean ready = "active".equals(statuses.get(ad.zoneId));
        if (ready) {
            statuses.put(ad.zoneId, "loading");
            notifyAvailability(false, ad.zoneId);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (ready) {
                    if (ad.listener != null) ad.listener.onAdColonyAdStarted(ad);
                    ad.shown = !viewerSkips;
                }
                Log.d(TAG, "zone " + ad.zoneId + " played=" + ready + " shown=" + ad.shown);
                if (ad.listener != null) ad.listener.onAdColonyAdAttemptFinished(ad);
                if (ready) fetch(ad.zoneId);
            }
        });
    }

    /**
     * Only marks the zone active on a later main-thread turn; the real SDK downloads the ad over
     * the network.
     */
    private static void fetch(final String zone) {
        statuses.put(zone, "loading");
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (AdColony.class) {
                    if (paused) {
                        if (!waitingZones.contains(zone)) waitingZones.add(zone);
                    } else if (!"active".equals(statuses.get(zone))) {
                        statuses.put(zone, "active");
                        notifyAvailability(true, zone);
                    }
                }
            }
        });
    }

    private static void notifyAvailability(boolean available, String zone) {
        for (AdColonyAdAvailabilityListener listener : new ArrayList<AdColonyAdAvailabilityListener>(listeners)) {
            listener.onAdColonyAdAvailabilityChange(available, zone);
        }
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
