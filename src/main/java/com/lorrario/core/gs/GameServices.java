/*
 * Connects native game code to a game service object created on the UI thread. The constructor
 * posts the creation, so GSInitialize and GSDeInitialize can arrive before the service exists.
 * Under _serviceInitLock they then only set flags, which the creation runnable applies once it
 * finishes; a deinit request wins over an init request. The other calls read _service without the
 * lock and do nothing while it is null, and the show calls run on the UI thread. Initialization
 * results come back through onInitialized and are passed to native code as the enum ordinal.
 */
package com.lorrario.core.gs;

import android.util.Log;

import com.lorrario.core.MainActivity;

public class GameServices implements ServiceListener {
    private static final String TAG = "com.lorrario.gs.GameServices";

    private Service _service;
    private Object _serviceInitLock = new Object();
    private boolean _initServiceAfterCreation = false;
    private boolean _deinitServiceAfterCreation = false;
    /**
     * Starts true so that calls made before the UI runnable runs are deferred rather than dropped.
     */
    private boolean _serviceIsCreating = true;


    static public enum GSInitializationResult {
        INITIALIZING,
        SERVICE_CONNECTED,
        SERVICE_FAILED,
        SERVICE_YARRRR
    }

    public GameServices() {
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (_serviceInitLock) {
                    // createService returns null on any Throwable, so the flag below is still
                    // cleared and pending requests are still handled.
                    _service = createService();
                    _serviceIsCreating = false;

                    // If both requests were made during creation, the service is deinitialized and
                    // dropped instead of initialized.
                    if (_deinitServiceAfterCreation) {
                        if (_service != null) {
                            _service.deInitialize();
                        }
                        _service = null;
                    } else if (_initServiceAfterCreation && _service != null) {
                        _service.initialize();
                    }
                }
            }
        });
    }

    private Service createService() {

        Service service = null;

        try {
            service = MainActivity.getInstance().createGS(this);
        } catch(Throwable e) {
            Log.e(TAG, "Can't get GameService instance", e);
        }

        return service;
    }

    /**
     * Returns 0 when initialization is deferred, -1 when no service exists, and otherwise the
     * service's own result.
     */
    public int GSInitialize() {
        synchronized (_serviceInitLock) {
            int result = -1;

            if (_serviceIsCreating) {
                _initServiceAfterCreation = true;
                result = 0;
            } else if (_service != null) {
                result = _service.initialize();
            }

            return result;
        }
    }

    public void GSDeInitialize() {
        synchronized (_serviceInitLock) {
            if (_serviceIsCreating)
                _deinitServiceAfterCreation = true;
            else if (_service != null)
                _service.deInitialize();

            // Cleared in both branches; since nothing recreates the service, later GSInitialize
            // calls return -1.
            _service = null;
        }
    }

    public void GSUnlockAchievement(String achievementID) {
        // A local copy, so a GSDeInitialize that clears the field between the check and the call
        // cannot cause a null dereference here.
        final Service service = _service;
        if( service != null ) {
            service.unlockAchievement(achievementID);
        }
    }

    public void GSUnlockIncrementalAchievement(String achievementID, int numSteps, int currentSteps, int maxSteps) {
        final Service service = _service;
        if( service != null ) {
            service.unlockIncrementalAchievement(achievementID, numSteps, currentSteps, maxSteps);
        }
    }

    public void GSShowAchievementsUI() {
        if( _service != null ) {
            // Captured before posting, so the runnable uses the service current at call time even
            // if the field is cleared before it runs.
            final Service service = _service;

            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    service.showAchievementsUI();
                }
            });
        }
    }

    public void GSSubmitLeaderboardScore(String leaderboardID, long score) {
        if( _service != null ) {
            _service.submitLeaderboardScore(leaderboardID, score);
        }
    }

    public void GSShowLeaderboardUI(final String leaderboardID) {
        if( _service != null ) {
            final Service service = _service;

            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    service.showLeaderboardUI(leaderboardID);
                }
            });
        }
    }

    public void GSShowLeaderboardsUI() {
        if( _service != null ) {
            final Service service = _service;

            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    service.showLeaderboardsUI();
                }
            });
        }
    }

    public boolean GSIsSignedIn() {
        // Reports false, and GSGetPlayerId null, while no service exists.
        return _service != null ? _service.isSignedIn() : false;
    }

    public boolean GSIsGuest() {
        return _service != null ? _service.isGuest() : false;
    }

    public String GSGetPlayerId() {
        return _service != null ? _service.getPlayerId() : null;
    }

    @Override
    public void onInitialized(GSInitializationResult nStatus, String sErrorMsg) {
        // The native side receives the ordinal: INITIALIZING 0, SERVICE_CONNECTED 1,
        // SERVICE_FAILED 2, SERVICE_YARRRR 3, so reordering the enum changes the numbers it sees.
        safe_native_INITIALIZATION(nStatus.ordinal(), sErrorMsg);
    }

    private void safe_native_INITIALIZATION(final int nStatus, final String sErrorMsg) {
        try {
            native_INITIALIZATION(nStatus, sErrorMsg);
        } catch(UnsatisfiedLinkError expected) {
            Log.v(TAG, "No native handlers installed for native_INITIALIZATION yet (this is expected as it is the main activity), Google Play reported: " + nStatus + " " +sErrorMsg);
        }
    }

    private native void native_INITIALIZATION(final int nStatus, final String sErrorMsg);
}
