package com.lorrario.ads;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Chooses, among the networks that can show a zone, those with the highest priority, and rotates
 * between them so the same network is not picked twice in a row.
 */
public class AdsManager {
    private final List<AdsNetwork> _adsNetworks;
    /**
     * Networks without an entry count as priority 0.
     */
    private final Map<String, Integer> _priorityMap = new TreeMap<String, Integer>();
    /**
     * Ids of networks already used in the current rotation round; cleared once every candidate has
     * had a turn.
     */
    private final List<String> _shownAds = new ArrayList<String>();

    public AdsManager(List<AdsNetwork> adsNetworks) {
        _adsNetworks = adsNetworks;
    }

    public void terminate() {
        for (AdsNetwork adsNetwork : _adsNetworks) {
            adsNetwork.terminate();
        }
    }

    public boolean available() {
        return !_adsNetworks.isEmpty();
    }

    public boolean canShow(String zone) {
        Log.v("ADCOLONY", "Can show: " + zone);
        // The same priority filter as showAd is used, so true means showAd has at least one
        // candidate at this moment.
        return !getAdsVariants(zone).isEmpty();
    }

    public void setPriority(String networkId, int priority) {
        _priorityMap.put(networkId, priority);
    }

    public boolean showAd(long callback, long userData, String zone) {
        Log.v("ADCOLONY", "Show ad: " + zone);
        final List<AdsNetwork> candidateNetworks = getAdsVariants(zone);
        return showOne(candidateNetworks, callback, userData, zone);
    }

    /**
     * Tries a network not yet used this round; if all candidates were used, starts a new round and
     * tries again. Returns false when no candidate shows an ad.
     */
    private boolean showOne(List<AdsNetwork> candidateNetworks, long callback, long userData, String zone) {
        if (!showNewAd(candidateNetworks, callback, userData, zone)) {
            _shownAds.clear();
            return showNewAd(candidateNetworks, callback, userData, zone);
        }
        return true;
    }

    private boolean showNewAd(List<AdsNetwork> candidateNetworks, final long callback, final long userData, String zone) {
        // Candidates are tried in list order, so the first unused one that shows an ad wins. The
        // network is marked as used whatever its showAd returns.
        for (final AdsNetwork network : candidateNetworks) {
            if (!_shownAds.contains(network.getNetworkId())) {
                boolean shown = network.showAd(new AdListener() {
                    @Override
                    public void onAdShown() {
                        AdsManager.this.onAdShown(callback, userData, false, network.getNetworkId());
                    }

                    @Override
                    public void onAdSkipped() {
                        AdsManager.this.onAdShown(callback, userData, true, network.getNetworkId());
                    }
                }, zone);
                _shownAds.add(network.getNetworkId());
                if (shown) return true;
            }
        }
        return false;
    }

    /**
     * Keeps only the ready networks with the highest priority. Example: a(2), b(5), c(5) gives [b,
     * c]. If every ready network is at 0 or below, only those at exactly 0 are kept, because
     * maxPriority starts at 0.
     */
    private List<AdsNetwork> getAdsVariants(String zone) {
        int maxPriority = 0;
        List<AdsNetwork> candidateNetworks = new ArrayList<AdsNetwork>();
        for (AdsNetwork adsNetwork : _adsNetworks) {
            Log.v("QUOTA", adsNetwork.getNetworkId() + " " + adsNetwork.canShowAds(zone));
            if (adsNetwork.canShowAds(zone)) {
                Integer priority = _priorityMap.get(adsNetwork.getNetworkId());
                if (priority == null) priority = 0;
                if (priority >= maxPriority) {
                    if (priority > maxPriority) {
                        maxPriority = priority;
                        candidateNetworks.clear();
                    }
                    candidateNetworks.add(adsNetwork);
                }
            }
        }
        return candidateNetworks;
    }

    /**
     * Native callback that reports the result; skipped is true when the ad was not watched to the
     * end.
     */
    private native void onAdShown(long callback, long userData, boolean skipped, String network);
}
