/*
 * Stand-in for the Vungle SDK's full-screen ad screen: once on screen it plays the ad that
 * VunglePub.playAd opened it for, in its placement, then closes, so the game underneath pauses and
 * resumes as on a device.
 */
package com.vungle.publisher;

import android.app.Activity;

public class FullScreenAdActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) return;
        VunglePub.getInstance().play(getIntent().getStringExtra(VunglePub.PLACEMENT));
        finish();
    }
}
