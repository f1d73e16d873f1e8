/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. It holds only the members
 * the app calls and serves no ads.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
