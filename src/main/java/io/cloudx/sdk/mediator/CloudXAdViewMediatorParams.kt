/*
 * Creation-time parameters for a banner or MREC mediator: a required ad unit id and the size of
 * the ad view.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

import io.cloudx.sdk.adapter.CloudXAdViewSize

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdViewMediatorParams : CloudXMediatorParams {
    val adUnitId: String
    val adViewSize: CloudXAdViewSize
}
