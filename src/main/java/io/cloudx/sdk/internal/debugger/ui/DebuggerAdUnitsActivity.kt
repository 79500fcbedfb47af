/*
 * Lists each ad unit of the current snapshot as a row with its name, format and id, or a single
 * centered notice when there are none; tapping a row opens the detail screen for that unit's id.
 */
package io.cloudx.sdk.internal.debugger.ui

import android.content.Intent
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.MediationDebugger
import io.cloudx.sdk.internal.debugger.formatLabel

/** The session's ad units; each opens its detail screen. */
internal class DebuggerAdUnitsActivity : DebuggerListActivity() {

    override fun screenTitle(snapshot: DebuggerSnapshot?) = "Ad Units"

    override fun rows(snapshot: DebuggerSnapshot): List<DebuggerRow> {
        if (snapshot.adUnits.isEmpty()) return listOf(DebuggerRow.Centered("The config holds no ad units."))
        return snapshot.adUnits.map { unit ->
            DebuggerRow.Detail(title = unit.name, value = unit.formatLabel(), signals = unit.id, onTap = { open(unit) })
        }
    }

    /**
     * Only the unit's id travels in the intent, and the launch goes through MediationDebugger's
     * brand-safety start helper rather than a plain startActivity.
     */
    private fun open(unit: Config.AdUnit) {
        val intent = Intent(this, DebuggerAdUnitDetailActivity::class.java)
            .putExtra(DebuggerAdUnitDetailActivity.EXTRA_AD_UNIT_ID, unit.id)
        MediationDebugger.startActivityWithBrandSafety(this, intent)
    }
}
