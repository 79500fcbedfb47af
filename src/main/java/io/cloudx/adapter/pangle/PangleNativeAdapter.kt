/*
 * Loads a Pangle native ad from bid markup and hands it to a CloudX listener with its icon already
 * fetched. load checks the adapter's state and the placement ID, then starts the Pangle load off
 * the main thread. The load listener checks the returned ad, fetches its icon on the single image
 * executor, and posts the result to the main thread, where the wrapped ad is delivered.
 * isDestroyed, nativeAd and listener are shared across these threads, and deliveredAd is swapped
 * under stateLock. After destroy, the executor is shut down and pending work is dropped.
 */
package io.cloudx.adapter.pangle

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.annotation.VisibleForTesting
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdLoadListener
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeRequest
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

/**
 * The default fetchIcon calls fetchIconDrawable. imageExecutor is single-threaded and runs both
 * main-thread load hand-offs and icon fetches, one at a time in submission order.
 */
class PangleNativeAdapter(
    private val context: Context,
    private val adUnitId: String,
    private val serverExtras: Bundle,
    private val localExtras: Map<String, Any?>,
    private val adm: String,
    @Volatile private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
    private val fetchIcon: (String?, Int) -> Drawable? = { iconUrl, timeoutMillis ->
        fetchIconDrawable(context, logger, iconUrl, timeoutMillis)
    },
    private val imageExecutor: ExecutorService = Executors.newSingleThreadExecutor(),
) : CloudXNativeAdAdapter() {
    // Set once in destroy, inside stateLock, and never reset. Each asynchronous hop checks it
    // before it acts.
    @Volatile
    private var isDestroyed = false
    // Icon results are posted here, so onNativeAdLoaded is always called on the main thread.
    private val mainHandler = Handler(Looper.getMainLooper())
    // Guards deliveredAd and the isDestroyed change in destroy, so a delivery either sees the flag
    // and aborts or is stored where destroy will clear it.
    private val stateLock = Any()

    // Latest loaded Pangle ad, compared by identity. A pending icon callback delivers only while
    // this still refers to its own ad.
    @Volatile
    private var nativeAd: PAGNativeAd? = null

    // Last ad handed to the listener, read and written only under stateLock. Its icon is cleared
    // when it is replaced or the adapter is destroyed.
    private var deliveredAd: PangleCloudXNativeAd? = null

    override val loadThreadRequirement: CloudXAdapterThreadRequirement =
        CloudXAdapterThreadRequirement.BACKGROUND

    override fun load(params: CloudXAdapterLoadParams) {
        if (isDestroyed) {
            logger.w("Native ad load skipped because adapter was destroyed")
            return
        }

        val panglePlacementId = getPanglePlacementId(serverExtras)
        if (panglePlacementId.isNullOrEmpty()) {
            val errorMessage = "Pangle placement ID is null or empty for ad unit: $adUnitId"
            logger.e(errorMessage)
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(errorMessage))
            return
        }

        logger.d("Loading native ad for Pangle placement: $panglePlacementId (adUnit: $adUnitId)")
        // Bundle.getInt falls back to the default when the key is absent, so 10 seconds becomes
        // 10000 ms. A server value of 3 gives 3000.
        val imageTaskTimeoutMillis = TimeUnit.SECONDS.toMillis(
            serverExtras.getInt(
                KEY_IMAGE_TASK_TIMEOUT_SECONDS,
                DEFAULT_IMAGE_TASK_TIMEOUT_SECONDS
            ).toLong()
        ).toInt()
        val request = PAGNativeRequest().apply {
            adString = adm
        }
        val loadListener = createLoadListener(panglePlacementId, imageTaskTimeoutMillis)

        // Move the load off the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                // The flag is checked again inside the task because destroy may run before the
                // task starts. Once shutdownNow has run, execute throws
                // RejectedExecutionException, which is treated as destroyed.
                imageExecutor.execute {
                    if (isDestroyed) {
                        logger.w("Native ad load skipped because adapter was destroyed")
                        return@execute
                    }
                    startLoad(panglePlacementId, request, loadListener)
                }
            } catch (_: RejectedExecutionException) {
                logger.w("Native ad load skipped because adapter was destroyed")
            }
        } else {
            // The caller is already off the main thread, so the load starts directly on it.
            startLoad(panglePlacementId, request, loadListener)
        }
    }

    private fun createLoadListener(
        panglePlacementId: String,
        imageTaskTimeoutMillis: Int
    ) = object : PAGNativeAdLoadListener {
        // A destroyed adapter returns with no callback. A null ad reports no fill, and missing
        // data reports missing assets.
        override fun onAdLoaded(ad: PAGNativeAd?) {
            if (isDestroyed) {
                return
            }

            if (ad == null) {
                logger.e("Native ad loaded but ad object is null for placement: $panglePlacementId")
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("Pangle returned null native ad")
                )
                return
            }

            val nativeAdData = ad.nativeAdData
            // Only a Boolean true enables the title check. An absent key or any other value skips
            // it.
            val isMissingRequiredAssets = localExtras[KEY_IS_NATIVE_IN_AD_VIEW] == true &&
                nativeAdData?.title.isNullOrEmpty()
            if (nativeAdData == null || isMissingRequiredAssets) {
                logger.e("Native ad response is missing required assets")
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS.toCloudXError(
                        "Native ad response is missing required assets"
                    )
                )
                return
            }

            logger.d("Native ad loaded for Pangle placement: $panglePlacementId")
            // This is stored before the icon fetch, so a later load replaces it and turns this
            // fetch's result stale.
            nativeAd = ad

            try {
                imageExecutor.execute {
                    // A null drawable does not block delivery; the ad is delivered without an
                    // icon.
                    val iconDrawable = fetchIcon(nativeAdData.icon?.imageUrl, imageTaskTimeoutMillis)
                    mainHandler.post {
                        // Drop results for a destroyed adapter or a superseded ad.
                        if (isDestroyed || nativeAd !== ad || listener == null) {
                            return@post
                        }

                        // isCurrentAd lets the wrapped ad check later whether it is still the
                        // adapter's latest ad.
                        val cloudXNativeAd = PangleCloudXNativeAd(
                            nativeAdRef = ad,
                            panNativeAdData = nativeAdData,
                            iconDrawable = iconDrawable,
                            interactionListener = createInteractionListener(panglePlacementId),
                            logger = logger,
                            isCurrentAd = { nativeAd === ad },
                        )
                        // isDestroyed is checked again under the lock because destroy may have run
                        // after the check above. If destroy ran first, this ad is neither stored
                        // nor delivered. The replaced ad's icon is cleared outside the lock.
                        val previousDeliveredAd = synchronized(stateLock) {
                            if (isDestroyed) {
                                return@post
                            }
                            val replacedAd = deliveredAd
                            deliveredAd = cloudXNativeAd
                            replacedAd
                        }
                        previousDeliveredAd?.clearIcon()
                        listener?.onNativeAdLoaded(cloudXNativeAd)
                    }
                }
            } catch (_: RejectedExecutionException) {
                logger.w("Native ad icon fetch skipped because adapter was destroyed")
            }
        }

        // There is no destroyed check here. An error is reported only while listener is non-null,
        // and destroy sets it to null.
        override fun onError(code: Int, message: String?) {
            logger.e("Native ad failed to load for Pangle placement $panglePlacementId: code=$code, message=$message")
            listener?.onAdError(toPangleCloudXError(code, message))
        }
    }

    // Pangle user data is set before every load. Exceptions thrown synchronously become
    // ADAPTER_INTERNAL_ERROR, while load failures that come back later arrive through onError.
    private fun startLoad(
        panglePlacementId: String,
        request: PAGNativeRequest,
        loadListener: PAGNativeAdLoadListener,
    ) {
        try {
            PAGConfig.setUserData(pangleMediationUserData())
            PAGNativeAd.loadAd(panglePlacementId, request, loadListener)
        } catch (e: Exception) {
            logger.e("Native ad load failed to start for Pangle placement $panglePlacementId", e)
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Pangle native load failed: ${e.message}")
            )
        }
    }

    // The flag is set and the delivered ad is taken under the lock, then references are dropped.
    // shutdownNow interrupts a running fetch and discards queued tasks. Callbacks already posted
    // to mainHandler still run, but they exit on isDestroyed.
    override fun destroy() {
        logger.d(
            "Destroying native ad for Pangle placement: ${
                getPanglePlacementId(
                    serverExtras
                )
            }"
        )
        val previousDeliveredAd = synchronized(stateLock) {
            isDestroyed = true
            deliveredAd.also { deliveredAd = null }
        }
        previousDeliveredAd?.clearIcon()
        nativeAd = null
        listener = null
        imageExecutor.shutdownNow()
    }

    // listenerProvider reads the listener on each call, so interaction callbacks stop reaching it
    // once destroy sets it to null.
    private fun createInteractionListener(panglePlacementId: String): PangleInteractionListener {
        return PangleInteractionListener(
            adUnitId = adUnitId,
            logger = logger,
            listenerProvider = { listener },
            tagLogPrefix = TAG_LOG_PREFIX,
            placementId = panglePlacementId,
        )
    }

    companion object {
        private const val KEY_IS_NATIVE_IN_AD_VIEW = "cloudx_is_native_in_ad_view"
        private const val KEY_IMAGE_TASK_TIMEOUT_SECONDS = "image_task_timeout_seconds"
        private const val DEFAULT_IMAGE_TASK_TIMEOUT_SECONDS = 10

        /**
         * Returns null for a blank or unsupported URL, when NativeIconLoader.load returns null, or
         * when any exception is thrown. A bitmap is wrapped using the application context's
         * resources.
         */
        internal fun fetchIconDrawable(
            context: Context,
            logger: CloudXLogger,
            iconUrl: String?,
            timeoutMillis: Int,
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
                NativeIconLoader.load(URL(iconUrl), timeoutMillis)?.let { bitmap ->
                    BitmapDrawable(context.applicationContext.resources, bitmap)
                }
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
