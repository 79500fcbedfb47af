/*
 * Builds the debugger's shareable plain-text report from one DebuggerSnapshot: a UTC timestamp
 * header, then titled sections for the app, the SDK, privacy, ad units and network integrations,
 * each fact written as "Title: value". Privacy rows come from the same row builders the screens
 * use. Network sections follow the Bucket declaration order, and a bucket with no networks gets no
 * section.
 */
package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.internal.debugger.ui.DebuggerRow
import io.cloudx.sdk.internal.debugger.ui.buildPrivacyRows
import io.cloudx.sdk.internal.debugger.ui.buildTestModeRow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The plain-text report that the debugger shares: what its screens show, one fact a line. */
internal object DebuggerReportFormatter {

    fun format(snapshot: DebuggerSnapshot, nowMs: Long): String = buildString {
        // A new SimpleDateFormat is made on each call, and its zone is set to UTC so the printed
        // time agrees with the "UTC" suffix on any device.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(nowMs))
        appendLine("CloudX Mediation Debugger report, $time")

        section("APP INFO")
        line("Package Name", snapshot.appInfo?.packageName)
        line("App Version", snapshot.appInfo?.versionLabel())
        line("OS", "Android ${snapshot.device.osVersion} (API ${snapshot.device.apiLevel})")
        line("Device", "${snapshot.device.manufacturer} ${snapshot.device.model}")
        line("Account", "${snapshot.accountName} (${snapshot.accountId})")

        section("CLOUDX")
        line("SDK Version", snapshot.sdkVersion)
        line("Plugin Version", snapshot.pluginVersion ?: "None")
        line("Verbose Logging On", snapshot.verboseLogging.toString())

        section("PRIVACY")
        (buildPrivacyRows(snapshot) {} + buildTestModeRow(snapshot) {}).forEach { row(it) }

        section("AD UNITS (${snapshot.adUnits.size})")
        snapshot.adUnits.forEach { line(it.name, "${it.formatLabel()}, ${it.id}") }

        DebuggerSnapshot.Bucket.entries.forEach { bucket ->
            val networks = snapshot.networksIn(bucket).takeIf { it.isNotEmpty() } ?: return@forEach
            val title = when (bucket) {
                DebuggerSnapshot.Bucket.Incomplete -> "INCOMPLETE"
                DebuggerSnapshot.Bucket.Complete -> "COMPLETED"
                DebuggerSnapshot.Bucket.Missing -> "MISSING"
                DebuggerSnapshot.Bucket.NotConfigured -> "NON-CONFIGURED"
            }
            section("$title SDK INTEGRATIONS")
            networks.forEach { network ->
                val versions = network.metadata?.let { "SDK ${it.networkSdkVersion ?: "unknown"}, adapter ${it.adapterVersion ?: "unknown"}" }
                    ?: if (network.isBuiltInRenderer) "built-in renderer" else "adapter missing"
                // Example: a row with metadata lacking an adapter version and reason InitFailed
                // prints "Name: SDK 3.0, adapter unknown, InitFailed"; a CloudX row without
                // metadata prints "built-in renderer".
                line(network.network.networkName, listOfNotNull(versions, network.incompleteReason?.name).joinToString(", "))
            }
        }
    }

    private fun StringBuilder.section(title: String) {
        appendLine().appendLine(title)
    }

    /**
     * A null value prints as "-", so a missing fact still gets its line.
     */
    private fun StringBuilder.line(title: String, value: String?) {
        appendLine("$title: ${value ?: "-"}")
    }

    private fun StringBuilder.row(row: DebuggerRow.Detail) {
        // A null value or null signals are dropped before joining; when both are null the joined
        // string is empty, not null, so the line ends right after the colon.
        line(row.title, listOfNotNull(row.value, row.signals).joinToString(", "))
    }
}
