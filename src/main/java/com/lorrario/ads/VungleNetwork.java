/*
 * Adapts the Vungle publisher SDK to the ad network contract. Readiness is a static flag set by
 * the SDK's playable and unavailable events, shared by all instances. `showAd` plays an ad with
 * the logical zone as the placement and keeps one pending listener. `onVideoView` records a
 * `State`, and `onResume` delivers that result and resets it. Pause and resume are also passed on
 * to the SDK.
 */
package com.lorrario.ads;

import android.content.Context;
import android.util.Log;

import com.lorrario.core.ActivityListener;
import com.lorrario.hero.MainActivity;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

public class VungleNetwork extends ActivityListener implements AdsNetwork, EventListener {
    private static final String TAG = "vungle";
    private final VunglePub vunglePub = VunglePub.getInstance();
    private State _state = State.NONE;

    private AdListener _currentListener;
    /**
     * Static, so playability reported through any instance's events is seen by all instances.
     */
    private static boolean canPlayAds = false;

    public VungleNetwork(Context context, final String appId) {
        Log.v(TAG, "init vungle");
        MainActivity.addActivityListener(this);
        vunglePub.init(context, appId);
        // This object receives the SDK's playback and availability events.
        vunglePub.setEventListeners(this);
    }

    @Override
    public void onPause() {
        vunglePub.onPause();
    }

    @Override
    public void onResume() {
        vunglePub.onResume();
        // With no recorded video view (`NONE`), the pending listener gets no callback and is
        // dropped by the reset below.
        if (_currentListener != null && _state != State.NONE) {
            if (_state == State.SKIPPED) {
                _currentListener.onAdSkipped();
            } else {
                _currentListener.onAdShown();
            }
        }
        _currentListener = null;
        _state = State.NONE;
    }

    @Override
    public String getNetworkId() {
        return "vungle";
    }

    @Override
    public boolean canShowAds(String zone) {
        // The zone is ignored; readiness is only the last playable state the SDK reported.
        return canPlayAds;
    }

    @Override
    public boolean showAd(AdListener listener, String zone) {
        // The SDK's own playable check must also pass before playback starts.
        if (canShowAds(zone) && vunglePub.isAdPlayable()) {
            if (_currentListener != null) {
                // An earlier ad without a delivered result is reported as skipped before its
                // listener is replaced.
                _currentListener.onAdSkipped();
            }
            _currentListener = listener;
            Log.v(TAG, "Show ads");
            final AdConfig config = new AdConfig();
            // The logical zone name is passed straight through as the Vungle placement, with no
            // mapping.
            config.setPlacement(zone);
            vunglePub.playAd(config);
            return true;
        }
        return false;
    }

    @Override
    public void terminate() {
        vunglePub.clearEventListeners();
    }


    @Override
    public void onAdEnd(boolean wasCallToActionClicked) {
    }

    @Override
    public void onAdStart() {
        Log.d(TAG, "On video started");
    }

    @Override
    public void onAdUnavailable(String message) {
        Log.v(TAG, "Ad unavailable");
        // Marks ads unplayable until the SDK next reports a playable change.
        canPlayAds = false;
    }

    @Override
    public void onAdPlayableChanged(boolean ready) {
        Log.v(TAG, "onAdPlayableChanged " + ready);
        canPlayAds = ready;
    }

    @Override
    public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
        Log.v(TAG, "onVideoView " + isCompletedView);
        // Once WATCHED, the state stays WATCHED until resume; otherwise a completed view is
        // WATCHED and an unfinished one SKIPPED.
        if (_state == State.WATCHED || isCompletedView) {
            _state = State.WATCHED;
        } else {
            _state = State.SKIPPED;
        }
    }

    /**
     * Outcome of the current ad between play and resume: `NONE` until a video view is reported.
     */
    enum State {
        NONE,
        SKIPPED,
        WATCHED,
    }
}
