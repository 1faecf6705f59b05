/*
 * Stand-in for the AppLovin SDK's interstitial (com.applovin.adview.AppLovinInterstitialAdDialog):
 * show takes the SDK's fetched ad and opens the ad screen, AppLovinInterstitialActivity, for it.
 */
package com.applovin.adview;

import android.app.Activity;
import android.content.Intent;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAdDialog {
    /** The interstitial whose ad screen has been asked for and not yet opened. */
    static AppLovinInterstitialAdDialog opening;

    private final AppLovinSdk sdk;
    private final Activity activity;
    AppLovinAdVideoPlaybackListener playbackListener;
    AppLovinAd ad;

    AppLovinInterstitialAdDialog(AppLovinSdk sdk, Activity activity) {
        this.sdk = sdk;
        this.activity = activity;
    }

    public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) {
        playbackListener = listener;
    }

    public void show() {
        ad = sdk.takeAd();
        if (ad == null) return;
        opening = this;
        activity.startActivity(new Intent(activity, AppLovinInterstitialActivity.class));
    }
}
