/*
 * Binds BidderConfigReader.tokenMaxAgeMs to one reader instance as an (AdNetwork) -> Long
 * function.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import kotlin.jvm.internal.FunctionReference

internal class BidderConfigTokenMaxAgeRef(
    receiver: Any,
) : FunctionReference(
    1,
    receiver,
    BidderConfigReader::class.java,
    "tokenMaxAgeMs",
    "tokenMaxAgeMs(Lio/cloudx/sdk/internal/AdNetwork;)J",
    0,
), (AdNetwork) -> Long {
    /**
     * Delegates straight to the reader, so the age in milliseconds is whatever tokenMaxAgeMs
     * returns.
     */
    override fun invoke(network: AdNetwork): Long =
        (receiver as BidderConfigReader).tokenMaxAgeMs(network)
}
