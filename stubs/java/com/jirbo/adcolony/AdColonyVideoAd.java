/*
 * Stand-in for the AdColony SDK's video ad (com.jirbo.adcolony.AdColonyVideoAd): an ad of one zone
 * that the AdColony stand-in plays.
 */
package com.jirbo.adcolony;

public class AdColonyVideoAd extends AdColonyAd {
    public AdColonyVideoAd(String zoneId) {
        super(zoneId);
    }

    public AdColonyVideoAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        AdColony.play(this);
    }
}
