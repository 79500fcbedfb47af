package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.internal.util.CXResult

/**
 * Combines last-error reporting with destroy support. A call to load with no arguments uses params
 * that have no floor, and the outcome comes back as a CXResult.
 */
internal interface AdWrapper : LastErrorEvent, CloudXDestroyable {

    /**
     * Whether this wrapper has started at least one network request.
     *
     * Defaults to `false`; wrappers that know their load has started override it.
     */
    val didStartNetworkRequest: Boolean get() = false

    /**
     * Ad quality request associated with this wrapper, if any.
     */
    var adQualityRequest: CloudXAdQualityRequest?

    /**
     * Optional callback taking a request id, used to revoke ad quality data for that request.
     */
    var adQualityRevoker: ((requestId: String) -> Unit)?

    suspend fun load(params: AdWrapperLoadParams = AdWrapperLoadParams()): CXResult<CloudXAd>
}
