/*
 * Packs eight no-argument actions on one CXAdView into a single Kotlin function. The kind set at
 * construction picks which static helper runs on invoke with the stored view, and that helper's
 * result is returned.
 */
package io.cloudx.sdk.internal.ads.banner;

import kotlin.jvm.functions.Function0;

public final class CXAdViewTask implements Function0 {

    /**
     * Kinds 0 to 3 go to one helper class and 4 to 6 to another; any value outside 0 to 6,
     * negatives included, falls to the default branch.
     */
    public final int kind;

    public final CXAdView view;

    public CXAdViewTask(CXAdView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final Object invoke() {
        int i = kind;
        switch (i) {
            case 0:
                return CXAdView$1.a(view);
            case 1:
                return CXAdView$1.e(view);
            case 2:
                return CXAdView$1.d(view);
            case 3: {
                return CXAdView$1.b(view);
            }
            case 4: {
                return CXAdView$load$3.f(view);
            }
            case 5:
                return CXAdView$load$3.b(view);
            case 6:
                return CXAdView$load$3.e(view);
            default:
                return CXAdView$load$3.g(view);
        }
    }
}
