/*
 * Tests the debugger's snapshot rules and the helpers that render it. snapshot() combines a config
 * naming four bidders, a readiness registry where Meta failed, initializers for three networks
 * with an interstitial factory only for InMobi, and metadata for four adapters in which Mintegral
 * needs SDK 4.10.1. The tests check how each network is bucketed and which reason it gets, how
 * consent and test-mode rows and the text report read, how adapter metadata is resolved, and how
 * the test-ad controller tracks phases, latency and events with an injected clock.
 */
package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterFactory
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.config.jsonToConfig
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot.Bucket
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot.NetworkRow.IncompleteReason
import io.cloudx.sdk.internal.debugger.DebuggerTestAdController.LoadResult
import io.cloudx.sdk.internal.debugger.DebuggerTestAdController.Phase
import io.cloudx.sdk.internal.debugger.ui.buildPrivacyRows
import io.cloudx.sdk.internal.debugger.ui.buildTestModeRow
import io.cloudx.sdk.internal.initialization.AdapterCompatibility
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.initialization.AdapterMetadata
import io.cloudx.sdk.internal.initialization.AdapterMetadataResolver
import io.cloudx.sdk.internal.initialization.AdapterReadinessRegistry
import io.cloudx.sdk.internal.util.CXResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebuggerRulesTest {
    /**
     * The InMobi initializer object is registered under three networks below.
     */
    private val initializer = io.cloudx.adapter.inmobi.Initializer

    private fun snapshot(): DebuggerSnapshot {
        // Pangle is configured but has no initializer or metadata, while Moloco has metadata but
        // is not configured.
        val json = """{"bidders":[{"network":"inmobi"},{"network":"pangle"},{"network":"mintegral"},{"network":"meta"}]}"""
        return DebuggerSnapshotBuilder(BuildInfoProvider()).build(
            config = (jsonToConfig(json) as CXResult.Success).value,
            adapterReadiness = AdapterReadinessRegistry().apply { markFailed(AdNetwork.Meta) },
            adapterFactories = AdapterFactories(
                initializers = listOf(AdNetwork.InMobi, AdNetwork.Mintegral, AdNetwork.Meta).associateWith { initializer },
                interstitials = mapOf(AdNetwork.InMobi to CloudXAdapterFactory { error("not loaded here") }),
            ),
            pluginVersion = null,
            adapters = listOf(AdNetwork.InMobi, AdNetwork.Mintegral, AdNetwork.Meta, AdNetwork.Moloco).map {
                // The fourth argument is the minimum SDK; Mintegral's 4.10.1 is the one reported
                // as not met.
                AdapterMetadata(it, "1.0.0", "2.0.0", if (it == AdNetwork.Mintegral) "4.10.1" else "4.10.0", null)
            },
            appInfo = null,
            cmpSdkId = 7,
            hasTcString = true,
            hasGppString = true,
            gppSid = "2_7",
            hasUserConsent = false,
            isDoNotSell = null,
            verboseLogging = false,
            forceDebugTestModeOnNextLaunch = null,
        )
    }

    @Test
    fun networksAreSortedByConfigAdapterAndInitialization() {
        val snapshot = snapshot()
        val rows = snapshot.networks.associateBy { it.network }
        // The Complete bucket lists CloudX first and then InMobi, the only configured network with
        // an initializer, metadata and an ad format.
        assertEquals(listOf(AdNetwork.CloudX, AdNetwork.InMobi), snapshot.networksIn(Bucket.Complete).map { it.network })
        assertEquals(listOf(AdType.Interstitial), rows.getValue(AdNetwork.InMobi).adTypes)
        assertEquals(AdapterCompatibility.Compatible, rows.getValue(AdNetwork.InMobi).compatibility)
        // Pangle is Missing, Mintegral is incomplete with no ad formats, and Meta is incomplete
        // because its initialization was marked failed.
        assertEquals(Bucket.Missing, rows.getValue(AdNetwork.Pangle).bucket)
        assertEquals(IncompleteReason.NoAdFormats, rows.getValue(AdNetwork.Mintegral).incompleteReason)
        assertEquals(AdapterCompatibility.MinimumSdkNotMet("4.10.1"), rows.getValue(AdNetwork.Mintegral).compatibility)
        assertEquals(IncompleteReason.InitFailed, rows.getValue(AdNetwork.Meta).incompleteReason)
        // Moloco has metadata but no config entry, so it is NotConfigured and has no incomplete
        // reason.
        assertEquals(Bucket.NotConfigured to null, rows.getValue(AdNetwork.Moloco).let { it.bucket to it.incompleteReason })
        // BidMachine appears in none of the inputs, so it gets no row at all.
        assertFalse(AdNetwork.BidMachine in rows)

        // CMP id, TCF string and GPP string combine into one label, with the SID list "2_7" shown
        // as "2, 7".
        assertEquals("TCF v2 + GPP (SID 2, 7)", consentSignals(snapshot))
        val report = DebuggerReportFormatter.format(snapshot, 0L)
        // A timestamp of 0 is formatted as the epoch in UTC at the head of the report.
        assertTrue(report, report.startsWith("CloudX Mediation Debugger report, 1970-01-01 00:00:00 UTC"))
        assertTrue(report, "MISSING SDK INTEGRATIONS\npangle: adapter missing\n" in report)
    }

    @Test
    fun anAdapterIsInstalledWhenItsClassesAreInTheAppWithVersionsOnlyFromItsBuildConfig() {
        val resolver = AdapterMetadataResolver()
        // InMobi's adapter version is read from its build config.
        assertEquals("11.5.1.0", resolver.metadataFor(AdNetwork.InMobi)?.adapterVersion)
        // Meta's classes are present, so it resolves to metadata with every version null.
        assertEquals(AdapterMetadata(AdNetwork.Meta, null, null, null, null), resolver.metadataFor(AdNetwork.Meta))
        // A resolver whose lookup returns null resolves Meta to null.
        assertEquals(null, AdapterMetadataResolver { null }.metadataFor(AdNetwork.Meta))
        // AppLovinWaterfall resolves to null with the default resolver.
        assertEquals(null, resolver.metadataFor(AdNetwork.AppLovinWaterfall))
    }

    @Test
    fun privacyAndTestModeRowsFollowWhatIsSetAndPending() {
        val snapshot = snapshot()
        // A TCF string stands for the app's own consent flag.
        assertEquals(listOf("CMP (Consent Management Platform)", "\"Do Not Sell\""), buildPrivacyRows(snapshot) {}.map { it.title })
        // With every consent flag cleared, the rows read None, false and No value set.
        val noConsentData = snapshot.copy(hasConsentData = false, hasTcfConsent = false, hasGppData = false)
        assertEquals(listOf("None", "false", "No value set"), buildPrivacyRows(noConsentData) {}.map { it.value })

        val off = buildTestModeRow(snapshot) {}
        // With test mode off, the row can be tapped.
        assertEquals("false" to true, off.value to (off.onTap != null))
        val requested = buildTestModeRow(snapshot.copy(forceTestMode = true)) {}
        // A pending request shows "(requested)" and has no tap action.
        assertEquals("true (requested)" to null, requested.value to requested.onTap)
        val on = buildTestModeRow(snapshot.copy(testModeEnabled = true)) {}
        // Once test mode is enabled, the row has neither signals nor a tap action.
        assertEquals(Triple("true", null, null), Triple(on.value, on.signals, on.onTap))
    }

    @Test
    fun theTestAdControllerTracksPhasesLatencyAndEvents() {
        var now = 1_000L
        // The controller reads time through the lambda, so the test moves the clock by changing
        // now.
        val controller = DebuggerTestAdController { now }
        assertTrue(controller.status.value.canLoad)

        controller.onLoadStarted()
        now += 250
        assertFalse(controller.status.value.canLoad)
        controller.onLoaded(ad("meta", 0.5), awaitsShow = true)
        with(controller.status.value) {
            assertEquals(Phase.Loaded, phase)
            assertTrue(canShow && !canLoad)
            // The load started at 1,000 and finished at 1,250, giving a latency of 250 ms.
            assertEquals(LoadResult.Filled("meta", 0.5, 250L, null), result)
        }

        controller.onShowStarted()
        now += 50
        controller.onShowEnded("Hidden")
        with(controller.status.value) {
            assertTrue(phase == Phase.Idle && canLoad && !canShow)
            // Events are listed newest first, each offset from the load start at 1,000. Hidden at
            // 1,300 shows as +300, and the show request and the load both at 1,250 show as +250.
            assertEquals(listOf("+300 ms Hidden", "+250 ms Show requested", "+250 ms Loaded from meta", "+0 ms Load started"), events)
        }

        controller.onLoadStarted()
        now += 100
        controller.onLoadFailed(CloudXErrorCode.NO_FILL.toCloudXError("no bid"))
        // The second load started at 1,300 and failed at 1,400, so the failure reports 100 ms.
        assertEquals(100L, (controller.status.value.result as LoadResult.Failed).latencyMs)
    }

    /**
     * A minimal ad carrying only the network and revenue that the controller reports.
     */
    private fun ad(network: String, revenue: Double) = object : CloudXAd {
        override val adUnitId = "inter-1"
        override val placement: String? = null
        override val adFormat = CloudXAdFormat.INTERSTITIAL
        override val networkName = network
        override val networkPlacement: String? = null
        override val revenue = revenue
    }
}
