/*
 * Sends revenue reports from a publisher through UnityBridge.reportRevenueData and from LevelPlay
 * impressions, then finds them among the fake backend's events. The revenue helper pulls
 * payload.adRevenue out of each event and picks the first one whose platform matches. The first
 * test checks that a report made before initialization or with bad fields is refused, and how the
 * good one is normalized. The second test checks which LevelPlay impression fields land in which
 * event fields.
 */
package io.cloudx.sdk.internal.ilrd

import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import io.cloudx.sdk.CloudXTestSupport
import io.cloudx.sdk.CloudXTestSupport.Companion.waitUntil
import io.cloudx.sdk.jni_bridge.UnityBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RevenueReportTest {
    private val support = CloudXTestSupport()
    /**
     * The backend's live list of received events, read after waiting for delivery.
     */
    private val events = support.backend.events

    @After
    fun tearDown() = support.close()

    private fun revenue(platform: String) =
        events.map { it.getJSONObject("payload").getJSONObject("adRevenue") }.firstOrNull { it.getString("platform") == platform }

    @Test
    fun publisherReportedRevenueReachesTheBackendOnceTheSdkRuns() {
        // The padded platform, the revenue given as a string and the mixed-case precision are
        // expected as "InMobi", 0.0025 and "EXACT" on the backend.
        val json = """{"platform":" InMobi ","revenue":"0.0025","adFormat":"rewarded_video","precision":"Exact",
            "thirdPartyAdPlacementId":"p-9","networkPlacement":"n-1","userSegment":"whales"}"""
        // A report before initialize is refused, and the final size check shows it is not sent
        // later either.
        assertFalse(UnityBridge.reportRevenueData(json))
        assertNull(support.initialize())

        // These three are refused in turn for a missing revenue, a NaN revenue and a blank
        // platform.
        assertFalse(UnityBridge.reportRevenueData("""{"platform":"GAM","adFormat":"banner"}"""))
        assertFalse(UnityBridge.reportRevenueData("""{"platform":"GAM","revenue":"NaN","adFormat":"banner"}"""))
        assertFalse(UnityBridge.reportRevenueData("""{"platform":"  ","revenue":1,"adFormat":"banner"}"""))
        assertTrue(UnityBridge.reportRevenueData(json))

        waitUntil { revenue("InMobi") != null }
        val event = revenue("InMobi")!!
        assertEquals(0.0025, event.getDouble("revenue"), 0.0)
        assertEquals("EXACT" to "whales", event.getString("precision") to event.getString("userSegment"))
        assertEquals("p-9" to "n-1", event.getString("thirdPartyAdPlacementId") to event.getString("networkPlacement"))
        // Exactly one event reached the backend, so no refused report produced one.
        assertEquals(1, events.size)
    }

    @Test
    fun levelPlayImpressionsAreReportedAsTheyHappen() {
        assertNull(support.initialize())
        // Providers subscribe in order, LevelPlay first: once a publisher report is taken, LevelPlay listens.
        waitUntil { UnityBridge.reportRevenueData("""{"platform":"TopOn","revenue":0.001,"adFormat":"native"}""") }
        // The test expects "inst-7" as thirdPartyAdPlacementId, "Bidding" as networkPlacement,
        // "auc-1" as networkAdId and "Rewarded_Video" as adFormat, with no userSegment.
        LevelPlay.onImpression(
            LevelPlayImpressionData(
                "Rewarded_Video", 0.004, "BID", "DE", "ironSource", "lp-unit", "inst-7", "cr-1", "Bidding", "", "auc-1",
            ),
        )
        waitUntil { revenue("LevelPlay") != null }
        val event = revenue("LevelPlay")!!
        assertEquals("inst-7" to "Bidding", event.getString("thirdPartyAdPlacementId") to event.getString("networkPlacement"))
        assertEquals("auc-1" to "Rewarded_Video", event.getString("networkAdId") to event.getString("adFormat"))
        assertFalse(event.has("userSegment"))
    }
}
