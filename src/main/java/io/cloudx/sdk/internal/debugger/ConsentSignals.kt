/*
 * Joins the snapshot's consent signals with " + ", returning null when neither TCF nor GPP is
 * present.
 */
package io.cloudx.sdk.internal.debugger

internal fun consentSignals(snapshot: DebuggerSnapshot): String? {
    val signals = mutableListOf<String>()
    if (snapshot.hasTcfConsent) signals += "TCF v2"
    if (snapshot.hasGppData) {
        // Null or empty ids both yield "GPP (no section ids)".
        val sids = snapshot.gppSectionIds?.takeIf { it.isNotEmpty() }
        signals += sids?.let { "GPP (SID ${it.joinToString(", ")})" } ?: "GPP (no section ids)"
    }
    return signals.takeIf { it.isNotEmpty() }?.joinToString(" + ")
}
