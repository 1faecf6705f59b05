/*
 * Stand-in for the Chartboost SDK (com.chartboost.sdk.Chartboost): only what the app calls. The app
 * shows no Chartboost ads, so this keeps what it is given (app id, signature, delegate, the activity
 * it runs in) and whether its session is started and the activity on screen, and logs each step.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

public class Chartboost {
    private static final String TAG = "Chartboost";
    private static Chartboost shared;

    public Activity activity;
    public String appId;
    public String appSignature;
    public ChartboostDelegate delegate;
    /** Set by startSession, cleared when the activity it was created for is destroyed. */
    public boolean sessionStarted;
    /** The activity between onStart and onStop, else null. */
    public Activity startedActivity;

    public static synchronized Chartboost sharedChartboost() {
        if (shared == null) {
            shared = new Chartboost();
        }
        return shared;
    }

    public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
        this.activity = activity;
        this.appId = appId;
        this.appSignature = appSignature;
        this.delegate = delegate;
        Log.d(TAG, "onCreate appId=" + appId);
    }

    public void startSession() {
        if (appId == null) {
            throw new IllegalStateException("startSession before onCreate");
        }
        sessionStarted = true;
        Log.d(TAG, "startSession appId=" + appId);
    }

    public void onStart(Activity activity) {
        startedActivity = activity;
        Log.d(TAG, "onStart");
    }

    public void onStop(Activity activity) {
        if (startedActivity == activity) {
            startedActivity = null;
        }
        Log.d(TAG, "onStop");
    }

    public void onDestroy(Activity activity) {
        if (this.activity == activity) {
            this.activity = null;
            sessionStarted = false;
        }
        Log.d(TAG, "onDestroy session ended");
    }
}
