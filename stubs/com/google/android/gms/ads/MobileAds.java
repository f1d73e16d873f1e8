/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. It holds only the members
 * the app calls and serves no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** Initialises the SDK with the app id; the stand-in has nothing to set up. */
    public static void initialize(Context context, String appId) {
    }
}
