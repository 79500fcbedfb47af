/*
 * Load-time inputs for banner and MREC mediators, adding an optional placement and custom data to
 * the shared load parameters.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdViewMediatorLoadParams : CloudXMediatorLoadParams {
    val placement: String?
    val customData: String?
}
