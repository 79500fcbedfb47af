package io.cloudx.sdk.internal.config

/**
 * Post-apply rewire that persists auction-envelope config through [persist].
 */
internal class CachePersistRewire(
    private val persist: (ConfigSnapshot) -> Unit,
) : ConfigRewire {
    override suspend fun onApplied(previous: ConfigSnapshot, current: ConfigSnapshot) {
        // Only configs applied from an auction envelope are persisted; other sources are ignored.
        if (current.source == ApplySource.AuctionEnvelope) {
            persist(current)
        }
    }
}
