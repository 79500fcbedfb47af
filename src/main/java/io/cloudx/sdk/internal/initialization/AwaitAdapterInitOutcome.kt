package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import kotlin.time.TimeSource

/**
 * Awaits the conclusion of an adapter's init and reports the elapsed time and
 * whether the init failed as an [AdapterInitOutcome].
 */
internal suspend fun awaitAdapterInitOutcome(
    adapterReadiness: AdapterReadinessRegistry,
    network: AdNetwork,
): AdapterInitOutcome {
    // The mark is taken before suspending so the elapsed time covers the whole wait; a monotonic
    // source ignores wall-clock changes.
    val startedAt = TimeSource.Monotonic.markNow()
    adapterReadiness.awaitInitConcluded(network)
    return AdapterInitOutcome(startedAt.elapsedNow().inWholeMilliseconds, adapterReadiness.isFailed(network))
}
