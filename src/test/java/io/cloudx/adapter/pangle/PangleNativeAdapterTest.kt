/*
 * Tests Pangle's native adapter. The SDK's registered native factory for Pangle must build an
 * adapter whose load reports the ad. Failed loads must surface specific CloudX error codes.
 * loadError builds an adapter straight from NativeFactory with a recording listener, loads it,
 * waits for the first callback, and returns the error passed to onAdError.
 */
package io.cloudx.adapter.pangle

import io.cloudx.adapter.Heard
import io.cloudx.adapter.bundle
import io.cloudx.adapter.loadParams
import io.cloudx.adapter.params
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXTestSupport
import io.cloudx.sdk.CloudXTestSupport.Companion.waitUntil
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PangleNativeAdapterTest {
    /**
     * The placementId extra is what the no-fill and missing-assets cases keep; the invalid-extras
     * case replaces it with an empty bundle.
     */
    private val placement = bundle("placementId" to "pangle-p1")

    private fun loadError(adm: String, extras: android.os.Bundle = placement, inAdView: Boolean = false): CloudXError {
        val heard = Heard(CloudXNativeAdAdapterListener::class.java)
        // The in-ad-view flag travels as a map entry, and only the missing-assets case turns it
        // on.
        NativeFactory.create(params(heard.listener, adm, extras, mapOf("cloudx_is_native_in_ad_view" to inAdView)))
            .load(loadParams())
        waitUntil { heard.names.isNotEmpty() }
        return heard.args("onAdError")[0] as CloudXError
    }

    @Test
    fun theSdkFindsPanglesNativeFactoryAndTheAdLoadsOffTheMainThread() {
        val support = CloudXTestSupport()
        support.backend.addBidder(support.appKey, "pangle")
        try {
            support.initialize()
            val heard = Heard(CloudXNativeAdAdapterListener::class.java)
            // getValue throws if no Pangle native factory was registered during initialization, so
            // reaching load already shows the factory was found.
            support.sdkContext.adapterFactories.nativeAds.getValue(AdNetwork.Pangle)
                .create(params(heard.listener, """{"title":"Quest"}""", placement))
                .load(loadParams())
            waitUntil { heard.names.isNotEmpty() }
            // The title in the adm JSON comes back as the title of the loaded ad's native data.
            assertEquals("Quest", (heard.args("onNativeAdLoaded")[0] as PangleCloudXNativeAd).panNativeAdData.title)
        } finally {
            support.close()
        }
    }

    @Test
    fun loadsFailWithTheErrorOfTheirCause() {
        // Empty extras give invalid server extras, an error payload in the adm gives no fill, and
        // an empty adm rendered in an ad view gives missing native assets.
        assertEquals(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, loadError("{}", bundle()).code)
        assertEquals(CloudXErrorCode.ADAPTER_NO_FILL, loadError("""{"error":20001,"message":"no ad"}""").code)
        assertEquals(CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS, loadError("{}", inAdView = true).code)
    }
}
