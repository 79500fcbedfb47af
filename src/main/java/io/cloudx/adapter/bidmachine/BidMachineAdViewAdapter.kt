/*
 * Loads a BidMachine banner from a bid payload and relays the banner's callbacks to the CloudX
 * listener. load checks, in order, SDK initialization, a non-empty payload and a supported size.
 * Each failed check reports one onAdError and returns. Only then does it build the request, ask
 * for a network slot, create the view, attach bannerListener and start loading. destroy sets a
 * volatile flag that every callback checks first, then detaches and destroys the view and drops
 * the listener.
 */
package io.cloudx.adapter.bidmachine

import android.content.Context
import io.bidmachine.BidMachine
import io.bidmachine.banner.BannerListener
import io.bidmachine.banner.BannerRequest
import io.bidmachine.banner.BannerSize
import io.bidmachine.banner.BannerView
import io.bidmachine.utils.BMError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.toCloudXError

/**
 * createView and createRequest default to the BannerView constructor and buildRequest, so load can
 * be given other factories without changing its steps.
 */
internal class BidMachineAdViewAdapter(
    private val context: Context,
    private val adm: String,
    private val size: CloudXAdViewSize,
    @Volatile private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger,
    private val createView: (Context) -> BannerView = ::BannerView,
    private val createRequest: (String, BannerSize) -> BannerRequest = { payload, bannerSize -> buildRequest(payload, bannerSize) },
) : CloudXAdViewAdapter() {

    companion object {
        internal fun buildRequest(
            adm: String,
            bidSize: BannerSize,
        ): BannerRequest {
            return BannerRequest.Builder().apply {
                setSize(bidSize)
                setBidPayload(adm)
            }.build()
        }
    }

    // Volatile, so a write in destroy is visible to callbacks read on another thread; once true,
    // every bannerListener event is dropped even if the SDK still fires it.
    @Volatile
    private var destroyed = false
    private var view: BannerView? = null

    private val bannerListener = object : BannerListener {
        override fun onAdLoaded(ad: BannerView) {
            if (destroyed) return
            logger.d("Banner ad loaded for BidMachine")
            listener?.onAdLoaded(
                cloudXAd = ad,
                creativeExtras = ad.auctionResult.creativeExtras(),
            )
        }

        // One impression event produces two listener calls, displayed first and then impression.
        override fun onAdImpression(ad: BannerView) {
            if (destroyed) return
            logger.d("Banner ad displayed for BidMachine")
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onAdLoadFailed(ad: BannerView, error: BMError) {
            if (destroyed) return
            logger.e("Banner ad failed to load for BidMachine: ${error.code} ${error.message}")
            listener?.onAdError(error.toCloudXError())
        }

        // Show failures map through toDisplayError, while load failures use toCloudXError, so the
        // listener can tell the two kinds of error apart.
        override fun onAdShowFailed(ad: BannerView, error: BMError) {
            if (destroyed) return
            logger.e("Banner ad show failed for BidMachine: ${error.code} ${error.message}")
            listener?.onAdError(error.toDisplayError())
        }

        override fun onAdClicked(ad: BannerView) {
            if (destroyed) return
            logger.d("Banner ad clicked for BidMachine")
            listener?.onAdClicked()
        }

        // Expiry is reported as an error with a fixed code and message rather than as a separate
        // event.
        override fun onAdExpired(ad: BannerView) {
            if (destroyed) return
            logger.w("BidMachine banner ad expired")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError(
                    "BidMachine banner ad expired"
                )
            )
        }
    }

    override fun load(params: CloudXAdapterLoadParams) {
        if (!BidMachine.isInitialized()) {
            logger.e("BidMachine SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "BidMachine SDK not initialized"
                )
            )
            return
        }
        
        if (adm.isEmpty()) {
            logger.e("BidMachine bid payload is empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "BidMachine bid payload is empty"
                )
            )
            return
        }

        val bidSize = size.toBidMachineSize()
        if (bidSize == null) {
            logger.e("Unsupported BidMachine banner size")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toCloudXError(
                    "Unsupported BidMachine banner size"
                )
            )
            return
        }

        // The request is built before the network check, so a false result simply discards it.
        val request = createRequest(adm, bidSize)

        val tryStartRequest = params.tryStartNetworkRequest()
        // A false result returns without any listener call and without creating a view.
        if (!tryStartRequest) {
            return
        }

        logger.d("Loading banner ad for BidMachine")
        // The listener is attached before load so that callbacks raised by the load are caught.
        view = createView(context).apply {
            setListener(bannerListener)
            load(request)
        }
    }

    override fun destroy() {
        logger.d("Destroying banner ad for BidMachine")
        // The flag is set before the view is detached, so a callback that arrives during teardown
        // is ignored.
        destroyed = true
        view?.setListener(null)
        view?.destroy()
        view = null
        listener = null
    }
}
