package io.cloudx.sdk.internal.time

import io.cloudx.sdk.internal.common.service.TimeProviderService

/**
 * Server-anchored time: after [sync], [now] is the server's time then plus the monotonic time
 * since, so a wrong device clock does not move it. Before any sync it is the device's clock.
 */
internal class TrustedClock(private val timeProvider: TimeProviderService = TimeProviderService()) {
    @Volatile
    private var anchor: Pair<Long, Long>? = null

    fun sync(serverTimeMs: Long) {
        anchor = serverTimeMs to timeProvider.elapsedRealtime()
    }

    fun now(): Long {
        val (serverTimeMs, elapsedAtSync) = anchor ?: return timeProvider.currentTime()
        return serverTimeMs + (timeProvider.elapsedRealtime() - elapsedAtSync)
    }
}
