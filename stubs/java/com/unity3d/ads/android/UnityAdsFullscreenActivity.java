/*
 * Stand-in for the Unity Ads SDK's full-screen ad screen: once on screen it plays the ad that
 * UnityAds.show opened it for, then closes, so the game underneath pauses and resumes as on a
 * device.
 */
package com.unity3d.ads.android;

import android.app.Activity;

public class UnityAdsFullscreenActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) return;
        UnityAds.play(getIntent().getStringExtra(UnityAds.ZONE));
        finish();
    }
}
