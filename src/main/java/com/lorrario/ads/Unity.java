/*
 * Adapts Unity Ads to the ad network contract, mapping logical zone names to Unity zones with a
 * default fallback. Readiness requires that an ad fetch has completed. That fact lives in a static
 * flag guarded by the static `g_lock`, so all instances share it. Video completion events only
 * record a `State`. The result goes to the pending listener on the next `onResume`, when the app
 * returns to the foreground, and the state then resets to `NONE`.
 */
package com.lorrario.ads;

import android.util.Log;

import com.lorrario.core.ActivityListener;
import com.lorrario.hero.MainActivity;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

import java.util.HashMap;

public class Unity extends ActivityListener implements AdsNetwork, IUnityAdsListener {
    private static final String TAG = "UnityAds";

    /**
     * Static, so one fetch completion enables every instance; it is read and written only under
     * `g_lock`.
     */
    private static boolean g_fetchCompleted = false;
    private static Object g_lock = new Object();
    private State _state = State.NONE;

    private final HashMap<String, String> _zones;
    private final String _defaultZone;
    private AdListener _currentListener;

    public Unity(final String gameId, final String defaultZone, final HashMap<String, String> zones) {
        _defaultZone = defaultZone;
        _zones = zones;
        MainActivity.addActivityListener(this);
        UnityAds.init(MainActivity.getInstance(), gameId, this);
        UnityAds.setListener(this);
        UnityAds.setDebugMode(false);
        UnityAds.setTestMode(false);
    }

    private String getUnityZone(String zone) {
        return _zones.containsKey(zone) ? _zones.get(zone) : _defaultZone;
    }

    @Override
    public synchronized void onResume() {
        // An ad closed before its video completed leaves NONE, and counts as skipped.
        if (_currentListener != null) {
            // Only `WATCHED` counts as shown; `SKIPPED` and `NONE` both report skipped.
            if (_state != State.WATCHED) {
                _currentListener.onAdSkipped();
            } else {
                _currentListener.onAdShown();
            }
        }
        // Reset even when no listener is pending, so a stale state cannot carry into the next ad.
        _currentListener = null;
        _state = State.NONE;
        UnityAds.changeActivity(MainActivity.getInstance());
    }

    @Override
    public String getNetworkId() {
        return "unity";
    }

    @Override
    public boolean canShowAds(String zone) {
        synchronized (g_lock) {
            // Setting the zone only after a fetch makes the SDK's `canShow` checks below apply to
            // the mapped zone.
            if (g_fetchCompleted) {
                Log.v("UNITY", "Unity can show: " + getUnityZone(zone));
                UnityAds.setZone(getUnityZone(zone));
            }
            // All three must hold: fetch done, and both SDK checks true for the selected zone.
            return g_fetchCompleted && UnityAds.canShow() && UnityAds.canShowAds();
        }
    }

    @Override
    public synchronized boolean showAd(AdListener listener, String zone) {
        if (canShowAds(zone)) {
            // A previous ad with no result yet is reported as skipped before its listener is
            // replaced.
            if (_currentListener != null) _currentListener.onAdSkipped();
            _currentListener = listener;
            Log.v("UNITY", "Show ad: " + getUnityZone(zone));
            // The zone is set again right before showing, so the ad plays in the zone just
            // checked.
            UnityAds.setZone(getUnityZone(zone));
            UnityAds.show();
            return true;
        }
        return false;
    }

    @Override
    public void terminate() {
        UnityAds.setListener(null);
    }

    @Override
    public void onHide() {
        Log.d(TAG, "onHide");
    }

    @Override
    public void onShow() {
        Log.d(TAG, "onShow");
    }

    @Override
    public void onVideoStarted() {
        Log.d(TAG, "onVideoStarted");
    }

    @Override
    public void onVideoCompleted(String rewardItemKey, boolean skipped) {
        // Once `WATCHED`, the state stays `WATCHED`. Example: a completed video followed by a
        // skipped one still reports shown.
        if (_state == State.WATCHED || !skipped) {
            _state = State.WATCHED;
        } else {
            _state = State.SKIPPED;
        }
    }

    @Override
    public void onFetchCompleted() {
        synchronized (g_lock) {
            g_fetchCompleted = true;
        }
    }

    @Override
    public void onFetchFailed() {
        Log.w(TAG, "Can't fetch any ad");
    }

    /**
     * Outcome of the current ad between show and resume: `NONE` until a video completes.
     */
    enum State {
        NONE,
        SKIPPED,
        WATCHED,
    }
}
