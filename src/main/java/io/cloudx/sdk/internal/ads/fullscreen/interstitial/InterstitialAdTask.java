/*
 * Wraps four no-argument actions on one CXInterstitialAd as a Kotlin function. The kind stored at
 * construction chooses the static helper that runs on invoke, and that helper's result is
 * returned.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial;

import kotlin.jvm.functions.Function0;

public final class InterstitialAdTask implements Function0 {

    /**
     * Values 0 to 2 are matched; any other value, negatives included, takes the default branch.
     */
    public final int kind;

    public final CXInterstitialAd ad;

    public InterstitialAdTask(CXInterstitialAd ad, int kind) {
        this.kind = kind;
        this.ad = ad;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return CXInterstitialAd$load$3.a(ad);
            case 1:
                return CXInterstitialAd$load$3.b(ad);
            case 2:
                return CXInterstitialAd$load$3.e(ad);
            default:
                return CXInterstitialAd$load$3.d(ad);
        }
    }
}
