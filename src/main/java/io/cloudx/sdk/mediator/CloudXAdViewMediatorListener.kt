/*
 * Callbacks a banner or MREC mediator uses to report the ad lifecycle. A successful load delivers
 * the rendered View along with the ad info, and every callback carries an extras Bundle. Unlike
 * the full-screen listeners, it has expanded and collapsed events and has no displayed or hidden
 * events.
 */
package io.cloudx.sdk.mediator

import android.os.Bundle
import android.view.View

import androidx.annotation.RestrictTo

import io.cloudx.sdk.CloudXError

/**
 * Event listener interface for banner / MREC ads.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdViewMediatorListener {

    fun onAdLoaded(view: View, ad: CloudXMediatorAdInfo, extrasBundle: Bundle)

    fun onAdLoadFailed(cloudXError: CloudXError, extrasBundle: Bundle)
    fun onAdImpression(ad: CloudXMediatorAdInfo, extrasBundle: Bundle)
    fun onAdRevenuePaid(ad: CloudXMediatorAdInfo, extrasBundle: Bundle)
    fun onAdClicked(ad: CloudXMediatorAdInfo, extrasBundle: Bundle)

    fun onAdExpanded(ad: CloudXMediatorAdInfo, extrasBundle: Bundle)
    fun onAdCollapsed(ad: CloudXMediatorAdInfo, extrasBundle: Bundle)

    fun onAdDisplayFailed(ad: CloudXMediatorAdInfo, cloudXError: CloudXError, extrasBundle: Bundle)
}
