/*
 * Stand-in for the Chartboost SDK's delegate interface (com.chartboost.sdk.ChartboostDelegate): the
 * app only passes null for it, so it has no members.
 */
package com.chartboost.sdk;

public interface ChartboostDelegate {
}
