package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot

/**
 * The captured triple: the serialized config payload, the ad unit name and the [loadSnapshot].
 * Any of them may be null.
 */
internal data class Captured(
    val configPayload: String?,
    val adUnitName: String?,
    val loadSnapshot: AuctionLoadSnapshot?,
)
