/*
 * Stand-in for the AppLovin SDK's ad (com.applovin.sdk.AppLovinAd): the app only passes it on.
 */
package com.applovin.sdk;

public interface AppLovinAd {
}
