/*
 * Maps config ad units, ad types and adapter init states to debugger display strings, and combines
 * the app version name and code into one label.
 */
package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.appinfo.AppInfo
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdapterInitStatus

/** Human-readable labels shown by the debugger. */

internal fun Config.AdUnit.formatLabel(): String = when (this) {
    is Config.AdUnit.AdView.Banner -> "BANNER"
    is Config.AdUnit.AdView.MREC -> "MREC"
    is Config.AdUnit.Interstitial -> "INTERSTITIAL"
    is Config.AdUnit.AppOpen -> "APP OPEN"
    is Config.AdUnit.Rewarded -> "REWARDED"
    is Config.AdUnit.Native -> "NATIVE"
}

/**
 * Unlike formatLabel, which upper-cases config ad units, these ad type labels are title-cased.
 */
internal fun AdType.label(): String = when (this) {
    AdType.AdView.Banner -> "Banner"
    AdType.AdView.MREC -> "MREC"
    AdType.Interstitial -> "Interstitial"
    AdType.AppOpen -> "App Open"
    AdType.Rewarded -> "Rewarded"
    AdType.Native -> "Native"
}

internal fun AdapterInitStatus.label(): String = when (this) {
    AdapterInitStatus.NotStarted -> "Not started"
    AdapterInitStatus.Initializing -> "Initializing"
    // The Ready state is shown as "Initialized" rather than under its own name.
    AdapterInitStatus.Ready -> "Initialized"
    AdapterInitStatus.Failed -> "Failed"
}

/** "1.4.5 (80)" when both halves are present, otherwise whichever one is. Null when both are blank. */
internal fun AppInfo.versionLabel(): String? {
    // Blank or null version parts count as absent, so a name "1.4.5" with a blank code yields just
    // "1.4.5".
    val name = appVersion.takeUnless(String?::isNullOrBlank)
    val code = versionCode.takeUnless(String?::isNullOrBlank)
    return when {
        name != null && code != null -> "$name ($code)"
        name != null -> name
        else -> code
    }
}
