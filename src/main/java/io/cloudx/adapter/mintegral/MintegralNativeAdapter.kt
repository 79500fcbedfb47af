/*
 * Adapts Mintegral's bid native handler to the CloudX native adapter contract. load checks SDK
 * state, server extras and the bid token, then creates a handler and starts a bid load. The
 * handler's listener fetches the icon on a single-thread executor, builds the media and ad-choice
 * views on the main thread, and publishes a MintegralCloudXNativeAd to the CloudX listener.
 * isDestroyed, loadedAd and nativeHandler are shared across threads; they are volatile and swapped
 * under stateLock. As a result, callbacks from a replaced handler, or callbacks that arrive after
 * destroy, are dropped. destroy releases SDK and view resources on the main thread.
 */
package io.cloudx.adapter.mintegral

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.annotation.VisibleForTesting
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.NativeListener
import com.mbridge.msdk.widget.MBAdChoice
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.toCloudXError
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

/**
 * CloudX native ad adapter implementation for Mintegral SDK.
 *
 * Lifecycle:
 * - Stale Mintegral callbacks are ignored once a different handler is current or after [destroy].
 * - The loaded ad is published under [stateLock] so it cannot race with [destroy].
 * - [destroy] sets [isDestroyed], exchanges loaded state under [stateLock], shuts down
 *   [imageExecutor], detaches listeners, and releases the Mintegral SDK/view resources on
 *   the main thread.
 */
class MintegralNativeAdapter internal constructor(
    internal val context: Context,
    private val serverExtras: Bundle,
    internal val localExtras: Map<String, Any?>,
    private val adm: String,
    @Volatile private var listener: CloudXNativeAdAdapterListener?,
    internal val logger: CloudXLogger,
    private val createHandler: (Map<String, @JvmSuppressWildcards Any>, Context) -> MBBidNativeHandler
    = { props, ctx -> MBBidNativeHandler(props, ctx) },
    internal val createMediaView: (Context, Campaign) -> MBMediaView
    = { ctx, _ -> MBMediaView(ctx) },
    internal val createAdChoice: (Context, Campaign) -> MBAdChoice
    = { ctx, _ -> MBAdChoice(ctx) },
    internal val fetchIcon: (String?, Int) -> Drawable?
    = { url, timeoutMs -> fetchIconDrawable(context, logger, url, timeoutMs) },
    internal val imageExecutor: ExecutorService = Executors.newSingleThreadExecutor()
) : CloudXNativeAdAdapter() {

    // Set only by destroy and never cleared. It is checked at the start of load, again under
    // stateLock, and in every load callback.
    @Volatile
    private var isDestroyed = false
    // Written only under stateLock and only while not destroyed. destroy therefore either takes
    // the published ad or sees null, and no ad can be published after destroy has swapped it out.
    @Volatile
    private var loadedAd: MintegralCloudXNativeAd? = null
    // Identifies the current load. Callbacks compare the handler they captured against this field
    // by reference, so a second load makes every callback of the first load stale.
    @Volatile
    private var nativeHandler: MBBidNativeHandler? = null
    // Posts work to the main looper. Views are created there, and the Mintegral handler and views
    // are released there.
    private val mainHandler = Handler(Looper.getMainLooper())
    private val stateLock = Any()

    // Runs the block inline on the main thread and posts it otherwise. When destroy is called on
    // the main thread, its release work therefore happens before it returns.
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }

    /**
     * Cleans up resources owned by this adapter.
     */
    override fun destroy() {
        logger.d("Destroying native ad for Mintegral placement: ${getMintegralPlacementId(serverExtras)}")
        // The fields are snapshotted inside the lock and released outside it, so Mintegral and
        // view calls never run while stateLock is held.
        val adToDestroy: MintegralCloudXNativeAd?
        val handlerToRelease: MBBidNativeHandler?
        synchronized(stateLock) {
            // Setting the flag in the same lock that guards publishing in onAdLoaded means that
            // either destroy takes the ad or the publisher sees the flag and discards the ad.
            isDestroyed = true
            adToDestroy = loadedAd
            loadedAd = null
            handlerToRelease = nativeHandler
            nativeHandler = null
        }

        // Cleared before anything is released, so icon tasks already posted see a null listener
        // and return without building views.
        listener = null
        // Interrupts an icon fetch in progress. Any later execute call throws
        // RejectedExecutionException, which the onAdLoaded callback catches.
        imageExecutor.shutdownNow()
        // The icon is cleared on the calling thread, while view and handler teardown waits for the
        // main thread.
        adToDestroy?.clearIcon()
        runOnMain {
            adToDestroy?.unregister()
            adToDestroy?.destroyViews()
            handlerToRelease?.bidRelease()
            handlerToRelease?.setAdListener(null)
        }
    }

    /**
     * Loads a native ad using the Mintegral SDK.
     *
     * @param params Load parameters provided by the CloudX SDK
     */
    override fun load(params: CloudXAdapterLoadParams) {
        // A fast early exit. destroy may still run afterwards, so the flag is checked again under
        // stateLock before the handler is installed.
        if (isDestroyed) {
            logger.w("Native ad load skipped because adapter was destroyed")
            return
        }

        // Checks run in order: SDK state, placement ID, ad unit ID, then bid token. Each failure
        // reports exactly one error and returns before any handler is created.
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized")
            this.listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "Mintegral SDK not initialized"
                )
            )
            return
        }

        val placementId = getMintegralPlacementId(serverExtras)
        val adUnitId = getMintegralAdUnitId(serverExtras)

        if (placementId.isNullOrEmpty()) {
            logger.e("Mintegral placement ID is null or empty")
            this.listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral placement ID is null or empty"
                )
            )
            return
        }

        if (adUnitId.isNullOrEmpty()) {
            logger.e("Mintegral ad unit ID is null or empty")
            this.listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral ad unit ID is null or empty"
                )
            )
            return
        }

        if (adm.isEmpty()) {
            logger.e("Mintegral bid token (adm) is empty")
            this.listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral bid token (adm) is empty"
                )
            )
            return
        }

        logger.d("Loading native ad for Mintegral placement: $placementId, adUnit: $adUnitId")

        // The extra is given in seconds and converted to milliseconds. The default of 10 gives
        // 10000 ms, and an extra of 3 gives 3000 ms.
        val imageTaskTimeoutMillis = TimeUnit.SECONDS.toMillis(
            serverExtras.getInt(
                KEY_IMAGE_TASK_TIMEOUT_SECONDS,
                DEFAULT_IMAGE_TASK_TIMEOUT_SECONDS
            ).toLong()
        ).toInt()

        // Requests a single campaign. onAdLoaded only uses the first entry of the returned list.
        val properties = MBBidNativeHandler.getNativeProperties(placementId, adUnitId).apply {
            put("ad_num", 1)
            put("videoSupport", true)
        }

        // The handler is created outside the lock, so if destroy wins the race below, this unused
        // handler must be released.
        val handler = createHandler(properties, context)
        var previousHandler: MBBidNativeHandler? = null
        // Installing the new handler makes every later callback from the previous handler fail the
        // reference check. previousHandler stays null when destroyed.
        val shouldLoad = synchronized(stateLock) {
            if (isDestroyed) {
                return@synchronized false
            }
            previousHandler = nativeHandler
            nativeHandler = handler
            true
        }
        // A replaced handler is released and detached on the main thread. This happens only when a
        // new handler was actually installed.
        previousHandler?.let { oldHandler ->
            runOnMain {
                oldHandler.bidRelease()
                oldHandler.setAdListener(null)
            }
        }
        // The handler was never installed and never had a listener, so releasing it is enough.
        if (!shouldLoad) {
            logger.w("Native ad load skipped because adapter was destroyed")
            runOnMain {
                handler.bidRelease()
            }
            return
        }
        // The listener is attached only after nativeHandler points at this handler, so its
        // callbacks pass the current-handler check.
        handler.setAdListener(createAdListener(handler, placementId, imageTaskTimeoutMillis))
        handler.bidLoad(adm)
    }

    private fun createAdListener(
        handler: MBBidNativeHandler,
        placementId: String?,
        imageTaskTimeoutMillis: Int
    ): NativeListener.NativeAdListener = object : NativeListener.NativeAdListener {

        override fun onAdLoaded(nativeAds: List<Campaign?>?, adType: Int) {
            // Reads the volatile fields without locking. This is enough to drop stale callbacks;
            // publishing later re-checks isDestroyed under stateLock.
            val isCurrent = !isDestroyed && nativeHandler === handler
            if (!isCurrent) {
                logger.w("Native ad load callback ignored for stale Mintegral placement: $placementId")
                return
            }

            // A null list, an empty list or a null first entry is reported as no fill.
            val campaign = nativeAds?.firstOrNull()
            if (campaign == null) {
                logger.e("Native ad loaded with no campaigns for Mintegral placement: $placementId")
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError(
                        "Mintegral returned no native campaigns"
                    )
                )
                return
            }

            // The flag must be the Boolean true. When it is, a campaign without an app name is
            // rejected as missing assets.
            if (localExtras[KEY_IS_NATIVE_IN_AD_VIEW] == true &&
                campaign.appName.isNullOrEmpty()
            ) {
                logger.e("Native ad response is missing required assets")
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS.toCloudXError(
                        "Native ad response is missing required assets"
                    )
                )
                return
            }

            logger.d("Native ad loaded for Mintegral placement: $placementId")

            try {
                // The icon download blocks, so it runs on the executor. The result is then posted
                // to the main thread, where the views are built.
                imageExecutor.execute {
                    val drawable = fetchIcon(campaign.iconUrl, imageTaskTimeoutMillis)
                    mainHandler.post {
                        // Checked again because destroy or a newer load may have happened while
                        // the icon was being fetched.
                        if (isDestroyed || nativeHandler !== handler || listener == null) {
                            return@post
                        }

                        val mediaView = createMediaView(context, campaign).apply {
                            setNativeAd(campaign)
                        }
                        if (localExtras[KEY_VIDEO_FULLSCREEN_DISABLED] == true) {
                            mediaView.setIsAllowFullScreen(false)
                        }
                        // A videoLength of 0 or less is treated as non-video, so no nudger is
                        // created and layoutNudger is null.
                        val mediaViewLayoutNudger = // Only wrap real video ads
                            if (campaign.videoLength <= 0) {
                                null
                            } else {
                                MintegralMediaViewLayoutNudger(mediaView, logger)
                            }
                        mediaView.setOnMediaViewListener(
                            createMediaViewListener(
                                placementId = placementId,
                                layoutNudger = mediaViewLayoutNudger
                            )
                        )
                        // Started only after the media view listener holding the nudger has been
                        // attached.
                        mediaViewLayoutNudger?.start()
                        val adChoiceView = createAdChoice(context, campaign)
                        val adChoiceViewOnUi = adChoiceView.apply {
                            setCampaign(campaign)
                        }

                        val nativeAd = MintegralCloudXNativeAd(
                            nativeHandler = handler,
                            campaign = campaign,
                            mediaView = mediaView,
                            adChoiceView = adChoiceViewOnUi,
                            iconDrawable = drawable,
                            logger = logger,
                            isCurrentHandler = { nativeHandler === handler },
                            mediaViewLayoutNudger = mediaViewLayoutNudger
                        )
                        // Publish the ad only if destroy() has not run in the meantime
                        val shouldPublish = synchronized(stateLock) {
                            if (!isDestroyed) {
                                loadedAd = nativeAd
                                true
                            } else {
                                false
                            }
                        }

                        // destroy has already swapped state and will never see this ad, so its
                        // views are torn down here.
                        if (!shouldPublish) {
                            nativeAd.destroyViews()
                            return@post
                        }
                        val currentListener = listener
                        // Reads the listener once, so a concurrent destroy cannot null it between
                        // the check and the call.
                        currentListener?.onNativeAdLoaded(nativeAd, mintegralCreativeIdExtras(handler.creativeIdWithUnitId))
                    }
                }
            } catch (e: RejectedExecutionException) {
                // Raised once destroy has shut down the executor. No error is forwarded, since the
                // listener has already been cleared.
                logger.w("Native ad icon fetch skipped because adapter was destroyed")
            }
        }

        // This, the click and the impression callbacks forward without the current-handler check;
        // after destroy the listener is null, so they forward nothing.
        override fun onAdLoadError(message: String?) {
            logger.e("Native ad failed to load for Mintegral placement $placementId: $message")
            listener?.onAdError(message.toMintegralError())
        }

        override fun onAdClick(campaign: Campaign?) {
            logger.d("Native ad clicked for Mintegral placement: $placementId")
            listener?.onAdClicked()
        }

        // Frame loads are only logged and never forwarded.
        override fun onAdFramesLoaded(frames: MutableList<Frame?>?) {
            logger.d("Native ad frames loaded for Mintegral placement: $placementId")
        }

        override fun onLoggingImpression(adType: Int) {
            logger.d("Native ad impression for Mintegral placement: $placementId")
            listener?.onAdImpression()
        }
    }

    // Passes the adapter itself, so the media view listener can reach the adapter's logger and
    // state along with the nudger.
    internal fun createMediaViewListener(
        placementId: String?,
        layoutNudger: MintegralMediaViewLayoutNudger?
    ): MintegralMediaViewListener {
        return MintegralMediaViewListener(
            adapter = this,
            placementId = placementId,
            layoutNudger = layoutNudger
        )
    }

    companion object {
        /**
         * The timeout applies to the icon fetch; the other keys are read from serverExtras and
         * localExtras.
         */
        private const val DEFAULT_IMAGE_TASK_TIMEOUT_SECONDS = 10
        private const val KEY_IMAGE_TASK_TIMEOUT_SECONDS = "image_task_timeout_seconds"
        private const val KEY_VIDEO_FULLSCREEN_DISABLED = "video_disable_fullscreen"
        private const val KEY_IS_NATIVE_IN_AD_VIEW = "cloudx_is_native_in_ad_view"

        /**
         * Returns null for a null or blank URL, for a non-http(s) URL, when the loader yields no
         * bitmap, and on any exception. The bitmap is wrapped using application resources.
         */
        internal fun fetchIconDrawable(
            context: Context,
            logger: CloudXLogger,
            iconUrl: String?,
            timeoutMillis: Int
        ): Drawable? {
            if (iconUrl.isNullOrBlank()) {
                logger.d("Native ad icon URL is null or blank")
                return null
            }
            if (!isSupportedIconUrl(iconUrl)) {
                logger.w("Rejecting non-http(s) native ad icon URL: $iconUrl")
                return null
            }

            return try {
                NativeIconLoader.load(URL(iconUrl), timeoutMillis)
                    ?.let { BitmapDrawable(context.applicationContext.resources, it) }
            } catch (e: Exception) {
                logger.w("Failed to fetch native ad icon from URL: $iconUrl (${e.message})")
                null
            }
        }

        @VisibleForTesting
        internal fun isSupportedIconUrl(iconUrl: String): Boolean {
            val scheme = runCatching { URI(iconUrl).scheme }
                .getOrNull()
                ?.lowercase(Locale.US)
            return scheme == "http" || scheme == "https"
        }
    }
}
