/*
 * Loads one native ad through a GMA AdLoader and reports the result to the waterfall's
 * AdLoadCallbacks. load builds the loader through buildFn, which by default is realBuild and also
 * issues the request. It passes an inner callback object that wraps a loaded NativeAd in a
 * GwNativeAd, stores it in held and marks this loader as its owner. Impression and click events
 * reach the same object and go to whatever handlers held carries at that moment. destroy undoes
 * ownership and releases the ad; pause, resume and detachForServe do nothing.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import android.content.Context
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.nativead.NativeAd
import io.cloudx.adapter.googlecommon.AdLoadCallbacks
import io.cloudx.adapter.googlecommon.WaterfallAdLoader
import io.cloudx.sdk.CloudXLogger

/**
 * Manages the lifecycle of a single GMA [AdLoader] for a native ad.
 */
class NativeLoader(
    private val context: Context,
    private val adUnitId: String,
    private val logger: CloudXLogger,
    private val requestFactory: () -> AdRequest = { AdRequest.Builder().setRequestAgent("cloudx").build() },
    private val buildFn: (
        context: Context,
        adUnitId: String,
        request: AdRequest,
        callbacks: NativeLoadCallbacks,
    ) -> AdLoader = Companion::realBuild,
) : WaterfallAdLoader<GwNativeAd> {

    override fun load(callbacks: AdLoadCallbacks<in GwNativeAd>) {
        // A fresh AdRequest comes from requestFactory on each call. With the default buildFn,
        // loadAd is issued inside this call, before gmaLoader is assigned below.
        val gmaLoader = buildFn(
            context,
            adUnitId,
            requestFactory(),
            object : NativeLoadCallbacks {
                override fun onNativeLoaded(ad: NativeAd) {
                    // owner links the wrapper back to this loader, and destroy sets it to null
                    // again.
                    val holder = GwNativeAd(ad).also { it.owner = this@NativeLoader }
                    held = holder
                    // On success, adapter details come from the ad's own responseInfo. On failure
                    // they come from the error's responseInfo, which may be null.
                    val adapterResponse = AdapterResponseReader.extract(ad.responseInfo)
                    callbacks.onLoaded(this@NativeLoader, holder, adapterResponse)
                }

                override fun onFailed(errorCode: Int, responseInfo: ResponseInfo?) {
                    // The raw GMA integer code is converted by toLoadErrorKind before it reaches
                    // the waterfall callbacks.
                    callbacks.onFailed(
                        this@NativeLoader,
                        toLoadErrorKind(errorCode),
                        AdapterResponseReader.extract(responseInfo),
                    )
                }

                override fun onImpression() {
                    // An event that arrives while held is null, or while no handler is set, is
                    // ignored.
                    held?.onImpression?.invoke()
                }

                override fun onClick() {
                    held?.onClick?.invoke()
                }
            },
        )
        this.gmaLoader = gmaLoader
    }

    override fun pause() {}
    override fun resume() {}

    override fun destroy() {
        // Ownership is cleared before the NativeAd is destroyed. A second destroy finds held null
        // and only logs.
        held?.owner = null
        held?.ad?.destroy()
        held = null
        gmaLoader = null
        logger.d("[$adUnitId] NativeLoader destroy (NativeAd destroyed)")
    }

    // Nothing is detached, so the ad stays in held and is still released by destroy.
    override fun detachForServe() {}

    private var gmaLoader: AdLoader? = null
    private var held: GwNativeAd? = null

    private companion object {
        fun realBuild(
            context: Context,
            adUnitId: String,
            request: AdRequest,
            callbacks: NativeLoadCallbacks,
        ): AdLoader {
            // The listener carries failure, click and impression events; the loaded ad itself
            // arrives through forNativeAd.
            val adListener = object : com.google.android.gms.ads.AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    callbacks.onFailed(adError.code, adError.responseInfo)
                }
                override fun onAdClicked() { callbacks.onClick() }
                override fun onAdImpression() { callbacks.onImpression() }
            }
            val loader = AdLoader.Builder(context, adUnitId)
                .forNativeAd { nativeAd -> callbacks.onNativeLoaded(nativeAd) }
                .withAdListener(adListener)
                .build()
            loader.loadAd(request)
            return loader
        }
    }
}
