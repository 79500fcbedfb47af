/*
 * Exposes a static helper as a Kotlin one-argument function. The argument must be an
 * AppOpenManager, or the cast throws.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen;

import kotlin.jvm.functions.Function1;

public final class AppOpenManagerCallback implements Function1 {
    @Override
    public final Object invoke(Object arg) {
        AppOpenManager it = (AppOpenManager) arg;
        return CXAppOpenAd$load$3.b(it);
    }
}
