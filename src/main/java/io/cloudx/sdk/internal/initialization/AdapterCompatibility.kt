package io.cloudx.sdk.internal.initialization

/** Whether an installed adapter can run with this SDK. */
internal sealed class AdapterCompatibility {
    data object Compatible : AdapterCompatibility()
    data object NoMetadataProvider : AdapterCompatibility()
    data class AdapterApiVersionMismatch(val adapterApiVersion: Int, val sdkAdapterApiVersion: Int) : AdapterCompatibility()
    data class MinimumSdkNotMet(val requiredSdkVersion: String) : AdapterCompatibility()
}

/** An adapter that asks for a newer SDK than [sdkVersion] is not met; versions compare part by part. */
internal fun AdapterMetadata.compatibilityWith(sdkVersion: String): AdapterCompatibility {
    val required = minimumSdkVersion ?: return AdapterCompatibility.Compatible
    val need = required.split('.').map { it.toIntOrNull() ?: 0 }
    val have = sdkVersion.split('.').map { it.toIntOrNull() ?: 0 }
    val newer = (0 until maxOf(need.size, have.size))
        .map { need.getOrElse(it) { 0 } - have.getOrElse(it) { 0 } }
        .firstOrNull { it != 0 }?.let { it > 0 } ?: false
    return if (newer) AdapterCompatibility.MinimumSdkNotMet(required) else AdapterCompatibility.Compatible
}
