/*
 * Wraps a BidMachine rewarded ad behind the CloudX rewarded adapter contract. load checks SDK
 * state and the bid payload, then builds a RewardedAd and attaches a fresh RewardedListener that
 * turns BidMachine callbacks into calls on the CloudX listener. show checks the held ad and either
 * displays it or reports an error. destroy sets a volatile flag that makes every later callback a
 * no-op, then detaches and releases the ad and drops the listener. Reward delivery depends on
 * rewardOnGrant and a server extra, and happens at most once per loaded ad.
 */
package io.cloudx.adapter.bidmachine

import android.content.Context
import android.os.Bundle
import io.bidmachine.BidMachine
import io.bidmachine.rewarded.RewardedAd
import io.bidmachine.rewarded.RewardedListener
import io.bidmachine.rewarded.RewardedRequest
import io.bidmachine.utils.BMError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.atomic.AtomicBoolean

/**
 * createAd and createRequest default to the real BidMachine constructors; passing other functions
 * replaces the ad and request without changing load.
 */
internal class BidMachineRewardedAdapter(
    private val context: Context,
    private val adm: String,
    private val serverExtras: Bundle,
    private val reward: CloudXReward,
    @Volatile private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
    private val rewardOnGrant: Boolean,
    private val createAd: (Context) -> RewardedAd = { RewardedAd(it) },
    private val createRequest: (String) -> RewardedRequest = {
        RewardedRequest.Builder().setBidPayload(it).build()
    },
) : CloudXRewardedAdapter() {

    // Only load sets this and only destroy clears it, so null means no ad has been created yet or
    // the adapter was destroyed.
    private var ad: RewardedAd? = null
    @Volatile private var destroyed = false

    override fun destroy() {
        logger.d("Destroying rewarded ad for BidMachine")
        destroyed = true
        // Detaching the listener before destroy keeps the released ad from calling back; the
        // destroyed flag covers callbacks already in flight.
        ad?.setListener(null)
        ad?.destroy()
        ad = null
        listener = null
    }

    override fun isAdReady(): Boolean {
        // Ready only when the adapter is not destroyed, an ad exists, BidMachine says it can show,
        // and it has not expired; a missing ad gives false.
        return if (destroyed) false else ad?.run { canShow() && !isExpired } ?: false
    }

    override fun load(params: CloudXAdapterLoadParams) {
        // Both checks fail fast through onAdError and never reach the network gate below.
        if (!BidMachine.isInitialized()) {
            logger.e("BidMachine SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("BidMachine SDK not initialized")
            )
            return
        }

        if (adm.isEmpty()) {
            logger.e("BidMachine bid payload is empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("BidMachine bid payload is empty")
            )
            return
        }

        val request = createRequest(adm)
        // When tryStartNetworkRequest returns false, no ad is created and no listener call is
        // made.
        if (params.tryStartNetworkRequest()) {
            logger.d("Loading rewarded ad for BidMachine")
            val newAd = createAd(context)
            // The ad is stored before loading so that show, isAdReady and destroy can reach it
            // while the request runs; each load gets a new listener, which resets the once-only
            // reward guard.
            ad = newAd
            newAd.setListener(createRewardedListener())
            newAd.load(request)
        }
    }

    override fun show(params: CloudXAdapterShowParams) {
        logger.d("Attempting to show rewarded ad for BidMachine")
        val currentAd = ad
        // Branch order matters: an expired ad reports ADAPTER_AD_EXPIRED before canShow is
        // checked, and an ad that is neither expired nor showable gives ADAPTER_AD_NOT_READY.
        when {
            currentAd == null -> {
                listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("BidMachine rewarded ad not ready"))
            }
            currentAd.isExpired -> {
                listener?.onAdError(CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError("BidMachine rewarded ad expired"))
            }
            currentAd.canShow() -> currentAd.show()
            else -> {
                listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("BidMachine rewarded ad not ready"))
            }
        }
    }

    private fun createRewardedListener(): RewardedListener {
        return object : RewardedListener {

            // Ensures the reward is forwarded at most once per ad.
            private val rewardForwarded = AtomicBoolean(false)
            /**
             * Records that BidMachine granted the reward, so onAdClosed can forward it when
             * rewardOnGrant is false.
             */
            @Volatile private var hasGrantedReward = false

            private fun grantReward() {
                // compareAndSet lets only the first of onAdRewarded and onAdClosed forward the
                // reward.
                if (rewardForwarded.compareAndSet(false, true)) {
                    logger.d("Rewarded user with reward for BidMachine")
                    listener?.onUserRewarded(reward)
                }
            }

            override fun onAdLoaded(ad: RewardedAd) {
                if (destroyed) return
                logger.d("Rewarded ad loaded for BidMachine")
                // Passes a creative id bundle, or null when the auction result has no non-blank
                // creative id.
                listener?.onAdLoaded(ad.auctionResult.creativeExtras())
            }

            override fun onAdLoadFailed(ad: RewardedAd, bmError: BMError) {
                if (destroyed) return
                logger.e("Rewarded ad failed to load for BidMachine: ${bmError.code} ${bmError.message}")
                listener?.onAdError(bmError.toCloudXError())
            }

            override fun onAdImpression(ad: RewardedAd) {
                if (destroyed) return
                logger.d("Rewarded ad displayed for BidMachine")
                // One BidMachine impression is reported to CloudX as both displayed and
                // impression, in that order.
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onAdClicked(ad: RewardedAd) {
                if (destroyed) return
                logger.d("Rewarded ad clicked for BidMachine")
                listener?.onAdClicked()
            }

            override fun onAdExpired(ad: RewardedAd) {
                if (destroyed) return
                logger.w("BidMachine rewarded ad expired")
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError("BidMachine rewarded ad expired")
                )
            }

            override fun onAdShowFailed(ad: RewardedAd, bmError: BMError) {
                if (destroyed) return
                logger.e("Rewarded ad show failed for BidMachine: ${bmError.code} ${bmError.message}")
                // Show failures go through toDisplayError, so every BidMachine code becomes
                // ADAPTER_DISPLAY_FAILED, unlike load failures.
                listener?.onAdError(bmError.toDisplayError())
            }

            override fun onAdRewarded(ad: RewardedAd) {
                if (destroyed) return
                logger.d("Rewarded user earned reward for BidMachine")
                hasGrantedReward = true
                // With rewardOnGrant true the reward goes out at once; otherwise it waits for
                // close.
                if (rewardOnGrant) {
                    grantReward()
                }
            }

            override fun onAdClosed(ad: RewardedAd, finished: Boolean) {
                if (destroyed) return
                logger.d("Rewarded ad closed for BidMachine")
                // The shouldAlwaysRewardUser extra grants on close even if onAdRewarded never
                // fired; the reward is sent before onAdHidden.
                if (hasGrantedReward || serverExtras.shouldAlwaysRewardUser()) {
                    grantReward()
                }
                listener?.onAdHidden()
            }
        }
    }
}
