package io.cloudx.adapter.googlecommon

/** One Google ad unit that the app prefetches, as the adapter's init data names it. */
data class PlacementConfig(
    val adUnitId: String,
    val format: PlacementFormat,
    val type: PlacementType,
    /** How many ads a full-screen placement keeps ready. */
    val bufferSize: Int = 1,
)

enum class PlacementFormat { Banner, Mrec, Native, Interstitial, Rewarded, AppOpen }

/** Which Google service serves the ad unit: Ad Manager or AdMob. */
enum class PlacementType { Gam, AdMob }

/** Why a waterfall load failed, from Google's error code. */
enum class LoadErrorKind { NoFill, Network, InvalidRequest, Internal }

/** The fill that a load or preload got: who won the waterfall, and which creative. */
interface LoadedAdResponse {
    val winnerSourceName: String?
    val winnerInstanceName: String?
    val mediationGroupName: String?
    val creativeId: String?
    val responseId: String?
    val adUnitId: String?
}

/** Loads one ad of one placement at a time; the prefetch worker owns it until it hands the ad out. */
interface WaterfallAdLoader<out T> {
    fun load(callbacks: AdLoadCallbacks<T>)
    fun pause()
    fun resume()
    /** The loaded ad is being handed out: the loader stops reporting its events. */
    fun detachForServe()
    fun destroy()
}

/**
 * Hears one load. Loaders that read the fill's response report through the three-argument forms,
 * which come down to the plain ones unless a listener wants the response.
 */
interface AdLoadCallbacks<in T> {
    fun onLoaded(ad: T)
    fun onFailed(message: String)

    fun onLoaded(loader: WaterfallAdLoader<*>, ad: T, response: LoadedAdResponse) = onLoaded(ad)

    fun onFailed(loader: WaterfallAdLoader<*>, kind: LoadErrorKind, response: LoadedAdResponse) =
        onFailed("$kind (response ${response.responseId})")
}

/** A full-screen placement's preload, as Google's preloaders take it. */
data class PreloadConfig(val type: PlacementType, val adUnitId: String, val bufferSize: Int)

interface PreloadEvents {
    fun onAdPreloaded(id: String)
    fun onAdsExhausted(id: String)
    fun onAdFailedToPreload(id: String, message: String)
}

/** One of Google's full-screen preloaders (interstitial, rewarded, app-open), by preload id. */
interface GmaPreloaderFacade {
    fun start(preloadId: String, config: PreloadConfig, events: PreloadEvents): Boolean
    fun isAdAvailable(preloadId: String): Boolean
    /** A ready ad, handed out once; null when none is ready. */
    fun poll(preloadId: String): Any?
    fun latestResponse(preloadId: String): LoadedAdResponse?
    fun destroy(preloadId: String): Boolean
    fun destroyAll()
}
