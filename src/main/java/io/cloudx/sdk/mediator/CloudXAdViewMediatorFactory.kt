/*
 * Abstract factory that builds a banner or MREC mediator from its creation parameters.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXAdViewMediatorFactory {
    abstract fun create(mediatorParams: CloudXAdViewMediatorParams): CloudXAdViewMediator
}
