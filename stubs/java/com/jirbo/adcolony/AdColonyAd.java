/*
 * Stand-in for the AdColony SDK's ad (com.jirbo.adcolony.AdColonyAd): one ad attempt in a zone and
 * whether it was shown.
 */
package com.jirbo.adcolony;

public class AdColonyAd {
    final String zoneId;
    AdColonyAdListener listener;
    boolean shown;

    AdColonyAd(String zoneId) {
        this.zoneId = zoneId;
    }

    /** True when the attempt ended without the ad being watched to the end. */
    public boolean notShown() {
        return !shown;
    }
}
