/*
 * Runnable that calls back into the interstitial activity's runTask with the task id and session
 * id fixed at construction.
 */
package com.applovin.adview;

import java.util.UUID;

class InterstitialTask implements Runnable {

    final AppLovinInterstitialActivity activity;
    final int taskId;
    final UUID sessionId;

    InterstitialTask(AppLovinInterstitialActivity activity, int taskId, UUID sessionId) {
        this.activity = activity;
        this.taskId = taskId;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        // Each run repeats the same call with identical arguments.
        activity.runTask(taskId, sessionId);
    }
}
