/*
 * Factories that the CloudX SDK calls to build BidMachine banner or MREC, interstitial and
 * rewarded adapters. Each create copies the fields its adapter needs out of the params into a new
 * adapter, so no adapter is shared between calls. @Keep keeps these objects through code
 * shrinking.
 */
package io.cloudx.adapter.bidmachine

import androidx.annotation.Keep
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

/** Banner and MREC adapters; the bid's markup is the BidMachine bid payload. */
@Keep
object AdViewFactory : CloudXAdapterFactory<CloudXAdViewAdapterParams, CloudXAdViewAdapter> {
    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter =
        BidMachineAdViewAdapter(params.context, params.adm, params.adViewSize, params.listener, params.logger)
}

@Keep
object InterstitialFactory :
    CloudXAdapterFactory<CloudXAdapterParams<CloudXInterstitialAdapterListener>, CloudXInterstitialAdapter> {
    override fun create(params: CloudXAdapterParams<CloudXInterstitialAdapterListener>): CloudXInterstitialAdapter =
        BidMachineInterstitialAdapter(params.context, params.adm, params.listener, params.logger)
}

/** The SDK's reward-on-grant switch comes in the local extras. */
@Keep
object RewardedFactory : CloudXAdapterFactory<CloudXRewardedAdapterParams, CloudXRewardedAdapter> {
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter =
        BidMachineRewardedAdapter(
            params.context,
            params.adm,
            params.serverExtras,
            params.reward,
            params.listener,
            params.logger,
            rewardOnGrant = params.localExtras.rewardOnGrant(),
        )
}
