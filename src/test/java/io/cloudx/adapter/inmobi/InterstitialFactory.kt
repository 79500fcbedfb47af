/*
 * A test interstitial network. Markup "ok" or "held" loads when the load params allow a network
 * request, and any other markup fails with no fill. Showing fires displayed and impression. An
 * "ok" ad closes at once, while a "held" ad parks its listener in the shared held slot until
 * closeHeld, so a test controls when it closes.
 */
package io.cloudx.adapter.inmobi

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * A test network's interstitials: a bid whose markup is "ok" or "held" loads; a shown ad is displayed,
 * impressed and closed, a "held" one only at [closeHeld].
 */
object InterstitialFactory : CloudXAdapterFactory<CloudXAdapterParams<CloudXInterstitialAdapterListener>, CloudXInterstitialAdapter> {
    /**
     * One slot is shared by all instances, so a later held show replaces an earlier one that was
     * not yet closed.
     */
    private var held: CloudXInterstitialAdapterListener? = null

    /**
     * Does nothing when no ad is held. It clears the slot, so a second call cannot close the same
     * ad twice.
     */
    fun closeHeld() = held?.onAdHidden().also { held = null }

    override fun create(params: CloudXAdapterParams<CloudXInterstitialAdapterListener>): CloudXInterstitialAdapter =
        TestInterstitial(params.adm, params.listener)

    private class TestInterstitial(private val adm: String, private val listener: CloudXInterstitialAdapterListener) :
        CloudXInterstitialAdapter() {
        private var loaded = false

        override fun load(params: CloudXAdapterLoadParams) {
            // tryStartNetworkRequest is asked only for loadable markup. If it answers false, the
            // load reports no fill naming the markup.
            if ((adm == "ok" || adm == "held") && params.tryStartNetworkRequest()) {
                loaded = true
                listener.onAdLoaded()
            } else {
                listener.onAdError(CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("markup $adm"))
            }
        }

        override fun show(params: CloudXAdapterShowParams) {
            listener.onAdDisplayed()
            listener.onAdImpression()
            if (adm == "held") {
                // A held ad stops being ready once shown, and its listener waits in the slot for
                // closeHeld.
                loaded = false
                held = listener
            } else {
                listener.onAdHidden()
            }
        }

        override fun isAdReady() = loaded

        override fun destroy() {
            loaded = false
            // Clears the slot only when it holds this ad's listener, so destroying another ad
            // leaves a held one alone.
            if (held === listener) held = null
        }
    }
}
