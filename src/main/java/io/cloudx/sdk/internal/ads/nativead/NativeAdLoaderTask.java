/*
 * Wraps seven no-argument actions on one CXNativeAdLoader as a single Kotlin function. The kind
 * fixed at construction selects the static helper that runs on invoke.
 */
package io.cloudx.sdk.internal.ads.nativead;

import kotlin.jvm.functions.Function0;

public final class NativeAdLoaderTask implements Function0 {

    /**
     * Kinds 0 to 2 dispatch to one helper class and 3 to 5 to another; 6 and any unmatched value,
     * negatives included, take the default branch.
     */
    public final int kind;

    public final CXNativeAdLoader loader;

    public NativeAdLoaderTask(CXNativeAdLoader loader, int kind) {
        this.kind = kind;
        this.loader = loader;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return CXNativeAdLoader$1.d(loader);
            case 1:
                return CXNativeAdLoader$1.a(loader);
            case 2:
                return CXNativeAdLoader$1.b(loader);
            case 3:
                return CXNativeAdLoader$loadInternal$3.f(loader);
            case 4:
                return CXNativeAdLoader$loadInternal$3.g(loader);
            case 5:
                return CXNativeAdLoader$loadInternal$3.a(loader);
            default:
                return CXNativeAdLoader$loadInternal$3.d(loader);
        }
    }
}
