/*
 * Wraps a BidMachine interstitial behind the CloudX interstitial adapter contract. load builds a
 * request from the bid payload, creates the ad and attaches a listener, and that listener forwards
 * BidMachine callbacks to the CloudX listener. show and isAdReady read the one ad kept in a field,
 * and destroy detaches and releases everything. A volatile destroyed flag is checked by the
 * readiness check and every callback, so events after destroy are dropped. Calling show before
 * load reports a not-ready error.
 */
package io.cloudx.adapter.bidmachine

import android.content.Context

import io.bidmachine.BidMachine
import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.interstitial.InterstitialListener
import io.bidmachine.interstitial.InterstitialRequest
import io.bidmachine.utils.BMError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

/**
 * createAd and createRequest default to the BidMachine constructor and request builder; passing
 * other functions changes how the ad and request are made.
 */
internal class BidMachineInterstitialAdapter(
    private val context: Context,
    private val adm: String,
    @Volatile private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
    private val createAd: (context: Context) -> InterstitialAd = ::InterstitialAd,
    // Builds an interstitial request from the bid payload
    private val createRequest: (adm: String) -> InterstitialRequest = { adm ->
        InterstitialRequest.Builder()
            .apply {
                setBidPayload(adm)
            }
            .build()
    },
) : CloudXInterstitialAdapter() {

    // Assigned in load before the ad starts loading, so show and isAdReady can see it while it
    // loads; destroy clears it.
    private var ad: InterstitialAd? = null
    @Volatile private var destroyed = false

    override fun destroy() {
        logger.d("Destroying interstitial ad for BidMachine")
        destroyed = true
        // The listener is detached before destroy so BidMachine callbacks no longer reach this
        // adapter.
        ad?.setListener(null)
        ad?.destroy()
        ad = null
        listener = null
    }

    override fun isAdReady(): Boolean {
        if (destroyed) {
            return false
        }
        // Ready only when an ad exists, can show and is not expired; a null ad yields false.
        return ad?.let { it.canShow() && !it.isExpired() } ?: false
    }

    override fun load(params: CloudXAdapterLoadParams) {
        // Checks run in order: SDK initialized, then a non-empty payload. Each failure reports one
        // onAdError and returns before any ad is created.
        if (!BidMachine.isInitialized()) {
            logger.e("BidMachine SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    description = "BidMachine SDK not initialized"
                )
            )
            return
        }
        if (adm.isEmpty()) {
            logger.e("BidMachine bid payload is empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    description = "BidMachine bid payload is empty"
                )
            )
            return
        }

        // The request is built before tryStartNetworkRequest; if that returns false, load exits
        // silently with no ad and no listener call.
        val bidRequest = createRequest(adm)
        if (!params.tryStartNetworkRequest()) {
            return
        }

        logger.d("Loading interstitial ad for BidMachine")
        val newAd = createAd(context)
        ad = newAd
        newAd.setListener(createInterstitialListener())
        newAd.load(bidRequest)
    }

    override fun show(params: CloudXAdapterShowParams) {
        logger.d("Attempting to show interstitial ad for BidMachine")
        // A local copy means the checks and show act on one ad, even if destroy nulls the field
        // meanwhile.
        val ad = ad
        if (ad == null) {
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    description = "BidMachine interstitial not ready"
                )
            )
        } else if (ad.isExpired()) {
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError(
                    description = "BidMachine interstitial expired"
                )
            )
        } else {
            // An ad that is present and not expired can still fail canShow, which is reported as
            // not ready.
            if (ad.canShow()) {
                ad.show()
            } else {
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                        description = "BidMachine interstitial not ready"
                    )
                )
            }
        }
    }

    // Each load gets a fresh listener object. Every callback returns early once destroyed is set,
    // then logs and forwards.
    private fun createInterstitialListener() = object : InterstitialListener {
        override fun onAdLoaded(ad: InterstitialAd) {
            if (destroyed) return
            logger.d("Interstitial ad loaded for BidMachine")
            listener?.onAdLoaded(ad.auctionResult.creativeExtras())
        }

        override fun onAdImpression(ad: InterstitialAd) {
            if (destroyed) return
            logger.d("Interstitial ad displayed for BidMachine")
            // A single BidMachine impression is reported to CloudX as both displayed and
            // impression, in that order.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onAdClicked(ad: InterstitialAd) {
            if (destroyed) return
            logger.d("Interstitial ad clicked for BidMachine")
            listener?.onAdClicked()
        }

        override fun onAdClosed(ad: InterstitialAd, finished: Boolean) {
            if (destroyed) return
            logger.d("Interstitial ad closed for BidMachine")
            // The finished flag is ignored, so any close maps to onAdHidden.
            listener?.onAdHidden()
        }

        override fun onAdLoadFailed(ad: InterstitialAd, error: BMError) {
            if (destroyed) return
            logger.e("Interstitial ad failed to load for BidMachine: ${error.code} ${error.message}")
            listener?.onAdError(error.toCloudXError())
        }

        override fun onAdExpired(ad: InterstitialAd) {
            if (destroyed) return
            logger.w("BidMachine interstitial ad expired")
            // Expiry after loading is surfaced as an error, not a separate event.
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError(
                    description = "BidMachine interstitial ad expired"
                )
            )
        }

        override fun onAdShowFailed(ad: InterstitialAd, error: BMError) {
            if (destroyed) return
            logger.e("Interstitial ad show failed for BidMachine: ${error.code} ${error.message}")
            // Show failures use toDisplayError, while load failures use toCloudXError, so the two
            // kinds stay distinct.
            listener?.onAdError(error.toDisplayError())
        }
    }
}
