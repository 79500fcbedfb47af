package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.internal.connector.AdQualityGateHolder

/**
 * Reads the current ad-quality gate from a [AdQualityGateHolder] on each call.
 */
internal class AdQualityGateFunction(
    private val holder: AdQualityGateHolder
) : () -> CloudXAdQualityGate? {
    /**
     * No caching: a gate set or replaced in the holder is seen by the next call.
     */
    override fun invoke(): CloudXAdQualityGate? = holder.get()
}
