/*
 * Robolectric tests of SDK start-up against the local RewardsBackend: a normal init that ends
 * Eligible, a refused config that disables the SDK, and a re-init with no identifiers. Each test
 * registers its callbacks on the Gartelor singleton before calling initSdk, so the first status or
 * error lands in a list. Callbacks are posted to the main looper, so every check polls with
 * awaitUntil.
 */
package co.gartelor.sdk

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorBackend
import co.gartelor.sdk.api.GartelorConfig
import co.gartelor.sdk.api.GartelorError
import co.gartelor.sdk.api.GartelorStatus
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GartelorInitTest : GartelorTestSupport() {
    @Test
    fun initFetchesConfigAndStatusAndReportsEligible() {
        val statuses = mutableListOf<GartelorStatus>()
        Gartelor.onStatusChanged = { statuses += it }
        initSdk()
        // initSdk only waits for the controller's own status, so the callback list has to be
        // polled separately.
        awaitUntil("status callback") { statuses.isNotEmpty() }
        assertEquals(GartelorStatus.Eligible(canShowLink = true), statuses.single())
        assertEquals(GartelorStatus.Eligible(canShowLink = true), Gartelor.status)
    }

    @Test
    fun refusedConfigDisablesTheSdkAndReportsWhy() {
        backend.refuseConfig("k1", 403)
        val errors = mutableListOf<GartelorError>()
        Gartelor.onError = { errors += it }
        initSdk()
        assertEquals(GartelorStatus.Disabled, Gartelor.status)
        awaitUntil("onError") { errors.isNotEmpty() }
        assertTrue(errors.single() is GartelorError.SdkDisabled)
        // The queued link_sdk_disabled event goes out when the SDK shuts down.
        val controller = Gartelor.controller!!
        // The controller is shut down here, not in stopSdk, so the events can be read back from
        // the backend within the test.
        runSdk { controller.shutDown() }
        val event = backend.events("k1", "u1").single { it["name"]!!.jsonPrimitive.content == "link_sdk_disabled" }
        // The payload is read as text and the error word is pulled out with a regex, so the 403
        // refusal must show up as forbidden.
        assertEquals("forbidden", event["payload"].toString().let { Regex("\"error\":\"(\\w+)\"").find(it)!!.groupValues[1] })
    }

    @Test
    fun aReinitWithoutIdentifiersLeavesNoStoppedControllerInPlace() {
        initSdk()
        val first = Gartelor.controller
        // Config k2 has no gaid or adid, so the running controller is cleared and not replaced;
        // the wait for null comes before a fresh initSdk.
        Gartelor.init(activity, GartelorConfig("k2", backend = GartelorBackend.custom(backend.url)))
        awaitUntil("the old controller to go") { Gartelor.controller == null }
        initSdk()
        assertNotSame(first, Gartelor.controller)
    }
}
