/*
 * Callbacks an interstitial mediator uses to report load, display, impression, click, revenue,
 * hide and display-failure events. Each callback receives the ad info or an error, plus an extras
 * Bundle.
 */
package io.cloudx.sdk.mediator

import android.os.Bundle

import androidx.annotation.RestrictTo

import io.cloudx.sdk.CloudXError

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXInterstitialMediatorListener {

    /**
     * Has an empty default body, so implementers may ignore it; every other callback here must be
     * implemented.
     */
    fun onAdInfoChanged(ad: CloudXMediatorAdInfo, extrasBundle: Bundle) {}

    fun onAdLoaded(ad: CloudXMediatorAdInfo, extrasBundle: Bundle)
    fun onAdLoadFailed(cloudXError: CloudXError, extrasBundle: Bundle)

    fun onAdDisplayed(ad: CloudXMediatorAdInfo, extrasBundle: Bundle)
    fun onAdImpression(ad: CloudXMediatorAdInfo, extrasBundle: Bundle)
    fun onAdClicked(ad: CloudXMediatorAdInfo, extrasBundle: Bundle)
    fun onAdRevenuePaid(ad: CloudXMediatorAdInfo, extrasBundle: Bundle)
    fun onAdHidden(ad: CloudXMediatorAdInfo, extrasBundle: Bundle)
    fun onAdDisplayFailed(ad: CloudXMediatorAdInfo, cloudXError: CloudXError, extrasBundle: Bundle)
}
