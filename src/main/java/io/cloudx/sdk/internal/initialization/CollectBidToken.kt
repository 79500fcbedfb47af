package io.cloudx.sdk.internal.initialization

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure

/**
 * Looks up the wired provider and collector for [network] and collects its bid request extras.
 * Fails with [CloudXErrorCode.ADAPTER_NOT_INITIALIZED] when either of them isn't wired.
 */
internal suspend fun collectBidToken(
    seam: BidTokenWiringSeam,
    network: AdNetwork,
    format: CloudXAdFormat,
    key: String,
): CXResult<Bundle> {
    // The collector is read once into a local so the null check and the call use the same
    // instance.
    val provider = seam.providers[network]
    val collector = seam.collector
    // A missing provider or collector yields a failure result rather than an exception.
    return if (provider == null || collector == null) {
        CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toFailure(
            "Bid token collection not wired yet for $network",
        )
    } else {
        collector.collectOne(
            network,
            provider,
            key,
            format,
            null,
        )
    }
}
