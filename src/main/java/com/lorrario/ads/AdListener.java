/*
 * Callback an ad network uses to report whether a started ad was watched or skipped.
 */
package com.lorrario.ads;

interface AdListener {
    void onAdShown();
    void onAdSkipped();
}
