package io.cloudx.sdk.internal.privacy

import android.content.Context
import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.initialization.AdapterObjectLoader
import io.cloudx.sdk.internal.mediator.MediatorObjectLoader
import io.cloudx.sdk.internal.mediator.MediatorParamsFactory
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.createIabSharedPreferences
import io.cloudx.sdk.mediator.CloudXMediatorPrivacyHandler
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CancellationException

/**
 * Forwards privacy settings (GDPR, CCPA) to all loaded CloudX adapters and mediators.
 *
 * 1. Resolves [CXPrivacySettings] from [TCFProvider], [GPPProvider], [USPrivacyProvider],
 *    and [ManualPrivacyState]
 * 2. Pushes settings to all adapters and mediators in parallel via their [CloudXAdapterPrivacyHandler]
 *    and [CloudXMediatorPrivacyHandler]
 * 3. Listens for runtime changes to CMP writes and manual overrides and re-pushes automatically
 */
internal class PrivacyForwarder(
    internal val context: Context,
    private val iabSharedPrefs: android.content.SharedPreferences = createIabSharedPreferences(context),
    private val tcfProvider: TCFProvider = TCFProvider.instance(context),
    private val usPrivacyProvider: USPrivacyProvider = USPrivacyProvider.instance(context),
    private val gppProvider: GPPProvider = GPPProvider.instance(context),
    private val tracker: MetricsTelemetryTracker,
    /** Mediator names to discover handlers for. */
    private val mediatorNames: Set<String> = emptySet(),
    // Handlers that bypass reflection discovery when given
    overrideHandlers: Map<AdNetwork, CloudXAdapterPrivacyHandler>? = null,
    overrideMediatorHandlers: Map<String, CloudXMediatorPrivacyHandler>? = null,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    // Scope in which change listeners launch privacy re-pushes; cancelled by stopListening()
    private val listenerScope: CoroutineScope = ThreadUtils.createIOScope("PrivacyForwarder"),
) {

    internal companion object {
        /**
         * IAB CMP-written keys that should trigger a privacy re-push
         * when changed via SharedPreferences.
         */
        internal val IAB_PRIVACY_KEYS: Set<String> = setOf(
            "IABTCF_TCString",
            "IABTCF_gdprApplies",
            "IABUSPrivacy_String",
            "IABGPP_HDR_GppString",
            "IABGPP_GppSID",
        )
    }

    internal val logger = CXLogger.forComponent("PrivacyForwarder")

    // Lazy-loaded adapter privacy handlers (discovered via reflection on first access)
    private val adapterHandlers: Map<AdNetwork, CloudXAdapterPrivacyHandler> by lazy {
        // A non-null override, even an empty map, replaces discovery entirely.
        overrideHandlers ?: discoverAdapterHandlers()
    }

    // Lazy-loaded mediator privacy handlers
    private val mediatorHandlers: Map<String, CloudXMediatorPrivacyHandler> by lazy {
        overrideMediatorHandlers ?: discoverMediatorHandlers()
    }

    /**
     * Kept in a field because Android holds shared-preference listeners only weakly; a lambda
     * passed inline could be collected and stop firing.
     */
    private val spListener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key in IAB_PRIVACY_KEYS) {
            logger.d("IAB privacy key changed: $key — pushing privacy")
            // The listener runs on the main thread, so the push is launched on listenerScope
            // rather than run with pushPrivacy's runBlocking.
            pushPrivacyAsync()
        }
    }

    private fun discoverAdapterHandlers(): Map<AdNetwork, CloudXAdapterPrivacyHandler> {
        // Networks with no adapter package prefix are skipped, as are those whose class is not
        // found or is not a CloudXAdapterPrivacyHandler.
        return AdNetwork.entries
            .mapNotNull { network ->
                val packagePrefix = network.toAdapterPackagePrefix()
                    ?: return@mapNotNull null
                val handler = AdapterObjectLoader.load(
                    className = "${packagePrefix}PrivacyHandler",
                    logger = logger,
                    tracker = tracker,
                ) as? CloudXAdapterPrivacyHandler

                handler?.let {
                    logger.d("Discovered privacy handler for ${network.networkName}")
                    network to it
                }
            }
            .toMap()
    }

    private fun discoverMediatorHandlers(): Map<String, CloudXMediatorPrivacyHandler> {
        // With the default empty set, no mediator handlers are discovered.
        return mediatorNames
            .mapNotNull { mediatorName ->
                val className = "io.cloudx.mediator.$mediatorName.PrivacyHandler"
                // A class that loads but is not a CloudXMediatorPrivacyHandler becomes null
                // through the safe cast and is dropped.
                val handler = MediatorObjectLoader.load(
                    className = className,
                    logger = logger,
                    tracker = tracker,
                ) as? CloudXMediatorPrivacyHandler

                handler?.let {
                    logger.d("Discovered privacy handler for $mediatorName mediator")
                    mediatorName to it
                }
            }
            .toMap()
    }

    private fun pushPrivacyAsync() {
        listenerScope.launch {
            pushToAllHandlers()
        }
    }

    /**
     * Pushes the current privacy settings to all discovered adapters and mediators.
     *
     * All adapter and mediator `updatePrivacySettings` calls run in parallel via `async(dispatcher)`.
     * Each call is wrapped in its own try-catch so that one adapter/mediator failure doesn't block or
     * cancel the others. If all fail, [awaitAll] completes normally.
     *
     * Note: Adapter discovery is synchronous (via `AdapterObjectLoader.load()`), so there is no
     * race condition between [pushPrivacy] and [startListening] — both rely on the same synchronous
     * `adapterHandlers` lazy property.
     *
     * **Must NOT be called from `Dispatchers.Main`** — uses `runBlocking` internally.
     */
    fun pushPrivacy() {
        // Blocks the calling thread until every handler call has finished or failed.
        runBlocking {
            pushToAllHandlers()
        }
    }

    /**
     * Inside coroutineScope one uncaught failure cancels all siblings, which is why each async
     * body catches its own errors.
     */
    private suspend fun pushToAllHandlers() = coroutineScope {
        // Settings are read once per push, so every adapter and mediator receives the same
        // snapshot even if a value changes mid-push.
        val privacySettings = CXPrivacySettings(
            resolveHasUserConsent(),
            resolveIsDoNotSell(),
            ManualPrivacyState.hasUserConsent,
            ManualPrivacyState.isDoNotSell,
        )

        // First access to adapterHandlers and mediatorHandlers here runs reflection discovery,
        // once per instance.
        logger.d(
            "Pushing privacy to ${adapterHandlers.size} adapters and " +
                "${mediatorHandlers.size} mediators: $privacySettings"
        )

        val adapterJobs = adapterHandlers.map { (network, handler) ->
            async(dispatcher) {
                try {
                    val adapterParams = AdapterParamsFactory.createPrivacyParams(
                        context = context,
                        privacySettings = privacySettings,
                        debugName = "${network}PrivacyHandler",
                    )
                    handler.updatePrivacySettings(adapterParams)
                } catch (e: CancellationException) {
                    // Cancellation must propagate, or stopListening() and parent cancellation
                    // would be swallowed by the Exception branch below.
                    throw e
                } catch (e: LinkageError) {
                    // LinkageError is an Error, not an Exception, so a missing class or method in
                    // a handler would otherwise escape and cancel every sibling job in
                    // coroutineScope.
                    logger.e("Failed to update privacy for $network", e)
                } catch (e: Exception) {
                    logger.e("Failed to update privacy for $network", e)
                }
            }
        }

        val mediatorJobs = mediatorHandlers.map { (mediatorName, handler) ->
            async(dispatcher) {
                try {
                    val mediatorParams = MediatorParamsFactory.createPrivacyParams(
                        context = context,
                        privacySettings = privacySettings,
                        debugName = "${mediatorName}PrivacyHandler",
                    )
                    handler.updatePrivacySettings(mediatorParams)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: LinkageError) {
                    logger.e("Failed to update privacy for $mediatorName mediator", e)
                } catch (e: Exception) {
                    logger.e("Failed to update privacy for $mediatorName mediator", e)
                }
            }
        }

        (adapterJobs + mediatorJobs).awaitAll()
    }

    /**
     * Returns the value of the resolved GDPR consent flag.
     */
    @VisibleForTesting
    internal fun resolveHasUserConsent(): Boolean? = resolvedHasUserConsent().value

    /**
     * Returns the value of the resolved DNS (Do Not Sell) flag.
     */
    @VisibleForTesting
    internal fun resolveIsDoNotSell(): Boolean? = resolvedIsDoNotSell().value

    internal fun resolvedHasUserConsent(): ResolvedPrivacyFlag =
        resolveGdprConsent(
            tcfProvider = tcfProvider,
            gppProvider = gppProvider,
        )

    internal fun resolvedIsDoNotSell(): ResolvedPrivacyFlag =
        resolveDoNotSell(
            gppProvider = gppProvider,
            usPrivacyProvider = usPrivacyProvider,
        )

    /**
     * Starts listening for privacy changes from both IAB CMP SharedPreferences and
     * runtime manual override writes via [ManualPrivacyState].
     */
    fun startListening() {
        iabSharedPrefs.registerOnSharedPreferenceChangeListener(spListener)
        ManualPrivacyState.setOnChanged { pushPrivacyAsync() }
        logger.d("Started listening for privacy changes")
    }

    /**
     * Stops listening for privacy changes and cancels pending re-pushes.
     */
    fun stopListening() {
        iabSharedPrefs.unregisterOnSharedPreferenceChangeListener(spListener)
        // Clearing the callback stops manual override writes from launching pushes.
        ManualPrivacyState.setOnChanged(null)
        // The scope is not recreated, so pushes launched in it after this point never run.
        listenerScope.cancel()
        logger.d("Stopped listening for privacy changes")
    }
}
