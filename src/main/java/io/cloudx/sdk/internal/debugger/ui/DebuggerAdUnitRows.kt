package io.cloudx.sdk.internal.debugger.ui

import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.debugger.DebuggerTestAdDriver

/**
 * The driver for [unit]: the current one while it drives the same unit, so a new snapshot of an
 * unchanged session keeps the loaded ad; else the current one is destroyed and, for a unit still in
 * the session, a new one made.
 */
internal fun replaceTestAdDriver(
    current: DebuggerTestAdDriver?,
    unit: Config.AdUnit?,
    factory: (Config.AdUnit) -> DebuggerTestAdDriver,
): DebuggerTestAdDriver? {
    if (current != null && current.unit == unit) return current
    current?.destroy()
    return unit?.let(factory)
}

/** How long a full-screen ad may take to confirm its display, from the live config; null for the other formats. */
internal fun showConfirmationTimeoutMillisOrNull(unit: Config.AdUnit): Long? = when (unit) {
    is Config.AdUnit.Interstitial, is Config.AdUnit.Rewarded, is Config.AdUnit.AppOpen ->
        CXSdk.instanceOrNull?.sdkContext?.configStore?.current?.config?.deviceConfig?.showConfirmationTimeoutMs
    else -> null
}

/** The post-bid row, left out when the server did not say. */
internal fun buildPostBidEnabledRow(postBidEnabled: Boolean?): DebuggerRow? =
    postBidEnabled?.let { DebuggerRow.Detail(title = "Post-Bid Enabled", value = if (it) "Yes" else "No") }
