// Stand-in for the Google Mobile Ads SDK (not the real one).
// Ad services are not rebuilt here.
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
