// Stand-in for the Google Mobile Ads SDK (not the real one).
// Ad services are not rebuilt here.
package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in: a banner size in dp. */
public class AdSize {
    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The full given width, with the usual 50 dp banner height. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Always 50 here; the real SDK adapts the height.
        return new AdSize(width, 50);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
