/*
 * Plain holder pairing an ads name with an availability flag, read and written only through its
 * getters and setters.
 */
package com.lorrario.ads;

public class AdsAvailabilityState {
    @SuppressWarnings("unused")
    private String adsName;
    @SuppressWarnings("unused")
    private boolean available;

    public String getAdsName() {
        return adsName;
    }

    public void setAdsName(String adsName) {
        this.adsName = adsName;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
