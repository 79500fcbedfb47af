package io.cloudx.adapter.googlecommon

import android.os.SystemClock
import io.cloudx.sdk.CloudXLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps one ad ready for each banner, MREC and native placement. Each is loaded through a
 * [WaterfallAdLoader] from [loaderFactory]; a failed load is retried after a delay that doubles up
 * to [RETRY_MAX_MS]. [take] hands a ready ad out and loads the placement's next one at once; an ad
 * older than [AD_TTL_MS] is dropped instead. Paused, the worker starts no load. Main thread only.
 */
class GooglePrefetchWorker(
    placements: List<PlacementConfig>,
    private val logger: CloudXLogger,
    private val scope: CoroutineScope,
    private val loaderFactory: (PlacementConfig) -> WaterfallAdLoader<*>,
    private val now: () -> Long = SystemClock::elapsedRealtime,
) {
    private class Slot(val config: PlacementConfig) {
        var loader: WaterfallAdLoader<*>? = null
        var ad: Any? = null
        var loadedAtMs = 0L
        var failures = 0
        var retry: Job? = null
    }

    private val slots = placements.map(::Slot)
    private var running = false
    private var paused = false

    fun start() {
        running = true
        slots.forEach(::load)
    }

    /** The ready ad of a [format] placement, of [adUnitId] when given; null when none is ready. */
    fun take(format: PlacementFormat, adUnitId: String?): Any? {
        val slot = slots.firstOrNull {
            it.ad != null && it.config.format == format && (adUnitId == null || it.config.adUnitId == adUnitId)
        } ?: return null
        val ad = slot.ad
        val loader = slot.loader
        slot.ad = null
        slot.loader = null
        val fresh = now() - slot.loadedAtMs < AD_TTL_MS
        if (fresh) {
            loader?.detachForServe()
        } else {
            logger.d("[${slot.config.adUnitId}] prefetched ad expired; loading a new one")
            loader?.destroy()
        }
        load(slot)
        return if (fresh) ad else take(format, adUnitId)
    }

    fun pauseAll() {
        paused = true
        slots.forEach { it.loader?.pause() }
    }

    fun resumeAll() {
        paused = false
        slots.forEach { if (it.loader == null && it.retry == null) load(it) else it.loader?.resume() }
    }

    fun shutdown() {
        running = false
        scope.cancel()
        slots.forEach {
            it.retry = null
            it.loader?.destroy()
            it.loader = null
            it.ad = null
        }
    }

    private fun load(slot: Slot) {
        if (!running || paused) return
        val loader = loaderFactory(slot.config)
        slot.loader = loader
        loader.load(object : AdLoadCallbacks<Any?> {
            override fun onLoaded(ad: Any?) {
                if (slot.loader !== loader) return
                slot.ad = ad
                slot.loadedAtMs = now()
                slot.failures = 0
                logger.d("[${slot.config.adUnitId}] ${slot.config.format} prefetched")
            }

            override fun onFailed(message: String) {
                if (slot.loader !== loader) return
                loader.destroy()
                slot.loader = null
                val delayMs = (RETRY_BASE_MS shl slot.failures.coerceAtMost(RETRY_DOUBLINGS)).coerceAtMost(RETRY_MAX_MS)
                slot.failures++
                logger.w("[${slot.config.adUnitId}] prefetch failed ($message); retrying in $delayMs ms")
                slot.retry = scope.launch {
                    delay(delayMs)
                    slot.retry = null
                    load(slot)
                }
            }
        })
    }

    companion object {
        /** Google's ads are not to be shown an hour after they loaded. */
        const val AD_TTL_MS = 60 * 60 * 1000L
        const val RETRY_BASE_MS = 5_000L
        const val RETRY_MAX_MS = 5 * 60 * 1000L
        private const val RETRY_DOUBLINGS = 6
    }
}
