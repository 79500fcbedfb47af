/*
 * Calls UnityBridge's setters and its arbiter with names, integers and JSON, and checks what lands
 * in the shared singletons CXLogger, ManualPrivacyState and PublisherTargeting. Because each
 * effect arrives later, a step that expects a change polls with waitUntil. A step that expects
 * nothing to change first drains the main looper with settle. The arbiter answers through a
 * listener, so its test collects results in a queue.
 */
package io.cloudx.sdk.jni_bridge

import android.os.Looper
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXTestSupport.Companion.waitUntil
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.PublisherTargeting
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue

/** The settings the engine makes through the bridge, which the bridge applies on the main thread. */
@RunWith(RobolectricTestRunner::class)
class BridgeSettingsTest {
    /**
     * Runs every task already posted to the main looper, so a check that a value stayed the same
     * comes after the bridge has handled the call; waitUntil cannot show that nothing happened.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun theLogLevelIsMatchedByNameAndAnUnknownNameLeavesItAsItWas() {
        // The mixed-case "Verbose" and, below, the lowercase "error" both reach their level, so
        // the name match ignores case.
        UnityBridge.setMinLogLevel("Verbose")
        waitUntil { CXLogger.minLogLevel == CloudXLogLevel.VERBOSE }
        // An unknown name sent just before a valid one: once ERROR shows up, this call has been
        // handled too, provided calls are applied in the order made.
        UnityBridge.setMinLogLevel("loudest")
        UnityBridge.setMinLogLevel("error")
        waitUntil { CXLogger.minLogLevel == CloudXLogLevel.ERROR }
        UnityBridge.setMinLogLevel("chatty")
        settle()
        assertEquals(CloudXLogLevel.ERROR, CXLogger.minLogLevel)
    }

    @Test
    fun consentStatesAreUnsetFalseTrueAndAnythingElseIsUnset() {
        // 1 maps to true and 0 to false; below, -1 and an out-of-range 7 both clear the flag to
        // null.
        UnityBridge.setHasUserConsentState(1)
        UnityBridge.setDoNotSellState(0)
        waitUntil { ManualPrivacyState.hasUserConsent == true && ManualPrivacyState.isDoNotSell == false }
        UnityBridge.setHasUserConsentState(-1)
        UnityBridge.setDoNotSellState(7)
        waitUntil { ManualPrivacyState.hasUserConsent == null && ManualPrivacyState.isDoNotSell == null }
    }

    @Test
    fun clearingKeyValuesKeepsTheHashedUserId() {
        UnityBridge.setHashedUserId("5f4dcc3b")
        UnityBridge.setAppKeyValue("level", "7")
        UnityBridge.setUserKeyValue("tier", "gold")
        // Only the last call is waited for; the app value is then read directly, which relies on
        // the bridge applying calls in the order they were made.
        waitUntil { PublisherTargeting.userKeyValues["tier"] == "gold" }
        assertEquals(mapOf("level" to "7"), PublisherTargeting.appKeyValues.toMap())
        UnityBridge.clearAllKeyValues()
        waitUntil { PublisherTargeting.appKeyValues.isEmpty() && PublisherTargeting.userKeyValues.isEmpty() }
        assertEquals("5f4dcc3b", PublisherTargeting.hashedUserId)
    }

    @Test
    fun theArbiterPicksTheHighestRevenuePerImpressionAndNoneWithoutBids() {
        val results = LinkedBlockingQueue<CloudXArbiterResult>()
        val listener = object : CloudXArbiterListener {
            override fun onCompleted(result: CloudXArbiterResult) { results.add(result) }
        }
        fun arbiter(json: String): CloudXArbiterResult {
            UnityBridge.arbiter(json, listener)
            waitUntil { results.isNotEmpty() }
            return results.poll()!!
        }

        // PubMatic's price is a CPM: 3.5 is 0.0035 per impression, above LevelPlay's 0.003.
        val pubmatic = arbiter(
            """[{"platform":"levelplay","networkName":"is","revenue":0.003,"precision":"exact"},
                {"platform":"PubMatic","price":3.5,"extras":{"slot":"s1"}},
                {"platform":"admob","adUnitId":"ca-1","manualRevenuePerImpressionUSD":null},
                {"platform":"custom"}]""",
        )
        assertEquals(CloudXArbiterPlatform.PUBMATIC to mapOf("slot" to "s1"), pubmatic.platform to pubmatic.extras)

        // On a tie the earlier bid wins; a bid of unknown revenue counts as none.
        val tie = arbiter(
            """[{"platform":"gam","adUnitId":"g","manualRevenuePerImpressionUSD":null},
                {"platform":"custom","platformName":"Mine","revenuePerImpressionUSD":0.0,"precision":"exact"}]""",
        )
        // The winner's name comes back in upper case, "GAM", though the bid said "gam".
        assertEquals("GAM", tie.platformName)

        // Input that is not JSON gives a NONE result with an empty id and no bid id instead of an
        // exception.
        val none = arbiter("not json")
        assertEquals(CloudXArbiterPlatform.NONE to "", none.platform to none.id)
        assertNull(none.bidId)
    }
}
