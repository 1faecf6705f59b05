/*
 * Common contract for ad network adapters: check readiness per zone, show an ad, shut down.
 */
package com.lorrario.ads;

public interface AdsNetwork {
    String getNetworkId();
    boolean canShowAds(String zone);
    boolean showAd(AdListener listener, String zone);
    void terminate();
}
