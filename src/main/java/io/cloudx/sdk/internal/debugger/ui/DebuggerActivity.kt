/*
 * Renders the mediation debugger's main screen as a flat list of section and detail rows built
 * from a DebuggerSnapshot, which the DebuggerListActivity base requests through rows(). Network
 * rows are grouped into four buckets, and each is summarized from its adapter metadata,
 * compatibility result and bucket. Tapping a row opens another debugger activity, passing the
 * network key as an Intent extra. Every launch goes through startActivityWithSafeDk, which reports
 * the intent to SafeDK brand safety first, and every touch is also reported to SafeDK. A Share
 * menu item loads a fresh snapshot in the lifecycle scope and sends a plain-text report through a
 * chooser.
 */
package io.cloudx.sdk.internal.debugger.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent

import androidx.lifecycle.lifecycleScope

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils
import com.safedk.android.analytics.brandsafety.DetectTouchUtils
import com.safedk.android.utils.Logger

import io.cloudx.sdk.internal.debugger.DebuggerReportFormatter
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot.Bucket
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot.NetworkRow
import io.cloudx.sdk.internal.debugger.MediationDebugger
import io.cloudx.sdk.internal.debugger.consentSignals
import io.cloudx.sdk.internal.debugger.debuggerKey
import io.cloudx.sdk.internal.debugger.versionLabel
import io.cloudx.sdk.internal.initialization.AdapterCompatibility

import kotlinx.coroutines.launch

internal class DebuggerActivity : DebuggerListActivity() {

    /**
     * This is the root debugger screen, so the base class is told not to show an up button.
     */
    override val showsUpButton = false

    override fun screenTitle(snapshot: DebuggerSnapshot?) = "CloudX Mediation Debugger"

    /**
     * The list is displayed in order: app info, CloudX, privacy and ads sections come first, then
     * the non-empty network buckets.
     */
    override fun rows(snapshot: DebuggerSnapshot): List<DebuggerRow> {
        val rows = mutableListOf<DebuggerRow>()

        rows += section("APP INFO")
        // A blank package name is passed as null, the same as a missing appInfo.
        rows += detail("Package Name", snapshot.appInfo?.packageName?.takeIf { it.isNotBlank() })
        rows += detail("App Version", snapshot.appInfo?.versionLabel())
        rows += detail("OS", "Android ${snapshot.device.osVersion} (API ${snapshot.device.apiLevel})")
        rows += detail("Device", "${snapshot.device.manufacturer} ${snapshot.device.model}")
        rows += detail("Account", "${snapshot.accountName} (${snapshot.accountId})")

        rows += section("CLOUDX")
        rows += detail("SDK Version", snapshot.sdkVersion)
        // A null plugin version is shown as "None".
        rows += detail("Plugin Version", snapshot.pluginVersion ?: "None")
        rows += detail(
            "Initialization Status",
            "Initialized",
            status = DebuggerRow.Status.Ok,
        )
        rows += detail("Verbose Logging On", yesNo(snapshot.verboseLogging))

        rows += section("PRIVACY")
        // The alert callback is attached only when the CMP row has no consent data.
        rows += buildPrivacyRows(snapshot) { showMissingConsentDataAlert() }

        rows += section("ADS")
        // The label carries the ad unit count, so three units give "View Ad Units (3)". The row
        // has no value and opens the ad units list.
        rows += detail("View Ad Units (${snapshot.adUnits.size})", null) {
            open(DebuggerAdUnitsActivity::class.java)
        }
        rows += buildTestModeRow(snapshot) {
            // The request runs in lifecycleScope, so it is cancelled if the activity is destroyed
            // first.
            lifecycleScope.launch { MediationDebugger.requestTestMode(this@DebuggerActivity) }
        }

        // Buckets appear in this fixed order: incomplete, complete, missing, then not configured.
        addBucket(rows, "INCOMPLETE SDK INTEGRATIONS", snapshot.networksIn(Bucket.Incomplete))
        addBucket(rows, "COMPLETED SDK INTEGRATIONS", snapshot.networksIn(Bucket.Complete))
        addBucket(rows, "MISSING SDK INTEGRATIONS", snapshot.networksIn(Bucket.Missing))
        addBucket(rows, "NON-CONFIGURED SDK INTEGRATIONS", snapshot.networksIn(Bucket.NotConfigured))

        return rows
    }

    private fun addBucket(target: MutableList<DebuggerRow>, title: String, rows: List<NetworkRow>) {
        // An empty bucket adds nothing, not even its section header.
        if (rows.isEmpty()) return
        target += section(title)
        rows.forEach { target += networkRow(it) }
    }

    private fun networkRow(row: NetworkRow): DebuggerRow.Detail {
        val (summary, summaryTone) = summary(row)
        // Complete networks are Ok, incomplete and missing ones are Error, and not-configured ones
        // are only a Warning.
        val status = when (row.bucket) {
            Bucket.Complete -> DebuggerRow.Status.Ok
            Bucket.Incomplete, Bucket.Missing -> DebuggerRow.Status.Error
            Bucket.NotConfigured -> DebuggerRow.Status.Warning
        }
        return DebuggerRow.Detail(
            title = row.network.networkName,
            status = status,
            value = summary,
            tone = summaryTone,
            onTap = { open(DebuggerNetworkDetailActivity::class.java, row.network.debuggerKey()) },
        )
    }

    /**
     * Checks apply in order, and the first match wins: built-in renderer, missing metadata, failed
     * compatibility, then the bucket text.
     */
    private fun summary(row: NetworkRow): Pair<String, DebuggerRow.Tone> {
        if (row.isBuiltInRenderer) {
            // A built-in renderer has no SDK/adapter versions; only a failed initialization is reported.
            return if (row.incompleteReason == NetworkRow.IncompleteReason.InitFailed) {
                "Built-in renderer\nInitialization failed" to DebuggerRow.Tone.Error
            } else {
                "Built-in renderer" to DebuggerRow.Tone.Neutral
            }
        }
        // Without adapter metadata the network is reported as "Adapter Missing", whatever its
        // bucket.
        val metadata = row.metadata ?: return "Adapter Missing" to DebuggerRow.Tone.Error
        // Each missing version falls back on its own, so a null adapter version gives "SDK
        // 1.2\nAdapter Unknown".
        val base = "SDK ${metadata.networkSdkVersion ?: "Unknown"}\nAdapter ${metadata.adapterVersion ?: "Unknown"}"
        // A null or Compatible result falls through to the bucket-based text below.
        row.compatibility?.let {
            when (it) {
                AdapterCompatibility.Compatible -> Unit
                AdapterCompatibility.NoMetadataProvider -> {
                    return "$base\nIncompatible adapter (no metadata)" to DebuggerRow.Tone.Error
                }

                is AdapterCompatibility.AdapterApiVersionMismatch -> {
                    // For example, adapter API 2 against SDK API 3 appends "Adapter API 2 != SDK
                    // 3".
                    return "$base\nAdapter API ${it.adapterApiVersion} != SDK ${it.sdkAdapterApiVersion}" to DebuggerRow.Tone.Error
                }

                is AdapterCompatibility.MinimumSdkNotMet -> {
                    return "$base\nRequires CloudX SDK >= ${it.requiredSdkVersion}" to DebuggerRow.Tone.Error
                }
            }
        }
        return when (row.bucket) {
            Bucket.Incomplete -> {
                val reason = when (row.incompleteReason) {
                    NetworkRow.IncompleteReason.InitFailed -> "Initialization failed"
                    NetworkRow.IncompleteReason.NoAdFormats -> "No ad formats available"
                    // A null reason is reported the same way as a missing initializer.
                    null, NetworkRow.IncompleteReason.InitializerMissing -> "Initializer not found"
                }
                "$base\n$reason" to DebuggerRow.Tone.Error
            }

            // When the network shares an adapter with another network, that network is named;
            // otherwise the row reads "Not in server config". Either way the tone is Neutral.
            Bucket.NotConfigured ->
                "$base\n${row.sharedAdapterWith?.let { "Same adapter as ${it.networkName}" } ?: "Not in server config"}" to DebuggerRow.Tone.Neutral

            else -> base to DebuggerRow.Tone.Neutral
        }
    }

    /**
     * The network key extra is added only when a key is given, so screens opened without a key get
     * a plain Intent.
     */
    private fun open(activity: Class<out DebuggerListActivity>, networkKey: String? = null) {
        startActivityWithSafeDk(this, Intent(this, activity).apply {
            networkKey?.let { putExtra("io.cloudx.sdk.debugger.NETWORK_KEY", it) }
        })
    }

    // Starts an activity after reporting the intent to SafeDK brand safety.
    private fun startActivityWithSafeDk(context: Context, intent: Intent?) {
        // The marker is logged before the null check, so a null intent is still logged.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
        // A null intent is neither reported nor started.
        if (intent == null) return
        BrandSafetyUtils.detectAdClick(intent, "io.cloudx.sdk")
        context.startActivity(intent)
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // Each touch is reported to SafeDK before normal dispatch, and the result of normal
        // dispatch is returned unchanged.
        DetectTouchUtils.activityOnTouch(this, "io.cloudx.sdk", event)
        return super.dispatchTouchEvent(event)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The item id MENU_SHARE is the id that onOptionsItemSelected matches.
        menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, "Share")
            .setIcon(android.R.drawable.ic_menu_share)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    /**
     * Any other menu item is handled by the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        MENU_SHARE -> {
            share()
            true
        }

        else -> super.onOptionsItemSelected(item)
    }

    private fun share() {
        lifecycleScope.launch {
            // A fresh snapshot is loaded here rather than reusing the rows on screen. With no
            // snapshot, only a log line is written and nothing is shared.
            val snapshot = MediationDebugger.snapshot(this@DebuggerActivity) ?: run {
                logger.i("Share ignored: no session to report")
                return@launch
            }
            // The current wall-clock time is passed to the formatter together with the snapshot.
            val text = DebuggerReportFormatter.format(snapshot, System.currentTimeMillis())
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "CloudX Mediation Debugger report")
                .putExtra(Intent.EXTRA_TEXT, text)
            // The chooser is launched through the same SafeDK reporting path as the other screens.
            startActivityWithSafeDk(this@DebuggerActivity, Intent.createChooser(send, "Share report"))
        }
    }

    private fun showMissingConsentDataAlert() {
        // The OK button has no listener, so pressing it only dismisses the dialog.
        AlertDialog.Builder(this)
            .setTitle("Consent Data Not Found")
            .setMessage(MISSING_CONSENT_DATA_MESSAGE)
            .setNegativeButton(android.R.string.ok, null)
            .show()
    }

    private companion object {
        /**
         * This is the menu item id for Share, used both when the item is added and when a
         * selection is matched.
         */
        const val MENU_SHARE = 1
        const val MISSING_CONSENT_DATA_MESSAGE =
            "No IAB consent data was found on this device: neither the IABTCF_TCString (TCF) " +
            "nor the IABGPP_HDR_GppString (GPP) preference is set. If a consent management " +
            "platform is integrated, run the app in a region it covers and complete its consent " +
            "flow, then reopen this screen.\n\n" +
            "Apps that use Google AdMob or Google Ad Manager must use a Google-certified CMP:\n" +
            "https://support.google.com/admob/answer/13554116"
    }
}

/**
 * Builds the "CMP (Consent Management Platform)" row for the privacy screen.
 *
 * With consent data the row names the CMP ("Unknown" when it has no name). Without consent data it
 * reads "None", is marked with a warning and becomes tappable.
 */
internal fun buildCmpRow(
    snapshot: DebuggerSnapshot,
    onMissingConsentData: () -> Unit,
): DebuggerRow.Detail {
    // With consent data and a named CMP the row shows that name; with consent data but no name it
    // shows "Unknown"; with no consent data it shows "None".
    val cmpValue = if (snapshot.hasConsentData) snapshot.cmpName ?: "Unknown" else "None"
    return DebuggerRow.Detail(
        title = "CMP (Consent Management Platform)",
        value = cmpValue,
        signals = consentSignals(snapshot),
        // No consent data: the row is flagged with a warning and offers a tap action.
        status = if (!snapshot.hasConsentData) DebuggerRow.Status.Warning else null,
        onTap = if (!snapshot.hasConsentData) onMissingConsentData else null,
    )
}

/** The Privacy screen's rows: the CMP, then the manually-set Consent flags. */
internal fun buildPrivacyRows(
    snapshot: DebuggerSnapshot,
    onMissingConsentData: () -> Unit,
): List<DebuggerRow.Detail> = buildList {
    // The CMP row always comes first in the privacy section.
    add(buildCmpRow(snapshot, onMissingConsentData))
    // The app-set "Has User Consent" is shown only when there is no TCF consent string.
    // "Do Not Sell" stays visible either way.
    if (!snapshot.hasTcfConsent) add(complianceRow("Has User Consent", snapshot.manualHasUserConsent, emphasisWhen = false))
    // "Do Not Sell" is emphasized when it is true, while "Has User Consent" is emphasized when it
    // is false.
    add(complianceRow("\"Do Not Sell\"", snapshot.manualDoNotSell, emphasisWhen = true))
}

/**
 * "Test Mode Enabled" row. A requested test mode applies only after the app restarts. Tapping the
 * row is possible when no request is pending and the mode is currently off.
 */
internal fun buildTestModeRow(
    snapshot: DebuggerSnapshot,
    onRequest: () -> Unit,
): DebuggerRow.Detail {
    // The current mode is the one in effect now, and the pending mode is a requested value that is
    // not yet applied.
    val currentMode = snapshot.testModeEnabled
    val pendingMode = snapshot.forceTestMode
    // Only an idle, disabled mode can be requested, so the row never offers a way to turn test
    // mode off.
    val canRequest = pendingMode == null && !currentMode
    // For example, current false with no request shows "false" with a tap hint, and current false
    // with a pending true shows "true (requested)" with a restart hint.
    val value = when {
        pendingMode == null -> currentMode.toString()
        // A pending value equal to the current mode shows just the current value, but it still
        // gets the restart hint below.
        pendingMode == currentMode -> currentMode.toString()
        else -> "$pendingMode (requested)"
    }
    val signals = when {
        pendingMode != null -> "Restart the app to apply"
        canRequest -> "Tap to enable, then restart the app"
        else -> null
    }
    return DebuggerRow.Detail(
        title = "Test Mode Enabled",
        value = value,
        signals = signals,
        onTap = if (canRequest) onRequest else null,
    )
}

// Shows the value when present or "No value set" when absent, and is emphasized when the value
// equals [emphasisWhen].
private fun complianceRow(title: String, value: Boolean?, emphasisWhen: Boolean) =
    DebuggerRow.Detail(
        title = title,
        value = value?.toString() ?: "No value set",
        emphasized = value == emphasisWhen,
    )
