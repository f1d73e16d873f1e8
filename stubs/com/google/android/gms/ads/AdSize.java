/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. It holds only the members
 * the app calls and serves no ads.
 */
package com.google.android.gms.ads;

/** A banner's size. */
public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
