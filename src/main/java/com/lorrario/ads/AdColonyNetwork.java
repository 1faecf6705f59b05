/*
 * Wraps the AdColony SDK as an ad network. The constructor subscribes to activity lifecycle
 * events, configures the SDK with every mapped zone plus the default, and listens for availability
 * changes. Each request maps a logical zone name to an AdColony zone through `_zones`, falling
 * back to the default zone. `showAd` starts a video ad and, once the SDK finishes the attempt,
 * tells the caller's listener whether the ad was skipped or shown. `onPause`/`onResume` are passed
 * on to the SDK, and `terminate` removes the availability subscription.
 */
package com.lorrario.ads;

import android.util.Log;

import com.lorrario.core.ActivityListener;
import com.lorrario.hero.MainActivity;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyVideoAd;

import java.util.ArrayList;
import java.util.HashMap;

public class AdColonyNetwork extends ActivityListener implements AdsNetwork, AdColonyAdAvailabilityListener {
    private static final String TAG = "AdColony";
    private boolean _available = false;

    private final HashMap<String, String> _zones;
    private final String _defaultZone;

    public AdColonyNetwork(String appId, String defaultZone, String storeName, HashMap<String, String> zones) {
        _defaultZone = defaultZone;
        _zones = zones;
        MainActivity.addActivityListener(this);

        String storeNameFull = "store:" + storeName;
        final ArrayList<String> zoneList = new ArrayList<>(_zones.values());
        // The default zone is appended so it is configured even when no logical name maps to it;
        // if a map value equals it, it appears twice.
        zoneList.add(_defaultZone);
        final String [] zoneNames = zoneList.toArray(new String [zoneList.size()]);
        AdColony.configure(MainActivity.getInstance(), storeNameFull, appId, zoneNames);
        AdColony.addAdAvailabilityListener(this);
    }

    private String getAdcolonyZone(String zone) {
        // Any name not in the map falls back to the default zone. Example: with {"shop"→"z1"},
        // "shop" gives "z1" and "menu" gives the default.
        return _zones.containsKey(zone) ? _zones.get(zone) : _defaultZone;
    }

    @Override
    public void onPause() {
        AdColony.pause();
    }

    @Override
    public void onResume() {
        AdColony.resume(MainActivity.getInstance());
    }

    @Override
    public String getNetworkId() {
        return "adcolony";
    }

    @Override
    public synchronized boolean canShowAds(String zone) {
        // Readiness is read from the SDK's status string for the mapped zone on every call; only
        // the value "active" counts as ready.
        return AdColony.statusForZone(getAdcolonyZone(zone)).equals("active");
    }

    @Override
    public boolean showAd(final AdListener listener, String zone) {
        if (canShowAds(zone)) {
            final String zoneNameAdcolony = getAdcolonyZone(zone);
            final AdColonyVideoAd ad = new AdColonyVideoAd(zoneNameAdcolony);
            ad.withListener(new AdColonyAdListener() {
                @Override
                public void onAdColonyAdAttemptFinished(AdColonyAd adColonyAd) {
                    // The outcome is decided once the attempt finishes: an ad that was never shown
                    // is reported as skipped.
                    if (ad.notShown()) {
                        listener.onAdSkipped();
                    } else {
                        listener.onAdShown();
                    }
                }

                @Override
                public void onAdColonyAdStarted(AdColonyAd adColonyAd) {
                    Log.d(TAG, "Video started");
                }
            });
            ad.show();
            // True only means playback was requested; the real outcome arrives later through the
            // listener.
            return true;
        }
        return false;
    }

    @Override
    public void terminate() {
        AdColony.removeAdAvailabilityListener(this);
    }

    @Override
    public synchronized void onAdColonyAdAvailabilityChange(boolean available, String zoneName) {
        Log.d(TAG, "Availability of zone " + zoneName + " changed to " + available);
        // Only the default zone's availability is stored; changes for other zones are just logged.
        if (_defaultZone.equals(zoneName)) {
            _available = available;
        }
    }
}
