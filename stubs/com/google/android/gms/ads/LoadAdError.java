// Stand-in for the Google Mobile Ads SDK (not the real one).
// Ad services are not rebuilt here.
package com.google.android.gms.ads;

/** Stand-in: the stand-in banner never fails, so this is never created. */
public class LoadAdError {
}
