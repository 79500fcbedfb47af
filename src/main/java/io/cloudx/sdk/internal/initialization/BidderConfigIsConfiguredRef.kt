/*
 * Turns BidderConfigReader.isConfigured into an (AdNetwork) -> Boolean value, with the reader
 * passed at construction as the bound receiver.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import kotlin.jvm.internal.FunctionReference

/** Bound reference to [BidderConfigReader.isConfigured]. */
internal class BidderConfigIsConfiguredRef(
    receiver: Any,
) : FunctionReference(
    1,
    receiver,
    BidderConfigReader::class.java,
    "isConfigured",
    "isConfigured(Lio/cloudx/sdk/internal/AdNetwork;)Z",
    0,
), (AdNetwork) -> Boolean {
    /**
     * The receiver is not type-checked until a call, so a wrong receiver only shows up on the
     * first invoke.
     */
    override fun invoke(network: AdNetwork): Boolean =
        (receiver as BidderConfigReader).isConfigured(network)
}
