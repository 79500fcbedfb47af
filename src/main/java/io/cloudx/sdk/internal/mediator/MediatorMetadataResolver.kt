/*
 * Finds each mediator's metadata by building a provider class name from the mediator name, loading
 * that object through the injected loadObject function and copying the provider's properties into
 * a MediatorMetadata. Results are kept per name in a concurrent map, including the fact that a
 * mediator is absent, so later lookups skip reflection. The no-argument resolve walks every
 * AdMediator entry once on first use and then keeps that list, while the set-based resolve looks
 * up only the names given.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdMediator
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.toConfigRequestString
import io.cloudx.sdk.mediator.CloudXMediatorMetadataProvider
import java.util.concurrent.ConcurrentHashMap

/**
 * Resolves mediator metadata from:
 *
 * `io.cloudx.mediator.<MediatorName>.MetadataProvider`
 */
internal class MediatorMetadataResolver(
    private val loadObject: (className: String, logger: CloudXLogger) -> Any? = { className, logger ->
        MediatorObjectLoader.load(className, logger)
    },
) {

    private val logger = CXLogger.forComponent("MediatorMetadataResolver")
    // Keyed by the exact name string passed in; Missing entries are stored too, so an absent
    // mediator is not searched for again.
    private val cachedMetadata = ConcurrentHashMap<String, CachedMetadata>()
    private val installedMetadata: List<MediatorMetadata> by lazy {
        // Each entry's config-request string becomes the package segment of the provider class
        // name; entries without a provider are dropped.
        AdMediator.entries.mapNotNull { mediator -> metadataFor(mediator.toConfigRequestString()) }
    }

    fun metadataFor(mediatorName: String): MediatorMetadata? {
        val metadata = cachedMetadata[mediatorName]
            ?: synchronized(cachedMetadata) {
                cachedMetadata[mediatorName]
                    ?: resolveMetadata(mediatorName).also { cachedMetadata[mediatorName] = it }
            }
        return when (metadata) {
            is CachedMetadata.Found -> metadata.metadata
            CachedMetadata.Missing -> null
        }
    }

    // Returns the same list on every call; a mediator that becomes available after the first call
    // is not picked up here.
    fun resolve(): List<MediatorMetadata> = installedMetadata

    // Unknown or failing names are skipped; order follows the set's iteration order.
    fun resolve(mediatorNames: Set<String>): List<MediatorMetadata> = mediatorNames
        .mapNotNull { mediatorName -> metadataFor(mediatorName) }

    private fun resolveMetadata(mediatorName: String): CachedMetadata {
        // For a name "foo" this is io.cloudx.mediator.foo.MetadataProvider; the name is used as
        // given, with no change of case.
        val className = "io.cloudx.mediator.$mediatorName.MetadataProvider"
        // A missing class, a failed load or an object of another type all end as Missing.
        val provider = loadObject(className, logger) as? CloudXMediatorMetadataProvider
            ?: return CachedMetadata.Missing

        val metadata = readMetadata(mediatorName, provider) ?: return CachedMetadata.Missing
        logger.d(
            "Discovered mediator metadata: name=${metadata.mediatorName}" +
                ", mediatorVersion=${metadata.mediatorVersion}" +
                ", mediatorSdkVersion=${metadata.mediatorSdkVersion}" +
                ", minimumSdkVersion=${metadata.minimumSdkVersion}" +
                ", minimumSdkVersionCode=${metadata.minimumSdkVersionCode}" +
                ", mediatorApiVersion=${metadata.mediatorApiVersion}"
        )
        return CachedMetadata.Found(metadata)
    }

    private fun readMetadata(
        mediatorName: String,
        provider: CloudXMediatorMetadataProvider
    ): MediatorMetadata? {
        // Reading the properties runs provider code. LinkageError is caught on its own because it
        // is an Error, which the Exception catch does not cover.
        return try {
            MediatorMetadata(
                mediatorName = mediatorName,
                mediatorVersion = provider.mediatorVersion,
                mediatorSdkVersion = provider.mediatorSdkVersion,
                minimumSdkVersion = provider.minimumSdkVersion,
                minimumSdkVersionCode = provider.minimumSdkVersionCode,
                mediatorApiVersion = provider.mediatorApiVersion,
                extras = provider.extras,
            )
        } catch (e: LinkageError) {
            logger.e("Failed to read $mediatorName mediator metadata", e)
            null
        } catch (e: Exception) {
            logger.e("Failed to read $mediatorName mediator metadata", e)
            null
        }
    }

    // Missing is a single shared object, so absent mediators need no new allocation per cached
    // entry.
    private sealed interface CachedMetadata {
        data object Missing : CachedMetadata

        data class Found(val metadata: MediatorMetadata) : CachedMetadata
    }

    internal companion object {
        /**
         * Lazily created instance that loads mediator objects through [MediatorObjectLoader].
         */
        val instance by lazy { MediatorMetadataResolver() }
    }
}
