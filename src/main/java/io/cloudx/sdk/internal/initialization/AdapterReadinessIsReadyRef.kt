/*
 * Wraps an AdapterReadinessRegistry as a bound (AdNetwork) -> Boolean function over its isReady
 * check.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import kotlin.jvm.internal.FunctionReference

/** Bound reference to [AdapterReadinessRegistry.isReady]. */
internal class AdapterReadinessIsReadyRef(
    receiver: Any,
) : FunctionReference(
    1,
    receiver,
    AdapterReadinessRegistry::class.java,
    "isReady",
    "isReady(Lio/cloudx/sdk/internal/AdNetwork;)Z",
    0,
), (AdNetwork) -> Boolean {
    /**
     * The cast happens on every call, so a receiver of the wrong type only fails here.
     */
    override fun invoke(network: AdNetwork): Boolean =
        (receiver as AdapterReadinessRegistry).isReady(network)
}
