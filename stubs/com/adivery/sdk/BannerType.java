// Stand-in for the Adivery ad SDK (not the real one).
// Ad services are not rebuilt here.
package com.adivery.sdk;

/** Stand-in: the banner size, with its height in dp. */
public enum BannerType {
    LARGE_BANNER(100);

    final int height;

    BannerType(int height) {
        this.height = height;
    }
}
