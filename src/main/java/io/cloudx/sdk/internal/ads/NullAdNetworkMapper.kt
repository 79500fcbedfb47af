package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdNetwork

/**
 * Mapper from [AdNetwork] that always returns `null`.
 */
internal object NullAdNetworkMapper : (AdNetwork) -> Nothing? {
    /**
     * The Nothing? return type lets this fill any slot expecting a nullable mapping result.
     */
    override fun invoke(network: AdNetwork): Nothing? = null
}
