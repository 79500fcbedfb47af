/*
 * Loads a Meta Audience Network native ad from the bid payload in adm and reports its lifecycle to
 * a CloudX native ad listener. load() reads the Meta placement id from serverExtras, picks a
 * NativeAd or NativeBannerAd through createNativeAdBase, stores it in nativeAdBase, releases the
 * instance it replaces and starts loading with a listener from createAdListener. On load, that
 * listener checks that its ad is still the current nativeAdBase and not invalidated. It then wraps
 * the ad into a MetaCloudXNativeAd, together with an AdOptionsView and, for non-banner ads, a
 * MediaView. destroy() releases the current instance and drops the listener, after which callbacks
 * reach no one.
 */
package io.cloudx.adapter.meta

import android.content.Context
import android.os.Bundle

import androidx.annotation.VisibleForTesting

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.MediaViewListener
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeBannerAd

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.toCloudXError as sdkToCloudXError

/**
 * CloudX adapter for Meta Audience Network native ads.
 */
@VisibleForTesting
internal class MetaNativeAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val localExtras: Map<String, Any?>,
    private val adm: String,
    private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXNativeAdAdapter() {

    @Volatile
    private var nativeAdBase: NativeAdBase? = null

    // One-shot guard for onAdClosed after the user opted out of the ad via the AdChoices panel.
    private var closedFired = false

    // Classifies the bid payload; returns null when Meta can't classify it.
    private fun classifyBid(metaPlacementId: String): NativeAdBase? {
        // Any exception Meta throws while parsing the payload is logged and becomes a null result,
        // so a bad adm never stops load(). The log says NativeAd because the caller falls back to
        // it.
        val base: NativeAdBase? = try {
            NativeAdBase.fromBidPayload(context, metaPlacementId, adm)
        } catch (e: Exception) {
            logger.e("Meta could not classify bid payload for $metaPlacementId; using NativeAd", e)
            return null
        }
        if (base == null) {
            logger.e("Meta returned no ad for bid payload of $metaPlacementId; using NativeAd")
        }
        return base
    }

    private fun createNativeAdBase(metaPlacementId: String): NativeAdBase {
        // Only a Boolean true takes this path; a String "true" or a missing key is not equal to
        // true, so the bid payload is classified instead. On this path the banner choice comes
        // from serverExtras and no classification is done.
        if (localExtras[KEY_IS_NATIVE_IN_AD_VIEW] == true) {
            return if (isMetaNativeBanner(serverExtras)) {
                NativeBannerAd(context, metaPlacementId)
            } else {
                NativeAd(context, metaPlacementId, buildNativeOptions())
            }
        }

        // The bid payload decides whether this renders as a Native Banner; anything that
        // can't be classified falls back to a regular NativeAd.
        val classifiedBanner = classifyBid(metaPlacementId)

        // A classified NativeBannerAd is returned as is. A classified NativeAd is destroyed and
        // replaced by a fresh NativeAd built with buildNativeOptions(), so the local video options
        // apply. Null, or any other subtype, goes to else and also gets a fresh NativeAd.
        return when (classifiedBanner) {
            is NativeBannerAd -> {
                logger.d("Meta bid payload is a Native Banner; loading NativeBannerAd for $metaPlacementId")
                classifiedBanner
            }
            is NativeAd -> {
                logger.d("Meta bid payload is a Native ad; loading NativeAd for $metaPlacementId")
                classifiedBanner.destroy()
                NativeAd(context, metaPlacementId, buildNativeOptions())
            }
            else -> NativeAd(context, metaPlacementId, buildNativeOptions())
        }
    }

    @VisibleForTesting
    internal fun buildNativeOptions(): NativeAd.NativeOptions {
        // Starts from Meta's default NativeOptions. The as? Boolean casts mean a value of another
        // type, such as the String "true", leaves that option at its default instead of throwing.
        val opts = NativeAd.NativeOptions()

        // Each option is applied only when it is set to true in localExtras.
        if ((localExtras[KEY_VIDEO_FULLSCREEN_DISABLED] as? Boolean) == true) {
            opts.setDisableFullScreen(true)
            logger.d("NativeOptions: disableFullScreen = true")
        }

        if ((localExtras[KEY_START_VIDEO_UNMUTED] as? Boolean) == true) {
            opts.setUnMuteVolume(true)
            logger.d("NativeOptions: unMuteVolume = true")
        }

        if ((localExtras[KEY_VIDEO_MEDIA_CONTROLS_HIDDEN] as? Boolean) == true) {
            opts.setHideMediaControls(true)
            logger.d("NativeOptions: hideMediaControls = true")
        }

        return opts
    }

    private fun createAdListener(metaPlacementId: String): NativeAdListener {
        return object : NativeAdListener {
            override fun onAdLoaded(ad: Ad?) {
                logger.d("Native ad loaded for Meta placement: $metaPlacementId")
                // nativeAdBase is read once, so every check below uses the same instance. It is
                // null only before a load or after destroy(), and that case is reported as no fill
                // to a listener that is still set.
                val adBase = nativeAdBase
                if (adBase == null) {
                    listener?.onAdError(
                        CloudXErrorCode.ADAPTER_NO_FILL.sdkToCloudXError("Native ad reference lost after load")
                    )
                    return
                }

                // A callback from an instance that a later load() has already replaced is ignored.
                if (ad != null && ad !== adBase) {
                    logger.d("Ignoring load callback from a replaced native ad for Meta placement: $metaPlacementId")
                    return
                }

                // An instance that Meta reports as invalidated at load time is surfaced as
                // ADAPTER_AD_EXPIRED and never wrapped.
                if (adBase.isAdInvalidated) {
                    listener?.onAdError(CloudXErrorCode.ADAPTER_AD_EXPIRED.sdkToCloudXError())
                    return
                }

                // Native Banner ads have no MediaView.
                val mediaView = if (adBase is NativeBannerAd) {
                    null
                } else {
                    MediaView(context).also {
                        it.setListener(createMediaViewListener(metaPlacementId))
                    }
                }

                val adOptionsView = AdOptionsView(context, adBase, null).apply {
                    // Fires onAdClosed at most once when the user hides or reports the ad via AdChoices.
                    setOnAdClosedListener {
                        if (!closedFired) {
                            closedFired = true
                            logger.i("User completed AdChoices opt-out (reported/hid the ad)")
                            listener?.onAdClosed()
                        }
                    }
                }

                // The lambda reads nativeAdBase on each call, not once here. So it returns true
                // only while this instance is still current, and turns false after a later load()
                // replaces it or destroy() clears it.
                val cloudXAd = MetaCloudXNativeAd(
                    adBase,
                    mediaView,
                    adOptionsView,
                    logger,
                ) { nativeAdBase === adBase }
                listener?.onNativeAdLoaded(cloudXAd)
            }

            /**
             * Load failures are forwarded through toCloudXError. The error may be null, in which
             * case the log shows null for both message and code.
             */
            override fun onError(ad: Ad?, error: AdError?) {
                logger.e("Native ad error for Meta placement $metaPlacementId: ${error?.errorMessage} (${error?.errorCode})")
                listener?.onAdError(error.toCloudXError())
            }

            /**
             * Impressions and clicks are forwarded unchanged, while media downloads and every
             * MediaViewListener callback are only logged.
             */
            override fun onLoggingImpression(ad: Ad?) {
                logger.d("Native ad impression for Meta placement: $metaPlacementId")
                listener?.onAdImpression()
            }

            override fun onMediaDownloaded(ad: Ad?) {
                logger.d("Native ad media downloaded for Meta placement: $metaPlacementId")
            }

            override fun onAdClicked(ad: Ad?) {
                logger.d("Native ad clicked for Meta placement: $metaPlacementId")
                listener?.onAdClicked()
            }
        }
    }

    /**
     * Attached only to the MediaView of a non-banner ad. Every callback just logs, so video events
     * never reach the CloudX listener.
     */
    private fun createMediaViewListener(placementId: String): MediaViewListener {
        return object : MediaViewListener {
            override fun onPlay(mediaView: MediaView?) {
                logger.d("Native ad video playing for Meta placement: $placementId")
            }

            override fun onVolumeChange(mediaView: MediaView?, volume: Float) {
                logger.d("Native ad video volume changed to $volume for Meta placement: $placementId")
            }

            override fun onPause(mediaView: MediaView?) {
                logger.d("Native ad video paused for Meta placement: $placementId")
            }

            override fun onComplete(mediaView: MediaView?) {
                logger.d("Native ad video completed for Meta placement: $placementId")
            }

            override fun onEnterFullscreen(mediaView: MediaView?) {
                logger.d("Native ad video entered fullscreen for Meta placement: $placementId")
            }

            override fun onExitFullscreen(mediaView: MediaView?) {
                logger.d("Native ad video exited fullscreen for Meta placement: $placementId")
            }

            override fun onFullscreenBackground(mediaView: MediaView?) {
                logger.d("Native ad fullscreen video went to background for Meta placement: $placementId")
            }

            override fun onFullscreenForeground(mediaView: MediaView?) {
                logger.d("Native ad fullscreen video came to foreground for Meta placement: $placementId")
            }
        }
    }

    override fun load(params: CloudXAdapterLoadParams) {
        val metaPlacementId = getMetaPlacementId(serverExtras)
        // An empty or missing placement id ends here with ADAPTER_INVALID_SERVER_EXTRAS, before
        // any instance is created, so the nativeAdBase from an earlier load stays in place.
        if (metaPlacementId.isNullOrEmpty()) {
            logger.e("Meta placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.sdkToCloudXError("Meta placement ID is null or empty")
            )
            return
        }

        logger.d("Loading native ad for Meta placement: $metaPlacementId")

        // The new instance is created and assigned before the old one is released, so callbacks
        // from the old one already fail the identity check in onAdLoaded.
        val previousAdBase = nativeAdBase
        val adBase = createNativeAdBase(metaPlacementId)
        nativeAdBase = adBase
        // Any instance from an earlier load() is released once it has been replaced.
        previousAdBase?.unregisterView()
        previousAdBase?.destroy()

        // Pre-size the icon view to PRELOADED_ICON_SIZE_DP, converted to pixels.
        val iconPx = (PRELOADED_ICON_SIZE_DP * context.resources.displayMetrics.density).toInt()
        // Example: at density 2.625, iconPx = (40 * 2.625).toInt() = 105, used for both width and
        // height; toInt truncates, so a density of 1.33 gives 53.2 and then 53. A new
        // NativeAdListener is built for each load, and withBid passes adm, so the ad loads from
        // the same payload that was classified.
        val loadConfig = adBase.buildLoadAdConfig()
            .withAdListener(createAdListener(metaPlacementId))
            .withMediaCacheFlag(NativeAdBase.MediaCacheFlag.ALL)
            .withPreloadedIconView(iconPx, iconPx)
            .withBid(adm)
            .build()
        // Results arrive later through the listener from createAdListener; load() itself returns
        // without reporting success.
        adBase.loadAd(loadConfig)
    }

    companion object {
        /**
         * KEY_IS_NATIVE_IN_AD_VIEW is private, while the three video option keys are visible
         * outside the class. All four are looked up in localExtras and act only on a Boolean true.
         */
        private const val KEY_IS_NATIVE_IN_AD_VIEW = "cloudx_is_native_in_ad_view"
        const val KEY_START_VIDEO_UNMUTED = "video_start_unmuted"
        const val KEY_VIDEO_FULLSCREEN_DISABLED = "video_disable_fullscreen"
        const val KEY_VIDEO_MEDIA_CONTROLS_HIDDEN = "video_hide_media_controls"
        private const val PRELOADED_ICON_SIZE_DP = 40
    }

    /**
     * Unregisters and destroys the current instance, then clears nativeAdBase and listener.
     * Afterwards Meta callbacks find no listener, the wrapped ad's check returns false, and a
     * second destroy() only logs.
     */
    override fun destroy() {
        val metaPlacementId = getMetaPlacementId(serverExtras)
        logger.d("Destroying native ad for Meta placement: $metaPlacementId")
        nativeAdBase?.unregisterView()
        nativeAdBase?.destroy()
        nativeAdBase = null
        listener = null
    }
}
