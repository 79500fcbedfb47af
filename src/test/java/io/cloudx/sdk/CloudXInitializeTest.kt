/*
 * Runs SDK initialization through the bridge against the local backend and checks its outcomes. It
 * covers which adapters and mediators are started, what the config request reports, and how an
 * unknown app key or disabled traffic fails and clears the cache. It also checks that a failing
 * adapter is marked and reported in metrics while initialization still succeeds. Each test
 * instance gets its own support object, and with it a fresh SDK and app key; tearDown closes its
 * backend.
 */
package io.cloudx.sdk

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigCacheStore
import io.cloudx.sdk.jni_bridge.JniBridge
import io.cloudx.sdk.jni_bridge.UnityBridge
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudXInitializeTest {
    private val support = CloudXTestSupport()
    private val backend = support.backend

    @After
    fun tearDown() = support.close()

    @Test
    fun initializesTheAdaptersAndMediatorsThatTheConfigNames() {
        backend.addAdUnit(support.appKey, "banner-1", "banner")
        backend.addBidder(support.appKey, "inmobi", JSONObject().put("appID", "a1"))
        backend.addMediator(support.appKey, "testmed")

        // initialize returns null when the listener heard onInitialized.
        assertNull(support.initialize())

        assertTrue(UnityBridge.isInitialized())
        assertEquals("4.10.0", UnityBridge.version)
        // single() also asserts that exactly one config request was made.
        val request = backend.configRequests.single()
        assertEquals("9.9.9", request.getJSONObject("sdk").getString("pluginVersion"))
        // The JSONArray is turned into a list so entries can be picked out by network.
        val adapters = request.getJSONArray("adapters").let { list -> (0 until list.length()).map { list.getJSONObject(it) } }
        assertEquals("11.5.1", adapters.single { it.getString("network") == "inmobi" }.getString("networkSdkVersion"))
        // Meta is listed among the adapters but without an adapterVersion field.
        assertFalse(adapters.single { it.getString("network") == "meta" }.has("adapterVersion"))
        // The bidder's initData reaches the InMobi initializer as its server extras.
        assertEquals("a1", io.cloudx.adapter.inmobi.Initializer.lastParams!!.serverExtras.getString("appID"))
        assertTrue(support.sdkContext.adapterReadiness.isReady(AdNetwork.InMobi))
        assertEquals("4.10.0", io.cloudx.mediator.testmed.Initializer.lastParams!!.sdkVersion)
        assertTrue(support.sdkContext.config.adUnits["banner-1"] is Config.AdUnit.AdView.Banner)
    }

    @Test
    fun failsForAnUnknownAppKeyAndWhenTrafficControlTurnsTheSdkOff() {
        // An app key the backend does not know fails with a client error, and the bridge stays
        // uninitialized.
        assertEquals(CloudXErrorCode.NETWORK_CLIENT_ERROR, support.initialize(appKey = "nobody")?.code)
        assertFalse(JniBridge.isInitialized())

        val cache = ConfigCacheStore.instance(support.context)
        // The cache is seeded here so the next step can show that a disabled response removes the
        // cached config.
        cache.write(support.appKey, "4.10.0", "{}", io.cloudx.sdk.internal.config.ConfigRevision(1), null)
        backend.setEnabled(support.appKey, false)
        assertEquals(CloudXErrorCode.SDK_DISABLED, support.initialize()?.code)
        assertNull(cache.read(support.appKey, "4.10.0"))
        assertFalse(JniBridge.isInitialized())
    }

    @Test
    fun aFailedAdapterIsMarkedAndReportedWhileTheSdkStillStarts() {
        // A one-second metrics interval lets the upload arrive well inside waitUntil's 10-second
        // default.
        backend.app(support.appKey).metricsIntervalSeconds = 1
        // The assertions below expect this extra to make InMobi's initialization fail with invalid
        // server extras.
        backend.addBidder(support.appKey, "inmobi", JSONObject().put("fail", "yes"))

        assertNull(support.initialize())

        assertTrue(support.sdkContext.adapterReadiness.isFailed(AdNetwork.InMobi))
        CloudXTestSupport.waitUntil { backend.metrics.any { it.has("adapterInit") } }
        val metrics = backend.metrics.first { it.has("adapterInit") }
        val init = metrics.getJSONArray("adapterInit").getJSONObject(0)
        assertEquals(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.code, init.getJSONObject("error").getInt("code"))
        // The telemetry payload names this test's app key and revision 2.
        assertEquals("app=${support.appKey};revision=2", metrics.getString("configTelemetryPayload"))
        assertTrue(init.getJSONObject("header").has("trustedTimestamp"))
        CloudXTestSupport.waitUntil { backend.events.any { it.getString("type") == "error" } }
    }
}
