/*
 * Stand-in for the AppLovin SDK's ad screen (com.applovin.adview.AppLovinInterstitialActivity): it
 * shows the ad of the interstitial that opened it. When it is on screen its InterstitialDisplayListener
 * hears the ad displayed; the video's end and the screen's close then run as InterstitialTasks of
 * this screen's session on the main thread. AppLovinSdk.viewerSkips decides how the video ends.
 */
package com.applovin.adview;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.applovin.impl.sdk.AppLovinAdInternal;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinSdk;

import java.util.UUID;

public class AppLovinInterstitialActivity extends Activity {
    private static final int TASK_VIDEO_END = 1;
    private static final int TASK_CLOSE = 2;

    AppLovinAdInternal currentAd;
    boolean displayNotified;
    private AppLovinInterstitialAdDialog dialog;
    private InterstitialDisplayListener displayListener;
    /** Changes when the screen goes, so tasks it posted no longer run. */
    private UUID sessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = AppLovinInterstitialAdDialog.opening;
        AppLovinInterstitialAdDialog.opening = null;
        displayListener = new InterstitialDisplayListener(this);
        sessionId = UUID.randomUUID();
        if (dialog == null) finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (dialog != null) displayListener.adDisplayed(dialog.ad);
    }

    @Override
    protected void onDestroy() {
        sessionId = UUID.randomUUID();
        super.onDestroy();
    }

    void handleAdDisplayed(AppLovinAd ad) {
        displayNotified = true;
        if (dialog.playbackListener != null) dialog.playbackListener.videoPlaybackBegan(ad);
        post(TASK_VIDEO_END);
    }

    void handleAdHidden(AppLovinAd ad) {
        finish();
    }

    void runTask(int taskId, UUID sessionId) {
        if (!sessionId.equals(this.sessionId)) return;
        if (taskId == TASK_VIDEO_END) {
            boolean watched = !AppLovinSdk.viewerSkips;
            if (dialog.playbackListener != null) {
                dialog.playbackListener.videoPlaybackEnded(currentAd, watched ? 100 : 30, watched);
            }
            post(TASK_CLOSE);
        } else if (taskId == TASK_CLOSE) {
            displayListener.adHidden(currentAd);
        }
    }

    private void post(int taskId) {
        new Handler(Looper.getMainLooper()).post(new InterstitialTask(this, taskId, sessionId));
    }
}
