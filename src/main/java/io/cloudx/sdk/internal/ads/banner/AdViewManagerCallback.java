/*
 * Exposes a static helper as a Kotlin one-argument function that takes an AdViewManager and
 * returns the helper's result.
 */
package io.cloudx.sdk.internal.ads.banner;

import kotlin.jvm.functions.Function1;

public final class AdViewManagerCallback implements Function1 {
    @Override
    public final Object invoke(Object arg) {
        AdViewManager it = (AdViewManager) arg;

        return CXAdView$load$3.a(it);
    }
}
