package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Where the ad unit screen's test ad stands: idle, loading, loaded (and for full-screen formats
 * waiting to be shown) or showing, the result of the last load and a log of its events.
 */
internal class DebuggerTestAdController(private val uptimeMillis: () -> Long) {

    enum class Phase { Idle, Loading, Loaded, Showing }

    sealed class LoadResult {
        data class Filled(
            val networkName: String,
            val revenue: Double,
            val latencyMs: Long?,
            val networkPlacement: String?,
        ) : LoadResult()

        data class Failed(val error: CloudXError, val latencyMs: Long?) : LoadResult()
    }

    data class Status(
        val phase: Phase = Phase.Idle,
        val result: LoadResult? = null,
        /** A loaded full-screen ad that has not been shown yet. */
        val awaitsShow: Boolean = false,
        /** Newest first, each with its time since the load started. */
        val events: List<String> = emptyList(),
    ) {
        /** A new load may start unless one is running, an ad is on screen or waits to be shown. */
        val canLoad: Boolean get() = phase == Phase.Idle || (phase == Phase.Loaded && !awaitsShow)
        val canShow: Boolean get() = phase == Phase.Loaded && awaitsShow
    }

    private val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status.asStateFlow()

    private var loadStartedAt: Long? = null

    fun onLoadStarted() {
        loadStartedAt = uptimeMillis()
        _status.update { it.copy(phase = Phase.Loading, awaitsShow = false) }
        event("Load started")
    }

    /** A fill; [awaitsShow] when the format shows full screen on request. */
    fun onLoaded(ad: CloudXAd, awaitsShow: Boolean) {
        val result = LoadResult.Filled(ad.networkName, ad.revenue, latency(), ad.networkPlacement)
        _status.update { it.copy(phase = Phase.Loaded, result = result, awaitsShow = awaitsShow) }
        event("Loaded from ${ad.networkName}")
    }

    fun onLoadFailed(error: CloudXError) {
        val result = LoadResult.Failed(error, latency())
        _status.update { it.copy(phase = Phase.Idle, result = result, awaitsShow = false) }
        event("Load failed: ${error.formattedMessage}")
    }

    fun onShowStarted() {
        _status.update { it.copy(phase = Phase.Showing, awaitsShow = false) }
        event("Show requested")
    }

    /** The shown ad closed or could not show; the next load may start. */
    fun onShowEnded(what: String) {
        _status.update { it.copy(phase = Phase.Idle, awaitsShow = false) }
        event(what)
    }

    fun event(what: String) {
        val at = loadStartedAt?.let { "+${uptimeMillis() - it} ms " }.orEmpty()
        _status.update { it.copy(events = listOf(at + what) + it.events) }
    }

    private fun latency(): Long? = loadStartedAt?.let { uptimeMillis() - it }
}
