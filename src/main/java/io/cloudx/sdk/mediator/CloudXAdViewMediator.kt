package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

import io.cloudx.sdk.CloudXDestroyable

/**
 * Base class for mediators (hybridized SDKs) which implement Banner / MREC (banner view ad flavors).
 * */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXAdViewMediator : CloudXDestroyable {
    /**
     * Thread requirement for this mediator's load request.
     */
    open val loadThreadRequirement: CloudXMediatorThreadRequirement = CloudXMediatorThreadRequirement.MAIN

    /**
     * Load the ad using the specified load parameters.
     * */
    abstract fun load(loadParams: CloudXAdViewMediatorLoadParams)

    /** Listener for ad view events such as load, failure, impression, click, and revenue. */
    abstract var listener: CloudXAdViewMediatorListener?
}
