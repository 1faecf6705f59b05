/*
 * Forwards ad display callbacks to the interstitial activity, recording each displayed ad as its
 * current ad and passing display and hide events to its handlers.
 */
package com.applovin.adview;

import com.applovin.impl.sdk.AppLovinAdInternal;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;

class InterstitialDisplayListener implements AppLovinAdDisplayListener {

    final AppLovinInterstitialActivity activity;

    InterstitialDisplayListener(AppLovinInterstitialActivity activity) {
        this.activity = activity;
    }

    @Override
    public void adDisplayed(AppLovinAd ad) {
        activity.currentAd = (AppLovinAdInternal) ad;
        // The current ad is updated every time, but handleAdDisplayed is skipped while
        // displayNotified is set.
        if (!activity.displayNotified) activity.handleAdDisplayed(ad);
    }

    @Override
    public void adHidden(AppLovinAd ad) {
        activity.handleAdHidden(ad);
    }
}
