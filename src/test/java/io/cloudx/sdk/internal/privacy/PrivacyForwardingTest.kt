/*
 * Covers how consent values reach mediators and how they are resolved from the IAB keys in shared
 * preferences. The first test registers the "testmed" mediator, writes US privacy strings and sets
 * the manual consent, then waits for each change to show up in the last push recorded by
 * PrivacyHandler. The second test calls the providers and the resolve functions directly on the
 * same preferences, with no SDK running. It also resets the manual state it sets, because that
 * state is global.
 */
package io.cloudx.sdk.internal.privacy

import io.cloudx.mediator.testmed.PrivacyHandler
import io.cloudx.sdk.CloudXTestSupport
import io.cloudx.sdk.CloudXTestSupport.Companion.waitUntil
import io.cloudx.sdk.internal.util.createIabSharedPreferences
import io.cloudx.sdk.jni_bridge.UnityBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivacyForwardingTest {
    private val support = CloudXTestSupport()
    /**
     * The IAB shared preferences that both tests write and the providers read.
     */
    private val prefs = createIabSharedPreferences(support.context)

    @After
    fun tearDown() = support.close()

    @Test
    fun consentFromTheConsentPlatformAndTheAppReachesTheMediators() {
        support.backend.addMediator(support.appKey, "testmed")
        // Pushes are kept across tests, so they are cleared before this test counts them.
        PrivacyHandler.pushes.clear()
        // The third character is the opt-out flag, so "1YNN" is expected to give isDoNotSell
        // false, and "1YYN" below gives true.
        prefs.edit().putString("IABUSPrivacy_String", "1YNN").commit()
        assertEquals(null, support.initialize())
        waitUntil { PrivacyHandler.pushes.isNotEmpty() }
        assertEquals(false, PrivacyHandler.pushes.last().isDoNotSell)

        prefs.edit().putString("IABUSPrivacy_String", "1YYN").commit()
        // The change is picked up after initialize without another initialization call.
        waitUntil { PrivacyHandler.pushes.last().isDoNotSell == true }

        UnityBridge.setHasUserConsentState(1)
        waitUntil { PrivacyHandler.pushes.last().manualHasUserConsent == true }
        // Manual consent is reported apart from consent read from the consent platform, which
        // stays null here.
        assertNull(PrivacyHandler.pushes.last().hasUserConsent)
        // -1 clears the manual consent back to null.
        UnityBridge.setHasUserConsentState(-1)
        waitUntil { PrivacyHandler.pushes.last().manualHasUserConsent == null }
    }

    @Test
    fun consentIsReadFromTheIabKeysOnlyWhereTheyApply() {
        val tcf = TCFProvider(prefs)
        val gpp = GPPProvider(prefs)
        val usp = USPrivacyProvider(prefs)
        // gdprApplies is stored as the int 0, so no consent is resolved; stored as the string "1"
        // below, the first purpose's bit decides the result.
        prefs.edit().putString("IABTCF_PurposeConsents", "1011").putInt("IABTCF_gdprApplies", 0).commit()
        assertNull(resolveGdprConsent(tcf, gpp).value)
        prefs.edit().putString("IABTCF_gdprApplies", "1").commit()
        assertEquals(true, resolveGdprConsent(tcf, gpp).value)
        prefs.edit().putString("IABTCF_PurposeConsents", "0111").commit()
        assertEquals(false, resolveGdprConsent(tcf, gpp).value)

        assertNull(resolveDoNotSell(gpp, usp).value)
        prefs.edit().putString("IABGPP_6_String", "1YYY").commit()
        assertEquals(true, resolveDoNotSell(gpp, usp).value)
        // Adding a US privacy string with "-" in the opt-out place makes the result null, though
        // the GPP string alone gave true.
        prefs.edit().putString("IABUSPrivacy_String", "1Y-N").commit()
        assertNull(resolveDoNotSell(gpp, usp).value)

        prefs.edit().clear().commit()
        // With no IAB keys, the manual do-not-sell flag alone is expected to build "1-Y-". It is
        // reset afterwards so that it does not leak into other tests.
        ManualPrivacyState.isDoNotSell = true
        assertEquals("1-Y-", PrivacyService(tcf, gpp, usp).resolveUsPrivacyString())
        ManualPrivacyState.isDoNotSell = null
    }
}
