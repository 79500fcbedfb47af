package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/** An installed adapter's versions, as its generated `BuildConfig` gives them; null where it has none. */
internal data class AdapterMetadata(
    val network: AdNetwork,
    val adapterVersion: String?,
    val networkSdkVersion: String?,
    val minimumSdkVersion: String?,
    val adapterApiVersion: Int?,
)

internal fun AdapterMetadata.toJsonObject(): JSONObject = JSONObject()
    .put("network", network.networkName)
    .put("adapterVersion", adapterVersion)
    .put("networkSdkVersion", networkSdkVersion)
    .put("minimumSdkVersion", minimumSdkVersion)
    .put("adapterApiVersion", adapterApiVersion)

/**
 * Reads each adapter's `io.cloudx.adapter.<network>.BuildConfig`: `ADAPTER_VERSION_NAME`,
 * `MINIMUM_SDK_VERSION_NAME`, `ADAPTER_API_VERSION` and the network SDK's `<NAME>_SDK_VERSION_NAME`.
 * An adapter without one is installed, with unknown versions, when its `Initializer` or a format
 * factory is in the app; else it is not installed.
 */
internal class AdapterMetadataResolver(
    private val loadClass: (String) -> Class<*>? = { runCatching { Class.forName(it) }.getOrNull() },
) {
    private val cache = ConcurrentHashMap<AdNetwork, Any>()

    fun metadataFor(network: AdNetwork): AdapterMetadata? =
        cache.getOrPut(network) { read(network) ?: Unit } as? AdapterMetadata

    fun resolve(): List<AdapterMetadata> = AdNetwork.entries.mapNotNull(::metadataFor)

    private fun read(network: AdNetwork): AdapterMetadata? {
        val prefix = network.toAdapterPackagePrefix() ?: return null
        val buildConfig = loadClass(prefix + "BuildConfig") ?: return AdapterMetadata(network, null, null, null, null)
            .takeIf { ADAPTER_CLASSES.any { loadClass(prefix + it) != null } }
        val fields = buildConfig.fields.associate { it.name to runCatching { it.get(null) }.getOrNull() }
        return AdapterMetadata(
            network = network,
            adapterVersion = fields["ADAPTER_VERSION_NAME"] as? String,
            networkSdkVersion = fields.entries.firstOrNull { (name, _) ->
                name.endsWith("_SDK_VERSION_NAME") && name != "MINIMUM_SDK_VERSION_NAME"
            }?.value as? String,
            minimumSdkVersion = fields["MINIMUM_SDK_VERSION_NAME"] as? String,
            adapterApiVersion = fields["ADAPTER_API_VERSION"] as? Int,
        )
    }

    companion object {
        private val ADAPTER_CLASSES = listOf("Initializer", "AdViewFactory", "InterstitialFactory", "RewardedFactory", "NativeFactory", "AppOpenFactory")
        private val shared by lazy { AdapterMetadataResolver() }

        fun getInstance(): AdapterMetadataResolver = shared
    }
}
