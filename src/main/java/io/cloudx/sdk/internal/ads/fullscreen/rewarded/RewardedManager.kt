/*
 * Rewarded ads run on the shared FullscreenAdManager, with a wrapper event set that adds Reward to
 * the interstitial events. RewardedManager.mapEvent handles the reward itself: it calls the
 * listener's onUserRewarded and returns null, so the show path never sees it. Every other event
 * except Load becomes the matching FullscreenAdEvent. CXRewardedAd is the public ad that gets this
 * manager from the factories.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.CXFullscreenAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdWrapper
import kotlinx.coroutines.flow.SharedFlow

internal interface RewardedWrapper : FullscreenAdWrapper {
    /**
     * The typed stream lets mapEvent match on RewardedWrapperEvent subclasses directly.
     */
    override val event: SharedFlow<RewardedWrapperEvent>
}

internal sealed class RewardedWrapperEvent {
    abstract val ad: CloudXAd

    data class Load(override val ad: CloudXAd) : RewardedWrapperEvent()
    data class Error(override val ad: CloudXAd, val error: CloudXError) : RewardedWrapperEvent()
    data class Show(override val ad: CloudXAd) : RewardedWrapperEvent()
    data class Click(override val ad: CloudXAd) : RewardedWrapperEvent()
    data class Hide(override val ad: CloudXAd) : RewardedWrapperEvent()
    data class Impression(override val ad: CloudXAd) : RewardedWrapperEvent()
    data class RevenuePaid(override val ad: CloudXAd) : RewardedWrapperEvent()
    /**
     * Reward carries the network's reward. Unlike Load, it maps to null but still takes effect,
     * through the listener in mapEvent.
     */
    data class Reward(override val ad: CloudXAd, val reward: CloudXReward) : RewardedWrapperEvent()
}

/** The rewarded manager; a reward goes straight to the listener, the other events through the show. */
internal class RewardedManager(
    adUnitId: String,
    adLoader: AdLoader<RewardedWrapper>,
    getLiveSettings: () -> AdUnitLiveSettings,
    fillSourceNotifier: BroadcastFillSourceNotifier,
) : FullscreenAdManager<CloudXRewardedListener, RewardedWrapper>(
    adUnitId, AdType.Rewarded, adLoader, getLiveSettings, fillSourceNotifier,
), CloudXRewardedAd {
    /**
     * The reward is delivered as a side effect of mapping, so each mapEvent call on one Reward
     * event notifies the listener once. tryHandleCurrentEvent skips mapEvent after destroy, so
     * rewards arriving then reach no listener through that path.
     */
    override fun mapEvent(raw: Any): FullscreenAdEvent? = when (raw) {
        is RewardedWrapperEvent.Reward -> {
            // The listener is read when the event arrives; with none set, the reward is dropped.
            listener?.onUserRewarded(raw.ad, raw.reward)
            null
        }
        is RewardedWrapperEvent.Error -> FullscreenAdEvent.Error(raw.ad, raw.error)
        is RewardedWrapperEvent.Show -> FullscreenAdEvent.Show(raw.ad)
        is RewardedWrapperEvent.Click -> FullscreenAdEvent.Click(raw.ad)
        is RewardedWrapperEvent.Hide -> FullscreenAdEvent.Hide(raw.ad)
        is RewardedWrapperEvent.Impression -> FullscreenAdEvent.Impression(raw.ad)
        is RewardedWrapperEvent.RevenuePaid -> FullscreenAdEvent.RevenuePaid(raw.ad)
        else -> null
    }
}

/**
 * The rewarded manager gets this ad's unit id and extras supplier from the factories.
 */
internal class CXRewardedAd(context: android.content.Context, adUnitId: String) :
    CXFullscreenAd<CloudXRewardedListener>(context, adUnitId, AdType.Rewarded), CloudXRewardedAd {
    override fun createManager(factories: io.cloudx.sdk.internal.ads.AdManagerFactories, extras: () -> Map<String, Any>) =
        factories.rewardedManager(adUnitId, extras)
}
