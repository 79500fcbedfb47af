package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXAdQualityVerdict

/**
 * Awaits a [CloudXAdQualityGate] verdict.
 */
internal suspend fun awaitAdQualityVerdict(
    gate: CloudXAdQualityGate,
    request: CloudXAdQualityRequest
): CloudXAdQualityVerdict {
    // Suspends until the gate answers; any exception from evaluate reaches the caller unchanged.
    // A gate without a verdict allows the ad.
    return gate.evaluate(request) ?: CloudXAdQualityVerdict.Allowed
}
