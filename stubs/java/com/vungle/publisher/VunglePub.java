/*
 * Stand-in for the Vungle SDK (com.vungle.publisher.VunglePub): only what the app calls. It fetches
 * one ad on the main thread shortly after init and again after each ad played (a fetch that lands
 * while the SDK is paused waits for resume), tells its event listeners when an ad becomes playable,
 * and opens the ad screen (FullScreenAdActivity), which covers the game and plays the ad for the
 * placement that the AdConfig names, reporting start, the video view and end. The static control
 * viewerSkips plays the viewer.
 */
package com.vungle.publisher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VunglePub {
    private static final String TAG = "VungleSdk";
    static final String PLACEMENT = "placement";
    /** The viewer's choice for every Vungle ad: false watches it to the end, true skips it. */
    public static boolean viewerSkips = false;
    /**
     * Every ad here lasts this long; real ad lengths vary by ad.
     */
    private static final int VIDEO_MILLIS = 15000;
    private static final VunglePub instance = new VunglePub();

    private final List<EventListener> listeners = new ArrayList<EventListener>();
    private Context context;
    private String appId;
    private boolean playable;
    private boolean paused;
    private boolean fetchWaiting;

    public static VunglePub getInstance() {
        return instance;
    }

    public synchronized void init(Context context, String appId) {
        this.context = context;
        this.appId = appId;
        Log.d(TAG, "init " + appId);
        if (!playable) fetch();
    }

    public synchronized void setEventListeners(EventListener... eventListeners) {
        listeners.clear();
        listeners.addAll(Arrays.asList(eventListeners));
    }

    public synchronized void clearEventListeners() {
        listeners.clear();
    }

    public synchronized void onPause() {
        paused = true;
    }

    public synchronized void onResume() {
        paused = false;
        if (fetchWaiting) {
            fetchWaiting = false;
            fetch();
        }
    }

    public synchronized boolean isAdPlayable() {
        return playable;
    }

    public synchronized void playAd(AdConfig config) {
        if (!playable) {
            post(new Runnable() {
                @Override
                public void run() {
                    for (EventListener listener : listeners()) listener.onAdUnavailable("No ad fetched");
                }
            });
            return;
        }
        playable = false;
        for (EventListener listener : listeners()) listener.onAdPlayableChanged(false);
        context.startActivity(new Intent(context, FullScreenAdActivity.class).putExtra(PLACEMENT, config.placement));
    }

    /** Plays the ad on the ad screen that playAd opened, reporting start, the video view and end. */
    void play(String placement) {
        boolean completed = !viewerSkips;
        int watched = completed ? VIDEO_MILLIS : VIDEO_MILLIS / 3;
        Log.d(TAG, "played ad placement=" + placement + " completed=" + completed);
        for (EventListener listener : listeners()) {
            listener.onAdStart();
            listener.onVideoView(completed, watched, VIDEO_MILLIS);
            listener.onAdEnd(false);
        }
        fetch();
    }

    private synchronized List<EventListener> listeners() {
        return new ArrayList<EventListener>(listeners);
    }

    /**
     * Only marks an ad playable on a later main-thread turn; the real SDK downloads it over the
     * network.
     */
    private void fetch() {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (VunglePub.this) {
                    if (paused) {
                        fetchWaiting = true;
                        return;
                    }
                    if (playable) return;
                    playable = true;
                }
                for (EventListener listener : listeners()) listener.onAdPlayableChanged(true);
            }
        });
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
