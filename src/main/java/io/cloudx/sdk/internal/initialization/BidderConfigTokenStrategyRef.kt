/*
 * Binds a BidderConfigReader's per-network tokenStrategy lookup as an (AdNetwork) -> TokenStrategy
 * function.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.config.TokenStrategy
import kotlin.jvm.internal.FunctionReference

/**
 * Arity 1 and the descriptor string match the target's single AdNetwork parameter and its
 * TokenStrategy return type.
 */
internal class BidderConfigTokenStrategyRef(
    receiver: Any,
) : FunctionReference(
    1,
    receiver,
    BidderConfigReader::class.java,
    "tokenStrategy",
    "tokenStrategy(Lio/cloudx/sdk/internal/AdNetwork;)Lio/cloudx/sdk/internal/config/TokenStrategy;",
    0,
), (AdNetwork) -> TokenStrategy {
    override fun invoke(network: AdNetwork): TokenStrategy =
        (receiver as BidderConfigReader).tokenStrategy(network)
}
