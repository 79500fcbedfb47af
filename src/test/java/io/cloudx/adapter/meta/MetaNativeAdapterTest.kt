/*
 * Tests the Meta native adapter. Through the SDK, Meta's native factory is found, and markup with
 * format "native_banner" gives an ad without a media view. Direct loads with "{}" give an ad with
 * one. Errors map to CloudX codes, and the AdChoices view closes the ad only once however often it
 * is clicked.
 */
package io.cloudx.adapter.meta

import io.cloudx.adapter.Heard
import io.cloudx.adapter.bundle
import io.cloudx.adapter.idleMain
import io.cloudx.adapter.loadParams
import io.cloudx.adapter.params
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXTestSupport
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MetaNativeAdapterTest {
    /**
     * The placementId server extra used by every load unless a test passes other extras.
     */
    private val placement = bundle("placementId" to "meta-p1")

    /**
     * Creates, loads and idles one native ad, returning its recorder for assertions on the
     * outcome.
     */
    private fun load(adm: String, extras: android.os.Bundle = placement) = Heard(CloudXNativeAdAdapterListener::class.java).also {
        NativeFactory.create(params(it.listener, adm, extras)).load(loadParams())
        idleMain()
    }

    @Test
    fun theSdkFindsMetasNativeFactoryAndTheBidDecidesBetweenNativeBannerAndNative() {
        val support = CloudXTestSupport()
        // The bidder is registered with no config, and placementId comes from the server extras of
        // each load.
        support.backend.addBidder(support.appKey, "meta")
        try {
            support.initialize()
            val heard = Heard(CloudXNativeAdAdapterListener::class.java)
            support.sdkContext.adapterFactories.nativeAds.getValue(AdNetwork.Meta)
                .create(params(heard.listener, """{"format":"native_banner"}""", placement))
                .load(loadParams())
            idleMain()
            assertNull((heard.args("onNativeAdLoaded")[0] as MetaCloudXNativeAd).mediaView)
        } finally {
            support.close()
        }
        // After the SDK is closed, a direct factory load still works, and plain markup gives a
        // media view.
        assertNotNull((load("{}").args("onNativeAdLoaded")[0] as MetaCloudXNativeAd).mediaView)
    }

    @Test
    fun errorsMapToCloudXCodesAndAdChoicesClosesTheAdOnce() {
        val missing = load("{}", bundle())
        // Without placementId, the load fails with invalid server extras.
        assertEquals(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, (missing.args("onAdError")[0] as CloudXError).code)
        val noFill = (load("""{"error":1001,"message":"No fill"}""").args("onAdError")[0] as CloudXError)
        // Meta error 1001 maps to no fill, with the message "[Meta] code: message".
        assertEquals(CloudXErrorCode.ADAPTER_NO_FILL to "[Meta] 1001: No fill", noFill.code to noFill.message)

        val heard = load("{}")
        val ad = heard.args("onNativeAdLoaded")[0] as MetaCloudXNativeAd
        ad.adOptionsView.performClick()
        // The second click must not add another onAdClosed.
        ad.adOptionsView.performClick()
        assertEquals(listOf("onNativeAdLoaded", "onAdClosed"), heard.names)
    }
}
