/*
 * Robolectric tests of what the SDK rejects or maps at start-up: invalid configs, missing
 * identifiers, and status answers from the backend. A refresh class checks that a raw-reason
 * change is reported on its own and that an older answer is ignored. A session class checks
 * lifecycle events and recovery after a failure in the controller scope. errorsOf calls init
 * directly and returns once at least one error has arrived, for cases that never produce a status.
 */
package co.gartelor.sdk

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorBackend
import co.gartelor.sdk.api.GartelorBlockedReason
import co.gartelor.sdk.api.GartelorConfig
import co.gartelor.sdk.api.GartelorError
import co.gartelor.sdk.api.GartelorStatus
import kotlinx.serialization.json.Json
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GartelorRulesTest : GartelorTestSupport() {
    /**
     * Calls init directly rather than initSdk, because a rejected config never reaches a first
     * status and initSdk would wait for one.
     */
    private fun errorsOf(config: GartelorConfig): List<GartelorError> {
        val errors = mutableListOf<GartelorError>()
        Gartelor.onError = { errors += it }
        Gartelor.init(activity, config)
        awaitUntil("error") { errors.isNotEmpty() }
        return errors
    }

    @Test
    fun invalidConfigsAreRejectedBeforeAnythingStarts() {
        // Each case breaks one rule: a blank key, a polling interval of 4 where at least 5 is
        // needed, a backend URL with a path, and plain http. The error message must contain the
        // paired text, and no controller may exist afterwards.
        for ((config, problem) in listOf(
            config().copy(integrationKey = " ") to "integrationKey must not be empty",
            config().copy(notificationsPollingIntervalSec = 4) to "greater than or equal to 5",
            config().copy(backend = GartelorBackend.custom("${backend.url}/api")) to "has a path",
            config().copy(backend = GartelorBackend.custom("http://example.com")) to "must use https",
        )) {
            val error = errorsOf(config).single()
            assertTrue(error is GartelorError.InvalidConfiguration && problem in error.message)
            assertNull(Gartelor.controller)
        }
    }

    @Test
    fun withoutAnyIdentifierTheSdkIsNotAvailable() {
        // The config carries only the key and backend, with no gaid or adid.
        val error = errorsOf(GartelorConfig("k1", backend = GartelorBackend.custom(backend.url))).single()
        assertTrue(error is GartelorError.InvalidState)
        assertNull(Gartelor.controller)
    }

    @Test
    fun blockedAndUnknownStatusesMapToTheirReasons() {
        backend.setStatus("k1", "u1", Json.parseToJsonElement("""{"status":"blocked","reason":"banned","rawReason":"fraud"}""").jsonObject)
        initSdk()
        // The backend reason banned maps to BANNED, and rawReason is kept as sent.
        assertEquals(GartelorStatus.Blocked(GartelorBlockedReason.BANNED, "fraud", false), Gartelor.status)
        val other = config(gaid = "u2")
        backend.setStatus("k1", "u2", Json.parseToJsonElement("""{"status":"paused"}""").jsonObject)
        // The wait also requires this exact config on the controller, so the first controller's
        // status cannot satisfy it.
        Gartelor.init(activity, other)
        awaitUntil("second controller") { Gartelor.controller?.config == other && Gartelor.status !is GartelorStatus.NotInitialized }
        // The unknown status paused maps to NotAvailable and is kept as rawReason.
        assertEquals("paused", (Gartelor.status as GartelorStatus.NotAvailable).rawReason)
    }
}

@RunWith(RobolectricTestRunner::class)
class GartelorStatusRefreshTest : GartelorTestSupport() {
    private fun status(json: String) = Json.parseToJsonElement(json).jsonObject

    @Test
    fun aRawReasonChangeIsReportedApartAndAnOlderAnswerIsIgnored() {
        // Starts as NotAvailable with rawReason test-a.
        backend.setStatus("k1", "u1", status("""{"status":"not_available","reason":"unknown","rawReason":"test-a"}"""))
        val statuses = mutableListOf<GartelorStatus>()
        val rawReasons = mutableListOf<GartelorStatus>()
        Gartelor.onStatusChanged = { statuses += it }
        Gartelor.onRawReasonChanged = { rawReasons += it }
        initSdk()
        awaitUntil("first status") { statuses.isNotEmpty() }
        // Cleared so that only changes after the refresh count.
        statuses.clear()
        backend.setStatus("k1", "u1", status("""{"status":"not_available","reason":"unknown","rawReason":"test-b"}"""))
        // On return to the foreground, the new rawReason test-b must go to onRawReasonChanged
        // only, since the status stays otherwise equivalent.
        leaveAndReturn()
        awaitUntil("raw reason") { rawReasons.isNotEmpty() }
        assertEquals("test-b", (rawReasons.single() as GartelorStatus.NotAvailable).rawReason)
        assertTrue(statuses.isEmpty())
        // An answer computed before the newest applied one changes nothing.
        backend.setStatus("k1", "u1", status("""{"status":"eligible","canShowLink":true,"p":"0"}"""))
        leaveAndReturn()
        // Gives the refresh time to arrive before checking that nothing changed.
        settle(500)
        assertTrue(statuses.isEmpty())
        assertTrue(Gartelor.status is GartelorStatus.NotAvailable)
    }
}

@RunWith(RobolectricTestRunner::class)
class GartelorSessionTest : GartelorTestSupport() {
    /**
     * Flushes events, then turns each session_change payload into a state/orientation string.
     */
    private fun sessionChanges(): List<String> {
        val controller = Gartelor.controller!!
        runSdk { controller.tracker.flush("test") }
        return backend.events("k1", "u1").filter { it["name"]!!.jsonPrimitive.content == "session_change" }
            .map { it["payload"]!!.jsonObject.let { p -> "${p["state"]!!.jsonPrimitive.content}/${p["orientation"]!!.jsonPrimitive.content}" } }
    }

    @Test
    fun backgroundForegroundAndTurnsAreSessionChanges() {
        initSdk()
        // Going to the background and back gives two session changes.
        leaveAndReturn()
        awaitUntil("foreground") { sessionChanges().size == 2 }
        // Switching to landscape and passing the new configuration to the application gives a
        // third change, orientation/landscape.
        RuntimeEnvironment.setQualifiers("+land")
        activity.application.onConfigurationChanged(activity.resources.configuration)
        awaitUntil("turn") { sessionChanges().size == 3 }
        assertEquals(listOf("background/portrait", "foreground/portrait", "orientation/landscape"), sessionChanges())
    }

    @Test
    fun aFailureInTheSdkScopeStartsAFreshController() {
        initSdk()
        val failed = Gartelor.controller!!
        // An uncaught exception in the controller scope must lead to a different controller that
        // reaches Eligible again.
        failed.scope.launch { throw IllegalStateException("boom") }
        awaitUntil("new controller") { Gartelor.controller.let { it != null && it !== failed && Gartelor.status is GartelorStatus.Eligible } }
    }
}
