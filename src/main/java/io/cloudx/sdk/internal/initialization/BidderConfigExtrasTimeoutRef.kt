/*
 * Exposes BidderConfigReader.extrasTimeoutMs as a bound (AdNetwork) -> Long function for callers
 * that take a plain lambda.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import kotlin.jvm.internal.FunctionReference

internal class BidderConfigExtrasTimeoutRef(
    receiver: Any,
) : FunctionReference(
    1,
    receiver,
    BidderConfigReader::class.java,
    "extrasTimeoutMs",
    "extrasTimeoutMs(Lio/cloudx/sdk/internal/AdNetwork;)J",
    0,
), (AdNetwork) -> Long {
    /**
     * The receiver is cast on each call, so a receiver that is not a reader throws
     * ClassCastException here.
     */
    override fun invoke(network: AdNetwork): Long =
        (receiver as BidderConfigReader).extrasTimeoutMs(network)
}
