/*
 * Stand-in for the AppLovin SDK's own ad class (com.applovin.impl.sdk.AppLovinAdInternal): the ads
 * the AppLovin stand-in fetches are of this class, as the ad screen's display listener expects.
 */
package com.applovin.impl.sdk;

import com.applovin.sdk.AppLovinAd;

public class AppLovinAdInternal implements AppLovinAd {
}
