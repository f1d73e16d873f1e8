/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. It holds only the members
 * the app calls and serves no ads.
 */
package com.google.android.gms.ads;

/** Callbacks of an ad; the app overrides the ones it needs. */
public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    /** The ad was closed. */
    public void onAdClosed() {
    }

    /** The ad was loaded. */
    public void onAdLoaded() {
    }
}
