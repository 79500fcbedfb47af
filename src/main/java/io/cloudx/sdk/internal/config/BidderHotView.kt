package io.cloudx.sdk.internal.config

/**
 * Immutable read-only view of config fields read directly by bidder hot-path code.
 */
internal data class BidderHotView(
    val softInitTimeoutMs: Long,
    val bidRequestExtrasTimeoutMs: Long,
    val tokenStrategy: TokenStrategy,
    val tokenMaxAgeMs: Long,
    val connectorRevenueEnabled: Boolean,
)
