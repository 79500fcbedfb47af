/*
 * Bundles four no-argument actions on one CXAppOpenAd into a Kotlin function. The kind given at
 * construction picks the static helper that runs on invoke, and its result is returned.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen;

import kotlin.jvm.functions.Function0;

public final class AppOpenAdTask implements Function0 {

    /**
     * Only 0, 1 and 2 are matched; every other value, negatives too, runs the default branch.
     */
    public final int kind;

    public final CXAppOpenAd ad;

    public AppOpenAdTask(CXAppOpenAd ad, int kind) {
        this.kind = kind;
        this.ad = ad;
    }

    @Override
    public final Object invoke() {
        int i = kind;
        switch (i) {
            case 0:
                return CXAppOpenAd$load$3.g(ad);
            case 1:
                return CXAppOpenAd$load$3.e(ad);
            case 2:
                return CXAppOpenAd$load$3.a(ad);
            default: {
                return CXAppOpenAd$load$3.f(ad);
            }
        }
    }
}
