package io.cloudx.sdk.internal.buildinfo

import android.os.Build

internal data class BuildInfo(
    val osVersion: String,
    val apiLevel: Int,
    val manufacturer: String,
    val model: String,
)

/** The device's OS release and make, as the system build gives them. */
internal class BuildInfoProvider {
    operator fun invoke(): BuildInfo = BuildInfo(
        osVersion = Build.VERSION.RELEASE.orEmpty(),
        apiLevel = Build.VERSION.SDK_INT,
        manufacturer = Build.MANUFACTURER.orEmpty(),
        model = Build.MODEL.orEmpty(),
    )
}
