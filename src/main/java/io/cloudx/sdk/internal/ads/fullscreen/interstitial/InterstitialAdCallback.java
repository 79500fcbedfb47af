/*
 * Exposes a static helper as a Kotlin one-argument function taking a CloudXInterstitialAd. Any
 * other argument type makes the cast throw ClassCastException.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial;

import io.cloudx.sdk.CloudXInterstitialAd;

import kotlin.jvm.functions.Function1;

public final class InterstitialAdCallback implements Function1 {
    @Override
    public final Object invoke(Object arg) {
        CloudXInterstitialAd it = (CloudXInterstitialAd) arg;

        return CXInterstitialAd$load$3.g(it);
    }
}
