/*
 * Initializes the SDK once per process and owns the result. getOrCreate hands out the single
 * CXSdk. initialize runs one attempt at a time behind a mutex, moves initState from Uninitialized
 * through Initializing to Initialized or back, and delegates the work to initializeSdkContext.
 * That method records each long-lived service in an OwnedInitServices as it creates it, so a
 * failure or cancellation can stop what that run began. The finished CXSdkContext rides inside the
 * Initialized state, and sdkContext reads it back from there.
 */
package io.cloudx.sdk.internal

import android.content.Context
import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.AuctionResult
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.CachePersistRewire
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigApplyCoordinator
import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.connector.IntegrationTelemetryResolver
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.ilrd.IlrdService
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.ilrd.provider.IlrdProvider
import io.cloudx.sdk.internal.ilrd.provider.LevelPlayIlrd
import io.cloudx.sdk.internal.ilrd.provider.PublisherReportedIlrd
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.initialization.AdapterReadinessRegistry
import io.cloudx.sdk.internal.initialization.InitializationService
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.initialization.resolveAdapterFactories
import io.cloudx.sdk.internal.initialization.resolveMediatorFactories
import io.cloudx.sdk.internal.mediator.MediatorFactories
import io.cloudx.sdk.internal.privacy.PrivacyForwarder
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryApi
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withMainContext
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** What the SDK holds once initialized: its config and the services that the ad formats use. */
internal class CXSdkContext(
    val appKey: String,
    val pluginVersion: String?,
    val config: Config,
    val configStore: ConfigStore,
    val adapterReadiness: AdapterReadinessRegistry,
    val adapterFactories: AdapterFactories,
    val mediatorFactories: MediatorFactories,
    val eventTelemetryTracker: EventTelemetryTracker,
    val metricsTelemetryTracker: MetricsTelemetryTracker,
    val ilrdTracker: IlrdTracker,
    /** Where the loaders publish each auction's outcome, for revenue attribution. */
    val auctionResults: MutableSharedFlow<AuctionResult>,
)

/**
 * The SDK's orchestrator: one per process. [initialize] fetches the config and starts, in order,
 * telemetry, adapters, mediators, privacy forwarding, revenue tracking and in-session config apply.
 */
internal class CXSdk private constructor(private val appContext: Context) {
    private val logger = CXLogger.forComponent("CXSdk")
    /**
     * Held for the whole of initialize. A second caller therefore waits, then either returns the
     * first run's context or, if that run failed, starts a fresh run.
     */
    private val initMutex = Mutex()
    /**
     * One provider feeds both the trusted clock and the config store's starting wall and elapsed
     * times.
     */
    private val timeProvider = TimeProviderService()

    /**
     * Written only inside initialize, under the mutex. It shows Initializing while a run is
     * underway and goes back to Uninitialized after a failure or cancellation.
     */
    val initState = MutableStateFlow<InitializationState>(InitializationState.Uninitialized)

    /**
     * Null unless the state is Initialized, so a caller during a run or after a failure gets null
     * rather than a half-built context.
     */
    val sdkContext: CXSdkContext?
        get() = (initState.value as? InitializationState.Initialized)?.sdkContext

    /** The services one init run started; a failed run stops them again. */
    class OwnedInitServices {
        var configService: ConfigService? = null
        var metricsTelemetryTracker: MetricsTelemetryTracker? = null
        var privacyForwarder: PrivacyForwarder? = null
        var ilrdTracker: IlrdTracker? = null
        var configApplyCoordinator: ConfigApplyCoordinator? = null

        /**
         * Stops services in reverse of their start order: config apply, revenue tracking, privacy
         * forwarding, metrics, and last the config service. Each field is null-checked, so only
         * what the run got as far as creating is stopped.
         */
        fun stop() {
            configApplyCoordinator?.stop()
            ilrdTracker?.stop()
            privacyForwarder?.stopListening()
            metricsTelemetryTracker?.let {
                it.stop()
                // The process-wide collector was handed this tracker during the run, so it is let
                // go together with the tracker.
                TelemetryMetricsCollector.instance.detachTracker()
            }
            configService?.cancel()
        }
    }

    /** Initializes once; a later call while initialized succeeds at once, calls during a run wait for it. */
    suspend fun initialize(appKey: String, pluginVersion: String?): CXResult<CXSdkContext> = initMutex.withLock {
        // Already initialized: return the held context without touching the state or starting
        // anything.
        sdkContext?.let { return@withLock it.toSuccess() }
        initState.value = InitializationState.Initializing
        // A fresh holder per run, so cleanup after a failure stops only this run's services.
        val owned = OwnedInitServices()
        val result = try {
            initializeSdkContext(appKey, pluginVersion, owned)
        } catch (e: CancellationException) {
            // Cancellation is not turned into a failure result. Started services are stopped, the
            // state is reset, and the exception is rethrown so the caller's coroutine ends as
            // cancelled.
            owned.stop()
            initState.value = InitializationState.Uninitialized
            throw e
        } catch (e: Exception) {
            // Any other exception becomes a Failure, so it goes through the same cleanup as a
            // failure the init steps return.
            e.toCloudXError().toFailure()
        }
        when (result) {
            is CXResult.Success -> {
                // Success publishes the context through the state, which is what sdkContext and
                // later initialize calls read.
                initState.value = InitializationState.Initialized(result.value)
                logger.i("CloudX SDK $SDK_VERSION initialized")
            }
            is CXResult.Failure -> {
                // On failure the run's services are stopped and the state returns to
                // Uninitialized, so a later initialize call starts over from scratch.
                // onDeinitialize pairs with the StartupWarm.onInitialize call that each run makes
                // first.
                logger.e("CloudX SDK initialization failed: ${result.error.formattedMessage}", result.error.cause)
                owned.stop()
                StartupWarm.onDeinitialize()
                initState.value = InitializationState.Uninitialized
            }
        }
        result
    }

    private suspend fun initializeSdkContext(
        appKey: String,
        pluginVersion: String?,
        owned: OwnedInitServices,
    ): CXResult<CXSdkContext> {
        // Comes before any step that can fail. The failure branch of initialize pairs it with
        // StartupWarm.onDeinitialize.
        StartupWarm.onInitialize(appContext)
        // The process lifecycle takes observers on the main thread only.
        withMainContext { AppBackgroundLatch.install() }

        // One trusted clock is shared by the config service, metrics telemetry and event
        // telemetry.
        val trustedClock = TrustedClock(timeProvider)
        // Recorded in owned immediately, because every later early return still needs it
        // cancelled.
        val configService = ConfigService.create(appContext, appKey, pluginVersion, PrivacyService(appContext), trustedClock)
            .also { owned.configService = it }
        // A config failure ends the run here. initialize then stops whatever owned holds by this
        // point.
        val config = when (val resolved = configService.resolveConfig()) {
            is CXResult.Success -> resolved.value
            is CXResult.Failure -> {
                // A server that turned the SDK off leaves no config behind for the next launch.
                if (resolved.error.code == CloudXErrorCode.SDK_DISABLED) configService.wipeCache()
                return resolved
            }
        }

        // One HTTP client serves both metrics and event telemetry.
        val httpClient = CloudXHttpClient.pingingGzipInstance(appContext)
        val metrics = MetricsTelemetryTracker(
            sdkBlockProvider = SDKBlockProvider(appContext, SDK_VERSION, pluginVersion),
            configPayload = config.configTelemetryPayload,
            endpointUrl = config.metricsEndpointUrl,
            api = MetricsTelemetryApi(httpClient),
            config = config.metricsConfig,
            trustedClock = trustedClock,
        ).also { owned.metricsTelemetryTracker = it }
        // Attached right after construction so the process-wide collector feeds this tracker.
        // OwnedInitServices.stop detaches it.
        TelemetryMetricsCollector.instance.attachTracker(metrics)
        val events = EventTelemetryTracker(config.eventsEndpointUrl, httpClient, trustedClock)
        IntegrationTelemetryResolver.resolveAndAttach(events)

        // The store begins from the resolved config, stamped with the shared provider's wall time
        // and elapsed realtime. The config service gets the store before its background refresh
        // starts at the end of the run.
        val configStore = ConfigStore(config, timeProvider.currentTime(), timeProvider.elapsedRealtime())
        configService.attachStore(configStore)

        val initService = InitializationService()
        val readiness = AdapterReadinessRegistry()
        // Resolves adapter factories for the config's bidders, with excludesWaterfall set. A
        // failure ends the run the same way a config failure does.
        val adapterFactories = when (
            val resolved = resolveAdapterFactories(
                initService = initService,
                context = appContext,
                adapterBidders = config.bidders,
                metricsTelemetryTracker = metrics,
                eventTelemetryTracker = events,
                readiness = readiness,
                testMode = config.testMode,
                excludesWaterfall = true,
                onFactoriesResolved = { logger.d("Adapters found: ${it.initializers.keys}") },
                onInitTriggered = { logger.d("Adapter init started: $it") },
            )
        ) {
            is CXResult.Success -> resolved.value
            is CXResult.Failure -> return resolved
        }
        // Mediator resolution returns the factories directly, with no failure branch to handle.
        val mediatorFactories = resolveMediatorFactories(
            initService, appContext, config.mediators, config.testMode, metrics, events,
        )

        // The forwarder is recorded in owned before it starts listening, so any later failure
        // stops the listener. Listening begins before the first pushPrivacy.
        PrivacyForwarder(
            context = appContext,
            tracker = metrics,
            mediatorNames = config.mediators.mapTo(mutableSetOf()) { it.mediatorName },
        ).also {
            owned.privacyForwarder = it
            it.startListening()
            it.pushPrivacy()
        }

        // With no replay, a result emitted while nobody collects is not kept. While collectors are
        // subscribed, up to 64 results can wait in the buffer before emit suspends or tryEmit
        // fails.
        val auctionResults = MutableSharedFlow<AuctionResult>(extraBufferCapacity = 64)
        // The same instance goes into the service's provider map and to the tracker, so both work
        // with one provider.
        val publisherReportedIlrd = PublisherReportedIlrd()
        val ilrdTracker = IlrdTracker(
            ilrdService = IlrdService(
                mapOf(
                    IlrdProvider.Platform.LevelPlay to LevelPlayIlrd(),
                    IlrdProvider.Platform.PublisherReported to publisherReportedIlrd,
                ),
            ),
            eventTelemetryTracker = events,
            auctionResults = auctionResults,
            publisherReportedIlrd = publisherReportedIlrd,
        ).also { owned.ilrdTracker = it }

        // Runs on its own IO scope and, through CachePersistRewire, passes applied configs to
        // configService.persistApplied.
        ConfigApplyCoordinator(
            store = configStore,
            rewires = listOf(CachePersistRewire(configService::persistApplied)),
            scope = ThreadUtils.createIOScope("ConfigApplyCoordinator"),
        ).also {
            owned.configApplyCoordinator = it
            it.start()
        }
        // Background refresh starts last, once the store and the coordinator that applies its
        // changes are in place.
        configService.startBackgroundRefresh()

        // Only a run that reaches this point yields Success. initialize then publishes this
        // context as the Initialized state.
        return CXSdkContext(
            appKey = appKey,
            pluginVersion = pluginVersion,
            config = config,
            configStore = configStore,
            adapterReadiness = readiness,
            adapterFactories = adapterFactories,
            mediatorFactories = mediatorFactories,
            eventTelemetryTracker = events,
            metricsTelemetryTracker = metrics,
            ilrdTracker = ilrdTracker,
            auctionResults = auctionResults,
        ).toSuccess()
    }

    companion object {
        const val SDK_VERSION = "4.10.0"

        @Volatile
        var instanceOrNull: CXSdk? = null
            private set

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two racing callers from creating two
         * instances. The application context is kept when it is non-null, so a passed Activity is
         * not held through it.
         */
        fun getOrCreate(context: Context): CXSdk = instanceOrNull ?: synchronized(this) {
            instanceOrNull ?: CXSdk(context.applicationContext ?: context).also { instanceOrNull = it }
        }

        /** Forgets the process's SDK, so that a test can initialize a new one. */
        @VisibleForTesting
        internal fun resetForTest() {
            // Drops only the reference; services an earlier instance started are not stopped here.
            instanceOrNull = null
        }
    }
}
