package io.cloudx.adapter.mintegral

import android.content.Context
import android.os.Bundle

import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams

/**
 * CloudX adapter for Mintegral banner ad load/display integration.
 *
 * Loads the banner from the bid response, reports the Mintegral ad status through
 * [CloudXAdViewAdapterListener] callbacks and passes the creative id through [mintegralCreativeIdExtras].
 *
 * @param context Context used to create the Mintegral banner view
 * @param serverExtras Extra params holding the Mintegral placement ID and ad unit ID
 * @param adm String with bid advertisement response, mintegral traffic requires adm for ads
 * @param adViewSize Banner sizes for the Mintegral ad view
 * @param listener Listener to notify publishers about ad state changes
 * @param logger Logger for the adapter's output
 */
class MintegralAdViewAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger
) : CloudXAdViewAdapter() {

    /**
     * Set only once load passes every check, and null before load and after destroy.
     */
    private var bannerView: MBBannerView? = null

    /**
     * Load render ad
     *
     * @param params Ad request parameters
     */
    override fun load(params: CloudXAdapterLoadParams) {
        // Each check reports exactly one error and returns before any banner view is created, so a
        // failed check leaves bannerView untouched.
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Mintegral SDK not initialized")
            )
            return
        }

        val mintegralPlacementId = getMintegralPlacementId(serverExtras)
        val mintegralAdUnitId = getMintegralAdUnitId(serverExtras)

        if (mintegralPlacementId.isNullOrEmpty()) {
            logger.e("Mintegral placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral placement ID is null or empty")
            )
            return
        }

        if (mintegralAdUnitId.isNullOrEmpty()) {
            logger.e("Mintegral ad unit ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral ad unit ID is null or empty")
            )
            return
        }

        // The banner is loaded only from this bid response, so an empty adm can never yield an ad.
        if (adm.isEmpty()) {
            logger.e("Mintegral bid token (adm) is empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral bid token (adm) is empty")
            )
            return
        }

        logger.d("Loading banner ad for Mintegral placement: $mintegralPlacementId, adUnit: $mintegralAdUnitId")

        // Mintegral banner size types: 4 for standard, 2 for MREC, 5 for any other size
        val bannerSize = when (adViewSize) {
            CloudXAdViewSize.standard -> BannerSize(4, adViewSize.w, adViewSize.h)
            CloudXAdViewSize.MREC -> BannerSize(2, adViewSize.w, adViewSize.h)
            else -> BannerSize(5, adViewSize.w, adViewSize.h)
        }

        MBBannerView(context).apply {
            // Stored before init and loadFromBid so that listener callbacks, which read bannerView
            // for the creative id and the loaded view, find it set, and so that destroy can
            // release it even while the load is still running.
            bannerView = this
            init(bannerSize, mintegralPlacementId, mintegralAdUnitId)
            setRefreshTime(0) // Disable auto-refresh
            setAllowShowCloseBtn(false)

            // The listener is attached before loadFromBid, so no load result can arrive without a
            // listener to receive it.
            setBannerAdListener(MintegralBannerAdListener(mintegralPlacementId))

            logger.d("Starting to load banner ad from bid for Mintegral placement: $mintegralPlacementId")
            loadFromBid(adm)
        }
    }

    /**
     * Releases the banner view and drops the listener.
     */
    override fun destroy() {
        // Read again here only for logging, so a missing ID just logs null.
        val mintegralPlacementId = getMintegralPlacementId(serverExtras)
        logger.d("Destroying banner ad for Mintegral placement: $mintegralPlacementId")

        bannerView?.release()
        bannerView = null
        // Dropping the listener silences any Mintegral callbacks that arrive after destroy,
        // because the inner listener reads this field each time.
        listener = null
    }

    inner class MintegralBannerAdListener(private val placementId: String) : BannerAdListener {
        
        override fun onLoadSuccessed(ids: MBridgeIds?) {
            val creativeId = bannerView?.getCreativeIdWithUnitId()
            logger.d("Banner ad loaded for Mintegral placement: $placementId, creativeId: $creativeId")
            
            // If destroy ran before the load finished, bannerView is null here and onAdLoaded is
            // not reported.
            bannerView?.let { banner ->
                listener?.onAdLoaded(
                    banner,
                    mintegralCreativeIdExtras(creativeId)
                )
            }
        }

        /**
         * A single Mintegral impression event is reported as two CloudX callbacks, displayed first
         * and then impression.
         */
        override fun onLogImpression(ids: MBridgeIds?) {
            logger.d("Banner ad impression for Mintegral placement: $placementId")
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onClick(ids: MBridgeIds?) {
            logger.d("Banner ad clicked for Mintegral placement: $placementId")
            listener?.onAdClicked()
        }

        override fun onLoadFailed(ids: MBridgeIds?, errorMessage: String?) {
            logger.e("Banner ad failed to load for Mintegral placement $placementId: $errorMessage")
            listener?.onAdError(errorMessage.toMintegralError())
        }

        override fun showFullScreen(ids: MBridgeIds?) {
            logger.d("Banner ad expanded to fullscreen for Mintegral placement: $placementId")
        }

        override fun closeFullScreen(ids: MBridgeIds?) {
            logger.d("Banner ad closed fullscreen for Mintegral placement: $placementId")
        }

        override fun onCloseBanner(ids: MBridgeIds?) {
            logger.d("Banner ad close button clicked for Mintegral placement: $placementId")
            listener?.onAdHidden()
        }

        override fun onLeaveApp(ids: MBridgeIds?) {
            logger.d("Banner ad left application for Mintegral placement: $placementId")
        }
    }
}
