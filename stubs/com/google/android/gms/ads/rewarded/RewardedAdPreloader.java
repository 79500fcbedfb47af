// Stand-in for Google Mobile Ads' rewarded ad preloader (Play services ads is served only as an AAR).
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;
import com.google.android.gms.ads.preload.StandInPreloader;

public final class RewardedAdPreloader {
    private static final StandInPreloader<RewardedAd> PRELOADER = new StandInPreloader<>(RewardedAd::new);

    private RewardedAdPreloader() {}

    public static boolean start(String preloadId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
        return PRELOADER.start(preloadId, configuration, callback);
    }

    public static boolean isAdAvailable(String preloadId) {
        return PRELOADER.isAdAvailable(preloadId);
    }

    public static RewardedAd pollAd(String preloadId) {
        return PRELOADER.pollAd(preloadId);
    }

    public static boolean destroy(String preloadId) {
        return PRELOADER.destroy(preloadId);
    }

    public static void destroyAll() {
        PRELOADER.destroyAll();
    }
}
