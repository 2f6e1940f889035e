// Stand-in for the Google Mobile Ads SDK (not the real one), written for this project from its
// callers. Ad services are not rebuilt here.
package com.google.android.gms.ads;

/** Stand-in: a request carries nothing. */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
