// Stand-in for the Google Mobile Ads SDK (not the real one).
// Ad services are not rebuilt here.
package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in: there is no ad service to start, so initialising does nothing. */
public class MobileAds {
    public static void initialize(Context context) {
    }
}
