/*
 * Tests the Mintegral adapter's shared init and its loads. Before each test, the SDK singleton's
 * status and the Initializer's latch flags are reset, and the poll interval is cut to 10 ms. The
 * cases cover init through the SDK and concurrent callers sharing one init run. They also cover a
 * first failure standing for later callers, and waiting on an init that something else started by
 * polling the SDK status. Load failures must map to CloudX error codes.
 */
package io.cloudx.adapter.mintegral

import android.os.Bundle
import com.mbridge.msdk.MBridgeSDK
import com.mbridge.msdk.out.MBridgeSDKFactory
import io.cloudx.adapter.Heard
import io.cloudx.adapter.adViewParams
import io.cloudx.adapter.bundle
import io.cloudx.adapter.idleMain
import io.cloudx.adapter.initParams
import io.cloudx.adapter.loadParams
import io.cloudx.adapter.params
import io.cloudx.adapter.resetField
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXTestSupport
import io.cloudx.sdk.CloudXTestSupport.Companion.waitUntil
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MintegralAdapterTest {
    /**
     * The Mintegral SDK object is a single process-wide instance, which is why its status is reset
     * before each test.
     */
    private val sdk = MBridgeSDKFactory.getMBridgeSDK()
    private val placement = bundle("placementId" to "p1", "adUnitId" to "u1")

    /** Mintegral's SDK and the adapter's init latch as a new process has them. */
    @Before
    fun freshSdk() {
        resetField(sdk, "status", MBridgeSDK.Status.NOT_STARTED)
        // resetField sets these flags in place when they are AtomicBooleans, so the Initializer
        // keeps the same objects.
        listOf("initialized", "started", "completed").forEach { resetField(Initializer, it, false) }
        resetField(Initializer, "completedSuccess", false)
        // The waiting path checks the SDK status at this interval; 10 ms keeps the waits in these
        // tests short.
        Initializer.pollIntervalMs = 10
    }

    private fun initialize(vararg extras: Pair<String, Any>) = Heard(CloudXAdapterInitListener::class.java).also { heard ->
        Initializer.initialize(initParams(heard.listener, bundle(*extras)))
    }

    @Test
    fun theSdkInitializesMintegralAndItsAdaptersLoadBannersAndNativeAds() {
        val support = CloudXTestSupport()
        support.backend.addBidder(support.appKey, "mintegral", JSONObject().put("appId", "a1").put("appKey", "k1"))
        try {
            support.initialize()
            // After SDK init, the readiness registry reports Mintegral as ready.
            assertTrue(support.sdkContext.adapterReadiness.isReady(AdNetwork.Mintegral))
            val factories = support.sdkContext.adapterFactories

            val banner = Heard(CloudXAdViewAdapterListener::class.java)
            factories.banners.getValue(AdNetwork.Mintegral)
                .create(adViewParams(banner.listener, """{"creativeId":"m1"}""", serverExtras = placement))
                .load(loadParams())
            idleMain()
            assertEquals("m1", (banner.args("onAdLoaded")[1] as Bundle).getString("creative_id"))

            val native = Heard(CloudXNativeAdAdapterListener::class.java)
            factories.nativeAds.getValue(AdNetwork.Mintegral)
                .create(params(native.listener, """{"creativeId":"n1","appName":"Game","videoLength":15}""", placement))
                .load(loadParams())
            // The native ad is reported from background work, so the test polls for it rather than
            // only idling.
            waitUntil { native.names.isNotEmpty() }
            val ad = native.args("onNativeAdLoaded")[0] as MintegralCloudXNativeAd
            // appName and creativeId in the markup surface on the campaign and in the creative_id
            // of the Bundle.
            assertEquals("Game", ad.campaign.appName)
            assertEquals("n1", (native.args("onNativeAdLoaded")[1] as Bundle).getString("creative_id"))
        } finally {
            support.close()
        }
    }

    @Test
    fun oneInitRunsForConcurrentCallersAndItsFirstOutcomeStands() {
        val first = initialize("appId" to "a1", "appKey" to "k1")
        val second = initialize("appId" to "a1", "appKey" to "k1")
        // The first call has started the SDK, so its status is INITIALIZING, and neither caller
        // hears anything until the main looper runs.
        assertEquals(MBridgeSDK.Status.INITIALIZING, sdk.status)
        assertTrue(first.names.isEmpty() && second.names.isEmpty())
        idleMain()
        assertEquals(listOf("onInitialized"), first.names)
        // Each caller hears onInitialized exactly once from the single init run.
        assertEquals(listOf("onInitialized"), second.names)

        freshSdk()
        val missingKey = initialize("appId" to "a1")
        val later = initialize("appId" to "a1", "appKey" to "k1")
        idleMain()
        // The call without appKey fails before the SDK starts, so the status stays NOT_STARTED.
        // The later valid call gets the same failure, because the first outcome stands.
        assertEquals(MBridgeSDK.Status.NOT_STARTED, sdk.status)
        for (heard in listOf(missingKey, later)) {
            assertEquals(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, (heard.args("onInitializationFailed")[0] as CloudXError).code)
        }
    }

    @Test
    fun aForeignInitInFlightIsWaitedForInsteadOfStartingAnother() {
        // Sets INITIALIZING as if another component had started the SDK, so the adapter waits and
        // polls instead of starting its own init.
        resetField(sdk, "status", MBridgeSDK.Status.INITIALIZING)
        val heard = initialize("appId" to "a1", "appKey" to "k1")
        Thread.sleep(50)
        assertTrue(heard.names.isEmpty())
        // Once the status reads COMPLETED, the poll reports success, and isMintegralSdkInitialized
        // agrees.
        resetField(sdk, "status", MBridgeSDK.Status.COMPLETED)
        waitUntil { heard.names.isNotEmpty() }
        assertEquals(listOf("onInitialized"), heard.names)
        assertTrue(isMintegralSdkInitialized())
    }

    @Test
    fun loadsFailWithTheErrorOfTheirCause() {
        fun bannerError(adm: String, extras: Bundle = placement): CloudXError {
            val heard = Heard(CloudXAdViewAdapterListener::class.java)
            AdViewFactory.create(adViewParams(heard.listener, adm, serverExtras = extras)).load(loadParams())
            idleMain()
            return heard.args("onAdError")[0] as CloudXError
        }
        // Before any init, a banner load fails with not initialized.
        assertEquals(CloudXErrorCode.ADAPTER_NOT_INITIALIZED, bannerError("{}").code)

        initialize("appId" to "a1", "appKey" to "k1")
        idleMain()
        // A placement without adUnitId fails with invalid server extras, and network error 1 maps
        // to no fill.
        assertEquals(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, bannerError("{}", bundle("placementId" to "p1")).code)
        assertEquals(CloudXErrorCode.ADAPTER_NO_FILL, bannerError("""{"error":1,"message":"No fill"}""").code)

        val native = Heard(CloudXNativeAdAdapterListener::class.java)
        // The local extra marks the native ad as shown inside an ad view. With "{}" markup, the
        // load then fails for missing native assets.
        NativeFactory.create(params(native.listener, "{}", placement, mapOf("cloudx_is_native_in_ad_view" to true)))
            .load(loadParams())
        idleMain()
        assertEquals(CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS, (native.args("onAdError")[0] as CloudXError).code)
    }
}
