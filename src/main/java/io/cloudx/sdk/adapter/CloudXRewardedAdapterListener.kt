package io.cloudx.sdk.adapter

import android.os.Bundle
import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXReward

/**
 * Adapter callbacks for rewarded ads. Every extraInfo Bundle defaults to null, so adapters may
 * report events without extra details.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXRewardedAdapterListener : CloudXAdapterErrorListener {

    /**
     * Impression is the moment the ad is shown to the user.
     */
    fun onAdImpression(extraInfo: Bundle? = null)

    /**
     * Should be called when ad has been displayed on the screen.
     */
    fun onAdDisplayed(extraInfo: Bundle? = null)

    /**
     * Should be called when ad is hidden.
     */
    fun onAdHidden(extraInfo: Bundle? = null)

    /**
     * Should be called when ad has been clicked.
     */
    fun onAdClicked(extraInfo: Bundle? = null)

    /**
     * Reports that the ad finished loading and is ready to show.
     */
    fun onAdLoaded(extraInfo: Bundle? = null)

    /**
     * The associated reward will be given to the user.
     */
    fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle? = null)
}
