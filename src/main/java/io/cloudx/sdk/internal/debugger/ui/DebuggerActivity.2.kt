package io.cloudx.sdk.internal.debugger.ui

import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.consentSignals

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
    // A CMP without a name reads "Unknown". "None" is used only when there is no consent data.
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
    add(buildCmpRow(snapshot, onMissingConsentData))
    // The app-set "Has User Consent" is shown only when there is no TCF consent string.
    // "Do Not Sell" stays visible either way.
    if (!snapshot.hasTcfConsent) add(complianceRow("Has User Consent", snapshot.manualHasUserConsent, emphasisWhen = false))
    // Emphasized only when the flag is true. A null value never equals emphasisWhen, so an unset
    // flag is never emphasized.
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
    val currentMode = snapshot.testModeEnabled
    val pendingMode = snapshot.forceTestMode
    // A test mode can only be requested from off. No request may be pending, and there is no tap
    // to turn it off. With the mode on and nothing pending, the row just reads "true".
    val canRequest = pendingMode == null && !currentMode
    val value = when {
        pendingMode == null -> currentMode.toString()
        // If the pending mode equals the current one, no "(requested)" suffix is shown. The
        // restart hint still shows. For example, current false and pending false reads "false"
        // with "Restart the app to apply".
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
