package io.cloudx.sdk.internal.common.service

/**
 * Snapshot from AppBackgroundLatch.mark(), checked later by foregroundedSince().
 */
data class BackgroundMark(
    val backgrounded: Boolean,
    val stops: Long,
    // Whether a real initial lifecycle state was known when this was taken. false means
    // "lifecycle unknown", so AppBackgroundLatch.foregroundedSince returns null.
    val known: Boolean,
)
