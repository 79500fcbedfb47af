package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import io.cloudx.adapter.googlecommon.AdLoadCallbacks
import io.cloudx.adapter.googlecommon.WaterfallAdLoader
import io.cloudx.sdk.CloudXLogger

/**
 * GAM-/AdMob-shared [WaterfallAdLoader] over a [BaseAdView]; each load builds
 * its request through [requestFactory].
 */
class AdViewLoader(
    val adView: BaseAdView,
    private val logger: CloudXLogger,
    private val requestFactory: () -> AdRequest = {
        AdRequest.Builder()
            .setRequestAgent("cloudx")
            .build()
    }
) : WaterfallAdLoader<BaseAdView> {

    // Each call replaces the view's listeners, so only the most recent callbacks receive load
    // results. The paid-event listener only logs.
    override fun load(callbacks: AdLoadCallbacks<BaseAdView>) {
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                callbacks.onLoaded(adView)
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                callbacks.onFailed("code=${error.code} ${error.message}")
            }
        }
        adView.onPaidEventListener = OnPaidEventListener { value ->
            logger.d(
                "[${adView.adUnitId}] OnPaidEvent valueMicros=${value.valueMicros} " +
                    "currency=${value.currencyCode} precision=${value.precisionType}"
            )
        }
        // Both listeners are installed before the request is issued, so they are already in place
        // when the load starts.
        adView.loadAd(requestFactory())
    }

    /** Best-effort pause of the view. */
    override fun pause() {
        runCatching { adView.pause() }
            .onFailure { logger.w("[${adView.adUnitId}] pause failed: ${it.message}") }
    }

    /** Best-effort resume of the view. */
    override fun resume() {
        runCatching { adView.resume() }
            .onFailure { logger.w("[${adView.adUnitId}] resume failed: ${it.message}") }
    }

    /** Swaps in a no-op listener so the served view no longer reports to the loader. Best-effort. */
    override fun detachForServe() {
        runCatching { adView.adListener = NoOpAdListener }
            .onFailure { logger.w("[${adView.adUnitId}] detachForServe failed: ${it.message}") }
    }

    override fun destroy() {
        // Detach the listener first so late callbacks are dropped, then free the view.
        runCatching { adView.adListener = NoOpAdListener }
            .onFailure { logger.w("[${adView.adUnitId}] destroy detach failed: ${it.message}") }
        // This call is not wrapped, so unlike the listener swap above, a failure here reaches the
        // caller.
        adView.destroy()
    }

    private companion object {
        /**
         * One shared instance with no overrides, so every callback that reaches it is ignored.
         */
        private val NoOpAdListener = object : AdListener() {}
    }
}
