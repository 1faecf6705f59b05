/*
 * Adapts AppLovin interstitial ads to the ad network contract, ignoring the zone argument. Only
 * one caller is tracked at a time, in `_currentListener`. Starting a new ad first reports any
 * still-pending listener as skipped. When video playback ends, the listener hears shown or skipped
 * depending on whether the video was fully watched, and is then cleared.
 */
package com.lorrario.ads;

import android.app.Activity;
import android.util.Log;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

public class ApplovinNetwork implements AdsNetwork {
    private static final String TAG = "APPLOVIN";
    private Activity _activity;
    private AdListener _currentListener;
    AppLovinSdk _sdkInstance;

    public ApplovinNetwork(Activity activity) {
        _activity = activity;
        // The SDK is initialized before its instance is fetched for creating interstitial dialogs.
        AppLovinSdk.initializeSdk(activity);
        _sdkInstance = AppLovinSdk.getInstance(activity);
    }

    @Override
    public void terminate() {
    }

    @Override
    public String getNetworkId() {
        return "applovin";
    }

    @Override
    public boolean canShowAds(String zone) {
        // Readiness comes only from the SDK's check for this activity; the zone plays no part.
        return AppLovinInterstitialAd.isAdReadyToDisplay(_activity);
    }

    @Override
    public boolean showAd(AdListener listener, String zone) {
        if (canShowAds(zone)) {
            // A previous ad whose playback end never arrived is closed out as skipped, so that
            // caller still gets a result.
            if (_currentListener != null) {
                _currentListener.onAdSkipped();
            }
            _currentListener = listener;
            final AppLovinInterstitialAdDialog inter = AppLovinInterstitialAd.create(_sdkInstance, _activity);
            inter.setAdVideoPlaybackListener(new AppLovinAdVideoPlaybackListener() {
                @Override
                public void videoPlaybackBegan(AppLovinAd appLovinAd) {
                    Log.v(TAG, "Start video playback");
                }
                @Override
                public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {
                    Log.v(TAG, "Video playback finished " + fullyWatched);
                    // Any partial view counts as skipped, whatever `percentViewed` is.
                    if (fullyWatched) {
                        _currentListener.onAdShown();
                    } else {
                        _currentListener.onAdSkipped();
                    }
                    // Clearing the listener keeps a later playback event or a new `showAd` from
                    // reporting this ad again.
                    _currentListener = null;
                }
            });
            inter.show();
            return true;
        }
        return false;
    }
}
