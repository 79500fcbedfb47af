package io.cloudx.sdk.internal.debugger.ui

import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.debuggerKey
import io.cloudx.sdk.internal.debugger.label
import io.cloudx.sdk.internal.initialization.AdapterInitStatus

/** One network: its adapter, its initialization and the ad formats it serves. */
internal class DebuggerNetworkDetailActivity : DebuggerListActivity() {

    private val networkKey: String?
        get() = intent.getStringExtra(EXTRA_NETWORK_KEY)

    private fun DebuggerSnapshot.row() = networks.firstOrNull { it.network.debuggerKey() == networkKey }

    override fun screenTitle(snapshot: DebuggerSnapshot?): String = snapshot?.row()?.network?.networkName ?: "Network"

    override fun rows(snapshot: DebuggerSnapshot): List<DebuggerRow> {
        val row = snapshot.row()
            ?: return listOf(DebuggerRow.Centered("Network $networkKey is no longer part of this session."))
        val status = when (row.initStatus) {
            AdapterInitStatus.Ready -> DebuggerRow.Status.Ok
            AdapterInitStatus.Failed -> DebuggerRow.Status.Error
            else -> null
        }
        return buildList {
            add(section("ADAPTER"))
            add(detail("Adapter Version", row.metadata?.adapterVersion ?: if (row.isBuiltInRenderer) "Built-in" else null))
            add(detail("SDK Version", row.metadata?.networkSdkVersion))
            add(detail("Minimum CloudX SDK", row.metadata?.minimumSdkVersion))
            add(detail("Initialization", row.initStatus.label(), status))
            add(section("AD FORMATS"))
            add(detail("Supported", row.adTypes.joinToString { it.label() }.ifEmpty { "None" }))
        }
    }

    companion object {
        const val EXTRA_NETWORK_KEY = "io.cloudx.sdk.debugger.NETWORK_KEY"
    }
}
