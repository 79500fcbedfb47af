/*
 * Wraps four no-argument actions on one CXRewardedAd as a Kotlin function. The kind fixed at
 * construction decides which static helper runs on invoke, and its result is returned.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded;

import kotlin.jvm.functions.Function0;

public final class RewardedAdTask implements Function0 {
    /**
     * Values 0 to 2 are matched; any other value, negatives too, runs the default branch.
     */
    public final int kind;
    public final CXRewardedAd ad;

    public RewardedAdTask(CXRewardedAd ad, int kind) {
        this.kind = kind;
        this.ad = ad;
    }

    @Override
    public final Object invoke() {
        int i = kind;
        switch (i) {
            case 0:
                return CXRewardedAd$load$3.g(ad);
            case 1:
                return CXRewardedAd$load$3.e(ad);
            case 2:
                return CXRewardedAd$load$3.b(ad);
            default: {
                return CXRewardedAd$load$3.f(ad);
            }
        }
    }
}
