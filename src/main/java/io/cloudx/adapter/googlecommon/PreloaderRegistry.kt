package io.cloudx.adapter.googlecommon

import io.cloudx.sdk.CloudXLogger
import java.util.concurrent.ConcurrentHashMap

/**
 * Starts Google's preloaders for the full-screen placements and hands their ready ads out. Each
 * placement is preloaded under its ad unit id, the id its facade reports fills by.
 */
class PreloaderRegistry(
    private val facades: Map<PlacementFormat, GmaPreloaderFacade>,
    private val logger: CloudXLogger,
) {
    private val started = ConcurrentHashMap<String, PlacementFormat>()

    private val events = object : PreloadEvents {
        override fun onAdPreloaded(id: String) = logger.d("[$id] preloaded")
        override fun onAdsExhausted(id: String) = logger.d("[$id] preloaded ads exhausted")
        override fun onAdFailedToPreload(id: String, message: String) = logger.w("[$id] preload failed: $message")
    }

    /** Placements of formats without a facade are left to others. */
    fun startAll(placements: List<PlacementConfig>) {
        for (placement in placements) {
            val facade = facades[placement.format] ?: continue
            val id = placement.adUnitId
            if (facade.start(id, PreloadConfig(placement.type, id, placement.bufferSize), events)) {
                started[id] = placement.format
            } else {
                logger.w("[$id] preload of ${placement.format} not started")
            }
        }
    }

    /** A ready ad of [format] from [adUnitId], or from any of the format's placements when it is null. */
    fun poll(format: PlacementFormat, adUnitId: String?): Any? {
        val facade = facades[format] ?: return null
        return started.keys
            .filter { started[it] == format && (adUnitId == null || it == adUnitId) }
            .firstNotNullOfOrNull { facade.poll(it) }
    }

    fun shutdown() {
        started.clear()
        facades.values.forEach { it.destroyAll() }
    }
}
