/*
 * Acts as a Kotlin one-argument callback for the native ad loader in two roles. The payload
 * captured at construction and the call argument are passed on together to a static helper.
 */
package io.cloudx.sdk.internal.ads.nativead;

import io.cloudx.sdk.CloudXError;
import io.cloudx.sdk.CloudXNativeAdView;

import kotlin.jvm.functions.Function1;

// Kind 0 gets a native ad view as payload, any other kind the loader.
public final class NativeAdLoaderCallback implements Function1 {

    public final int kind;

    /**
     * Typed as Object because its class depends on kind; a payload that doesn't match the kind
     * throws ClassCastException on invoke.
     */
    public final Object payload;

    public NativeAdLoaderCallback(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object arg) {

        // In kind 0 the call argument is a NativeManager, and in every other kind it is a
        // CloudXError.
        switch (kind) {
            case 0:
                NativeManager it = (NativeManager) arg;
                return CXNativeAdLoader$loadInternal$3.e((CloudXNativeAdView) payload, it);
            default:
                CloudXError loadingError = (CloudXError) arg;
                return CXNativeAdLoader$loadInternal$3.b((CXNativeAdLoader) payload, loadingError);
        }
    }
}
