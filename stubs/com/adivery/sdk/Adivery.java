// Stand-in for the Adivery ad SDK (not the real one).
// Ad services are not rebuilt here: a banner request hands back a plain placeholder banner.
package com.adivery.sdk;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/** Stand-in for the Adivery entry point. */
public class Adivery {
    private static String appId;

    /** Only keeps the app id; there is no ad service to register with. */
    public static void configure(Application application, String appId) {
        Adivery.appId = appId;
    }

    /**
     * Builds a solid placeholder banner with the word "Ad" and hands it to the callback as loaded,
     * on the main thread.
     */
    public static void requestBannerAd(Context context, String placementId, BannerType type,
                                       AdiveryBannerCallback callback) {
        // Ignores placementId and never fails, unlike the real SDK, which fetches the banner.
        TextView banner = new TextView(context);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(0xFFFFCC80);
        banner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (type.height * context.getResources().getDisplayMetrics().density)));
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(banner));
    }
}
