/*
 * Exposes a static helper as a Kotlin one-argument function. It takes a CloudXRewardedAd and
 * returns whatever the helper returns.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded;

import io.cloudx.sdk.CloudXRewardedAd;

import kotlin.jvm.functions.Function1;

public final class RewardedAdCallback implements Function1 {
    @Override
    public final Object invoke(Object arg) {

        CloudXRewardedAd it = (CloudXRewardedAd) arg;

        return CXRewardedAd$load$3.a(it);
    }
}
