/*
 * Stand-in for the Unity Ads SDK (com.unity3d.ads.android.UnityAds): only what the app calls. It
 * fetches one ad on the main thread shortly after init and again after each ad played; show opens
 * the ad screen (UnityAdsFullscreenActivity), which covers the game, plays the ad in the zone last
 * set and reports to the listener as the SDK does (show, video started, video completed, hide).
 * The static controls viewerSkips and viewerCloses play the viewer.
 */
package com.unity3d.ads.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UnityAds {
    private static final String TAG = "UnityAdsSdk";
    static final String ZONE = "zone";
    /** The viewer's choice for every Unity ad: false watches it to the end, true skips it. */
    public static boolean viewerSkips = false;
    /** True closes the ad screen before the video ends, so the video never completes. */
    public static boolean viewerCloses = false;

    private static Activity activity;
    private static String gameId;
    private static IUnityAdsListener listener;
    private static String zone;
    private static boolean debugMode;
    private static boolean testMode;
    private static boolean adReady;
    private static boolean showing;

    public static synchronized void init(Activity activity, String gameId, IUnityAdsListener listener) {
        UnityAds.activity = activity;
        UnityAds.gameId = gameId;
        UnityAds.listener = listener;
        Log.d(TAG, "init " + gameId);
        if (!adReady) fetch();
    }

    public static synchronized void setListener(IUnityAdsListener listener) {
        UnityAds.listener = listener;
    }

    /**
     * Stored only; the real SDK logs more in debug mode.
     */
    public static void setDebugMode(boolean debugMode) {
        UnityAds.debugMode = debugMode;
    }

    /**
     * Stored only; the real SDK serves test ads in test mode.
     */
    public static void setTestMode(boolean testMode) {
        UnityAds.testMode = testMode;
    }

    public static synchronized void changeActivity(Activity activity) {
        UnityAds.activity = activity;
    }

    /**
     * Always true here; the real SDK returns false for a zone it does not know.
     */
    public static synchronized boolean setZone(String zoneId) {
        zone = zoneId;
        return true;
    }

    /** Whether the SDK can open its ad screen now. */
    public static synchronized boolean canShow() {
        return activity != null && !showing;
    }

    /** Whether an ad has been fetched. */
    public static synchronized boolean canShowAds() {
        return adReady;
    }

    public static synchronized boolean show() {
        if (!canShow() || !canShowAds()) return false;
        adReady = false;
        showing = true;
        activity.startActivity(new Intent(activity, UnityAdsFullscreenActivity.class).putExtra(ZONE, zone));
        return true;
    }

    /** Plays the ad on the ad screen that show opened and reports it to the listener as the SDK does. */
    static void play(String shownZone) {
        boolean skipped = viewerSkips;
        Log.d(TAG, "played zone " + shownZone + " skipped=" + skipped + " closed=" + viewerCloses);
        IUnityAdsListener l = listener;
        if (l != null) {
            l.onShow();
            l.onVideoStarted();
            if (!viewerCloses) l.onVideoCompleted(null, skipped);
        }
        synchronized (UnityAds.class) {
            showing = false;
        }
        if (listener != null) listener.onHide();
        fetch();
    }

    private static void fetch() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (UnityAds.class) {
                    if (adReady) return;
                    adReady = true;
                }
                if (listener != null) listener.onFetchCompleted();
            }
        });
    }
}
