/*
 * Stand-in for the AppLovin SDK (com.applovin.sdk.AppLovinSdk): only what the app calls. It fetches
 * one interstitial ad on the main thread shortly after it is initialised and again after each ad it
 * hands out to be shown. The static control viewerSkips plays the viewer of its ads.
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.impl.sdk.AppLovinAdInternal;

public class AppLovinSdk {
    /** The viewer's choice for every AppLovin ad: false watches it to the end, true skips it. */
    public static boolean viewerSkips = false;
    private static AppLovinSdk instance;

    private AppLovinAd readyAd;

    public static synchronized void initializeSdk(Context context) {
        getInstance(context).fetch();
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    /** The fetched ad, or null while none is ready (the stand-in's ad view reads it). */
    public synchronized AppLovinAd readyAd() {
        return readyAd;
    }

    /** Hands out the fetched ad to be shown and fetches the next one. */
    public synchronized AppLovinAd takeAd() {
        AppLovinAd ad = readyAd;
        readyAd = null;
        fetch();
        return ad;
    }

    private void fetch() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (AppLovinSdk.this) {
                    if (readyAd == null) readyAd = new AppLovinAdInternal();
                }
            }
        });
    }
}
