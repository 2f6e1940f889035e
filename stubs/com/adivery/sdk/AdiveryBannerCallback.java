// Stand-in for the Adivery ad SDK (not the real one).
// Ad services are not rebuilt here.
package com.adivery.sdk;

import android.view.View;

/** Stand-in: Adivery.requestBannerAd hands its placeholder banner to onAdLoaded. */
public abstract class AdiveryBannerCallback {
    public void onAdLoaded(View adView) {
    }

    public void onAdLoadFailed(int errorCode) {
    }
}
