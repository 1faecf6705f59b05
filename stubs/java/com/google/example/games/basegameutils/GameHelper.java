/*
 * Stand-in for the basegameutils GameHelper sample library: signs the player in to the Play
 * services stand-ins. Sign-in shows the account screen for an activity result (request 9001) that
 * the run delivers as the user would (OK signs in, anything else fails); an accepted sign-in is
 * remembered in preferences, so later onStart and sign-ins connect without the screen. getInstance
 * is the helper built last.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
    public interface GameHelperListener {
        void onSignInFailed();
        void onSignInSucceeded();
    }

    private static final String TAG = "GameHelper";
    private static final int RC_SIGN_IN = 9001;
    private static final String SIGNED_IN = "signedIn";

    private static GameHelper instance;

    private Activity activity;
    private GoogleApiClient client;
    private GameHelperListener listener;
    private boolean debugLog;
    private boolean connecting;

    /**
     * clientsMask is ignored here; the real helper builds only the clients it selects.
     */
    public GameHelper(Activity activity, int clientsMask) {
        this.activity = activity;
        instance = this;
    }

    public static GameHelper getInstance() {
        return instance;
    }

    public void enableDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    public void setup(GameHelperListener listener) {
        this.listener = listener;
        client = new GoogleApiClient();
    }

    public GoogleApiClient getApiClient() {
        return client;
    }

    public void onStart(Activity activity) {
        this.activity = activity;
        if (remembered())
            connect();
    }

    public void onStop() {
        connecting = false;
        client.disconnect();
    }

    public void beginUserInitiatedSignIn() {
        if (client.isConnected())
            listener.onSignInSucceeded();
        else if (remembered())
            connect();
        else {
            debug("starting the sign-in screen");
            activity.startActivityForResult(new Intent("com.google.android.gms.SIGN_IN"), RC_SIGN_IN);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_SIGN_IN)
            return;
        debug("sign-in result " + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            preferences().edit().putBoolean(SIGNED_IN, true).apply();
            connect();
        } else
            listener.onSignInFailed();
    }

    public boolean isSignedIn() {
        return client != null && client.isConnected();
    }

    public void signOut() {
        preferences().edit().remove(SIGNED_IN).apply();
        onStop();
    }

    public void disconnect() {
        onStop();
    }

    /** Connects later on the main thread, as the real client answers. */
    private void connect() {
        if (connecting)
            return;
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting)
                    return;
                connecting = false;
                client.connect();
                debug("connected");
                listener.onSignInSucceeded();
            }
        });
    }

    private boolean remembered() {
        return preferences().getBoolean(SIGNED_IN, false);
    }

    private SharedPreferences preferences() {
        return activity.getSharedPreferences("games_helper", Activity.MODE_PRIVATE);
    }

    private void debug(String message) {
        if (debugLog)
            Log.d(TAG, message);
    }
}
