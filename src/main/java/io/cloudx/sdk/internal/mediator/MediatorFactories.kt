/*
 * Finds the initializers of external mediators by name, builds the parameters handed to them,
 * turns their metadata into JSON, and keeps mediated impressions until a revenue report can be
 * matched to them. Resolution loads one class name for each requested name and keeps only objects
 * that are CloudXMediatorInitializer, so a class that is missing or of another type drops that
 * name from the result. OrchestratorImpressionRegistry is filled by register when an impression
 * happens and drained by pop when a report arrives. Both use the same key: the trimmed, lowercased
 * network id plus the ad unit id.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.privacy.CXPrivacySettings
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.mediator.CloudXMediatorInitListener
import io.cloudx.sdk.mediator.CloudXMediatorInitParams
import io.cloudx.sdk.mediator.CloudXMediatorInitializer
import io.cloudx.sdk.mediator.CloudXMediatorPrivacyParams
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/** The external mediators the app ships, by name. */
internal data class MediatorFactories(val initializers: Map<String, CloudXMediatorInitializer>) {
    companion object {
        fun empty() = MediatorFactories(emptyMap())
    }
}

/** Finds each requested mediator's `io.cloudx.mediator.<name>.Initializer` object. */
internal class MediatorFactoryResolver(
    private val loadObject: (String, CloudXLogger, MetricsTelemetryTracker?) -> Any? = MediatorObjectLoader::load,
) {
    private val logger = CXLogger.forComponent("MediatorFactoryResolver")

    /**
     * Each name maps to io.cloudx.mediator.<name>.Initializer. For example, requesting "a" and "b"
     * where only the first loads as an initializer gives a map with the single key "a". The input
     * is a set, so no key can repeat.
     */
    fun resolveMediatorFactories(
        requestedNames: Set<String>,
        metricsTelemetryTracker: MetricsTelemetryTracker?,
    ): MediatorFactories = MediatorFactories(
        requestedNames.mapNotNull { name ->
            (loadObject("io.cloudx.mediator.$name.Initializer", logger, metricsTelemetryTracker)
                as? CloudXMediatorInitializer)?.let { name to it }
        }.toMap(),
    )
}

internal object MediatorParamsFactory {
    /**
     * The mediator's name is also its logger component, so the log lines of each mediator carry
     * its name.
     */
    fun createInitParams(
        context: Context,
        mediatorInitData: Bundle,
        isTestMode: Boolean,
        onCompletion: CloudXMediatorInitListener,
        mediatorName: String,
    ): CloudXMediatorInitParams =
        InitParams(context, mediatorInitData, isTestMode, onCompletion, CXLogger.forComponent(mediatorName))

    /**
     * Mediators get the same privacy parameters that adapters get.
     */
    fun createPrivacyParams(
        context: Context,
        privacySettings: CXPrivacySettings,
        debugName: String,
    ): CloudXMediatorPrivacyParams = AdapterParamsFactory.createPrivacyParams(context, privacySettings, debugName)
}

/**
 * extras is a Bundle, and each of its keys is copied with its value into a nested "extras" object.
 */
internal fun MediatorMetadata.toJsonObject(): JSONObject = JSONObject()
    .put("mediatorName", mediatorName)
    .put("mediatorVersion", mediatorVersion)
    .put("mediatorSdkVersion", mediatorSdkVersion)
    .put("minimumSdkVersion", minimumSdkVersion)
    .put("minimumSdkVersionCode", minimumSdkVersionCode)
    .put("mediatorApiVersion", mediatorApiVersion)
    .put("extras", JSONObject().also { json -> extras.keySet().forEach { json.put(it, extras.get(it)) } })

/** What identifies a mediator's ad across its impression and its revenue report. */
internal data class MediatorAdFingerprint(val creativeId: String?, val networkPlacement: String?, val networkAdId: String?)

/**
 * Impressions of ads that an external mediator served for a CloudX ad unit, kept until the
 * mediator's revenue report for them arrives, so that the report can be tied to its attempt.
 */
internal class OrchestratorImpressionRegistry {
    data class Attempt(val auctionId: String, val attemptPayload: String?)

    // Network ids are stored trimmed and lowercased, so " Net" and "net" share a key. The ad unit
    // id is compared exactly and may be null.
    private data class Key(val networkId: String, val cloudXAdUnitId: String?)

    // Each key holds a list in registration order. The map only guards the creation of each list;
    // each list is guarded by synchronizing on the list itself.
    private val attempts = ConcurrentHashMap<Key, MutableList<Pair<MediatorAdFingerprint, Attempt>>>()

    fun register(networkId: String, cloudXAdUnitId: String?, fingerprint: MediatorAdFingerprint, attempt: Attempt) {
        /**
         * On a concurrent map, Kotlin's getOrPut uses putIfAbsent, so callers that race on a new
         * key all add to the same list. Lists that pop empties stay in the map.
         */
        attempts.getOrPut(Key(networkId.trim().lowercase(), cloudXAdUnitId)) { mutableListOf() }
            .let { synchronized(it) { it.add(fingerprint to attempt) } }
    }

    /**
     * Takes the attempt of that network and ad unit whose fingerprint matches on every field both
     * sides know; the oldest one when several do.
     */
    fun pop(networkId: String, cloudXAdUnitId: String?, fingerprint: MediatorAdFingerprint): Attempt? {
        // No list for the key means nothing was registered for that network and ad unit.
        val list = attempts[Key(networkId.trim().lowercase(), cloudXAdUnitId)] ?: return null
        return synchronized(list) {
            // Entries are appended, so the first match is the oldest. Example: stored (c1, null,
            // null), then (c1, p2, null). Popping (c1, p2, x) takes the first entry, because its
            // null placement and null ad id count as unknown.
            val index = list.indexOfFirst { (known, _) -> known.matches(fingerprint) }
            // The matched entry is removed, so each registered impression can be claimed by only
            // one report.
            if (index < 0) null else list.removeAt(index).second
        }
    }

    private fun MediatorAdFingerprint.matches(other: MediatorAdFingerprint): Boolean =
        sameOrUnknown(creativeId, other.creativeId) && sameOrUnknown(networkPlacement, other.networkPlacement) &&
            sameOrUnknown(networkAdId, other.networkAdId)

    // A null on either side means unknown and matches anything; two nulls also match.
    private fun sameOrUnknown(a: String?, b: String?) = a == null || b == null || a == b
}
