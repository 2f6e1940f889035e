// Stand-in for the Google Mobile Ads SDK (not the real one).
// Ad services are not rebuilt here.
package com.google.android.gms.ads;

/** Stand-in: AdView reports its placeholder banner through onAdLoaded. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
