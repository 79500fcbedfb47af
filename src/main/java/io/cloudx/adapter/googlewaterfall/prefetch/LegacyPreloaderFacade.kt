/*
 * Adapts injected preload functions to GmaPreloaderFacade. start builds a PreloadConfiguration
 * from the placement's ad unit, network request and buffer size, and passes a callback to startFn.
 * That callback records each preloaded fill in a shared map before forwarding the event.
 * Availability and polling pass straight through, while both destroy calls clear map entries
 * before delegating.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.preload.PreloadCallbackV2
import com.google.android.gms.ads.preload.PreloadConfiguration
import io.cloudx.adapter.googlecommon.GmaPreloaderFacade
import io.cloudx.adapter.googlecommon.LoadedAdResponse
import io.cloudx.adapter.googlecommon.PlacementType
import io.cloudx.adapter.googlecommon.PreloadConfig
import io.cloudx.adapter.googlecommon.PreloadEvents
import java.util.concurrent.ConcurrentHashMap

/**
 * [GmaPreloaderFacade] over `PreloadCallbackV2`. Holds the latest fill per preload id
 * so [latestResponse] can report it.
 */
class LegacyPreloaderFacade(
    private val startFn: (preloadId: String, configuration: PreloadConfiguration, callback: PreloadCallbackV2) -> Boolean,
    private val isAdAvailableFn: (preloadId: String) -> Boolean,
    private val pollFn: (preloadId: String) -> Any?,
    private val destroyFn: (preloadId: String) -> Boolean,
    private val destroyAllFn: () -> Unit
) : GmaPreloaderFacade {

    /**
     * Written by SDK callbacks and read by latestResponse; holds one fill per preload id, and each
     * new preload overwrites the last.
     */
    private val fills = ConcurrentHashMap<String, AdapterResponseReader.ExtractedFill>()

    override fun start(preloadId: String, config: PreloadConfig, events: PreloadEvents): Boolean {
        val request = when (config.type) {
            // Same type-to-source mapping as adSource(), picking the network's AdRequest.
            PlacementType.Gam -> GamSource.request()
            PlacementType.AdMob -> AdMobSource.request()
        }
        val configuration = PreloadConfiguration.Builder(config.adUnitId)
            .setAdRequest(request)
            .setBufferSize(config.bufferSize)
            .build()
        val callback = object : PreloadCallbackV2() {
            override fun onAdPreloaded(id: String, responseInfo: ResponseInfo?) {
                // Stored before events.onAdPreloaded so a listener calling latestResponse already
                // sees this fill; a null responseInfo still stores an all-null fill.
                fills[id] = AdapterResponseReader.extract(responseInfo)
                events.onAdPreloaded(id)
            }

            override fun onAdsExhausted(id: String) {
                // Drop the stale fill; the next onAdPreloaded refills it.
                fills.remove(id)
                events.onAdsExhausted(id)
            }

            override fun onAdFailedToPreload(id: String, error: AdError) {
                // A failure leaves any stored fill in place; the error is flattened to "code=N
                // message".
                events.onAdFailedToPreload(id, "code=${error.code} ${error.message}")
            }
        }
        // The SDK preload is registered under preloadId.
        return startFn(preloadId, configuration, callback)
    }

    override fun isAdAvailable(preloadId: String): Boolean = isAdAvailableFn(preloadId)

    override fun poll(preloadId: String): Any? = pollFn(preloadId)

    override fun latestResponse(preloadId: String): LoadedAdResponse? = fills[preloadId]

    override fun destroy(preloadId: String): Boolean {
        // The entry is dropped even if destroyFn returns false.
        fills.remove(preloadId)
        return destroyFn(preloadId)
    }

    override fun destroyAll() {
        fills.clear()
        destroyAllFn()
    }
}
