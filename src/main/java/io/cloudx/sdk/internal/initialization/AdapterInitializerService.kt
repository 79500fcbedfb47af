package io.cloudx.sdk.internal.initialization

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.TokenStrategy
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainContext
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Resolves the adapters required by the configured bidders and initializes them in parallel,
 * tracking each bidder's progress in an [AdapterReadinessRegistry].
 *
 * Per-bidder outcome:
 * - **Success** → the bidder is marked ready.
 * - **Failure** → the bidder is marked failed.
 *
 * The returned [AdapterFactories] is the full set of resolved adapter factories.
 */
internal class AdapterInitializerService(
    private val adapterResolver: AdapterFactoryResolver = AdapterFactoryResolver(),
    private val backgroundScope: CoroutineScope =
        ThreadUtils.createIOScope("AdapterInitializerService"),
    private val adapterMetadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.getInstance(),
) {
    private val logger = CXLogger.forComponent("AdapterInitializerService")

    /**
     * Resolves the bidder adapters, initializes them, and returns the resolved factories.
     *
     * [allowEmpty] is forwarded to [AdapterFactoryResolver.resolveAdapterFactories].
     *
     * [onFactoriesResolved] is invoked once the adapter factories are resolved, before any
     * per-bidder init work begins.
     */
    suspend fun resolveAndInitialize(
        context: Context,
        bidders: Map<AdNetwork, Config.Bidder>,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
        readiness: AdapterReadinessRegistry,
        testMode: Boolean,
        allowEmpty: Boolean = false,
        onFactoriesResolved: ((AdapterFactories) -> Unit)? = null,
        onInitTriggered: ((AdNetwork) -> Unit)? = null,
    ): CXResult<AdapterFactories> {
        val resolveResult = withIOContext {
            adapterResolver.resolveAdapterFactories(
                requiredNetworks = bidders.keys,
                metricsTelemetryTracker = metricsTelemetryTracker,
                allowEmpty = allowEmpty,
            )
        }
        // On failure, onFactoriesResolved is never invoked and no bidder is started.
        if (resolveResult is CXResult.Failure) return resolveResult
        val adapterFactories = resolveResult.requireSuccess()

        // Invoked before any markStarted, so the callback sees no bidder of this run in progress.
        onFactoriesResolved?.invoke(adapterFactories)

        // Counts only bidders that have an initializer. For example, bidders {A, B, C} with
        // initializers {A, C} gives 2.
        val totalCount = if (adapterFactories.initializers.isEmpty()) {
            0
        } else {
            bidders.keys.count { adapterFactories.initializers.containsKey(it) }
        }

        // This duration covers only the awaited gates. onInitStart bidders and afterInit bidders
        // past their soft deadline are still running when it is read.
        val catalogInitStart = TimeSource.Monotonic.markNow()
        initializeAdapters(
            context = context,
            bidders = bidders,
            adapterFactories = adapterFactories,
            metricsTelemetryTracker = metricsTelemetryTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            readiness = readiness,
            testMode = testMode,
            onInitTriggered = onInitTriggered,
        )

        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterInitAll(
                durationMs = catalogInitStart.elapsedNow().inWholeMilliseconds,
                adapterCount = totalCount,
            )
        )

        return adapterFactories.toSuccess()
    }

    private suspend fun initializeAdapters(
        context: Context,
        bidders: Map<AdNetwork, Config.Bidder>,
        adapterFactories: AdapterFactories,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
        readiness: AdapterReadinessRegistry,
        testMode: Boolean,
        onInitTriggered: ((AdNetwork) -> Unit)?,
    ) {
        val adInitializers = adapterFactories.initializers

        logger.i("Initializing adapters for: ${bidders.keys.map { it.networkName }.sorted().joinToString()}")

        // A missing bidder or strategy counts as AFTER_INIT.
        val strategyFor: (AdNetwork) -> TokenStrategy = { adNetwork ->
            bidders[adNetwork]?.tokenStrategy ?: TokenStrategy.AFTER_INIT
        }

        val initContext = AdapterInitContext(
            context = context,
            testMode = testMode,
            metricsTelemetryTracker = metricsTelemetryTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            readiness = readiness,
            onInitTriggered = onInitTriggered,
        )

        // Waits for every bidder's init gate; onInitStart bidders return without waiting.
        coroutineScope {
            // Bidders without an initializer are skipped before markStarted, so they never appear
            // in readiness.inProgress().
            bidders.map { (adNetwork, bidder) ->
                val initializer = adInitializers[adNetwork]
                if (initializer == null) {
                    logger.w("No initializer found for ${adNetwork}")
                    return@map null
                }
                // Adapter init itself runs in backgroundScope. Cancelling this coroutineScope, or
                // a sibling failing, stops only the waiting and never the adapter work.
                async { initializeBidder(adNetwork, bidder, initializer, initContext) }
            }.filterNotNull().awaitAll()

            // Bidders still running now are either onInitStart (not awaited) or afterInit past
            // their soft deadline. Both keep running in backgroundScope and settle readiness
            // when they complete.
            val stillRunning = readiness.inProgress()
            // Every id from inProgress here was started from bidders, so the AFTER_INIT fallback
            // in strategyFor is not reached on this path.
            val (onInitStart, afterInit) = stillRunning.partition {
                strategyFor(it) == TokenStrategy.ON_INIT_START
            }
            if (onInitStart.isNotEmpty()) {
                logger.i(
                    "Init complete; onInitStart adapters still initializing: " +
                        onInitStart.map { it.networkName }.sorted().joinToString()
                )
            }
            if (afterInit.isNotEmpty()) {
                logger.w(
                    "Init complete; afterInit adapters still initializing past soft deadline: " +
                        afterInit.map { it.networkName }.sorted().joinToString()
                )
            }
        }
    }

    /**
     * Initializes one bidder's adapter in [backgroundScope] and drives the readiness state:
     * `markStarted` before the adapter init call, `markReady` / `markFailed` after.
     *
     * Bidders with [TokenStrategy.ON_INIT_START] are not awaited; all others are awaited up to
     * their soft init timeout. The adapter is never cancelled when the soft timeout passes.
     */
    internal suspend fun initializeBidder(
        adNetwork: AdNetwork,
        bidder: Config.Bidder,
        initializer: CloudXAdapterInitializer,
        initContext: AdapterInitContext,
    ): BidderInitGate {
        val initBidderStart = TimeSource.Monotonic.markNow()
        val softInitTimeoutMs = bidder.softInitTimeoutMs
        logger.i("Initializing adapter for $adNetwork (softTimeoutMs=$softInitTimeoutMs)")

        // Completed once the adapter init has settled, success or failure.
        val gateReleased = CompletableDeferred<Unit>()

        // readiness: STARTED before init is dispatched.
        initContext.readiness.markStarted(adNetwork)
        // Invoked on the caller's coroutine after markStarted but possibly before the adapter's
        // initialize call has run.
        initContext.onInitTriggered?.invoke(adNetwork)

        // Runs the adapter init, settles readiness, tracks telemetry and releases the gate.
        backgroundScope.launch {
            val result = awaitAdapterInit(
                initializer = initializer,
                context = initContext.context,
                serverExtras = bidder.initData,
                testMode = initContext.testMode,
                adNetwork = adNetwork,
            )

            // readiness: READY on success, FAILED on failure.
            when (result) {
                is CXResult.Success -> initContext.readiness.markReady(adNetwork)
                is CXResult.Failure -> initContext.readiness.markFailed(adNetwork)
            }

            // Success and failure both reach the telemetry below; only a failure is logged here.
            val initError = result.failureOrNull()
            if (initError != null) {
                logger.e(
                    "Failed to initialize adapter for $adNetwork: ${initError.formattedMessage}",
                    initError.cause,
                )
            }

            trackAdapterInit(
                metricsTelemetryTracker = initContext.metricsTelemetryTracker,
                eventTelemetryTracker = initContext.eventTelemetryTracker,
                adNetwork = adNetwork,
                durationMs = initBidderStart.elapsedNow().inWholeMilliseconds,
                error = initError,
            )

            // The gate is released only after readiness is settled and telemetry is tracked, so a
            // waiter that resumes on the gate sees the final readiness state.
            gateReleased.complete(Unit)
        }

        // Waits for the gate or the soft deadline, whichever comes first. On timeout the
        // adapter keeps running; only the soft timeout is reported.
        val watchSoftDeadline: suspend () -> Unit = {
            select<Unit> {
                // The gate clause is listed first, so if the adapter has already settled when the
                // select starts, it wins even if the timeout is zero or negative.
                gateReleased.onAwait { /* adapter settled — gate released */ }
                // A non-positive softInitTimeoutMs fires this clause at once when the gate is
                // still open. The adapter is not cancelled; it only stops being waited on.
                onTimeout(softInitTimeoutMs) {
                    // Reached only when the adapter has not settled in time. The gate then
                    // completes later with nobody waiting on it.
                    val metadata = adapterMetadataResolver.metadataFor(adNetwork)
                    initContext.metricsTelemetryTracker.track(
                        TelemetryMetric.AdapterInitSoftTimeout(
                            network = adNetwork.networkName,
                            softTimeoutMs = softInitTimeoutMs,
                            adapterVersion = metadata?.adapterVersion,
                            networkSdkVersion = metadata?.networkSdkVersion,
                            minimumSdkVersion = metadata?.minimumSdkVersion,
                            adapterApiVersion = metadata?.adapterApiVersion,
                        )
                    )
                }
            }
        }

        // - onInitStart: not awaited; the soft deadline is watched in the background.
        // - afterInit: awaited here up to the soft deadline.
        return if (bidder.tokenStrategy == TokenStrategy.ON_INIT_START) {
            logger.i("$adNetwork is onInitStart, not gating SDK init on its adapter")
            // The watcher goes into backgroundScope so the soft-timeout metric is still reported
            // even though the caller does not wait.
            backgroundScope.launch {
                watchSoftDeadline()
            }
            BidderInitGate.NOT_WAITED
        } else {
            watchSoftDeadline()
            BidderInitGate.WAITED
        }
    }

    /**
     * Calls [CloudXAdapterInitializer.initialize] on the thread the adapter requires and
     * suspends until the adapter reports back via [CloudXAdapterInitListener]. A throwing
     * initializer resolves to a [CXResult.Failure]; cancellation is rethrown.
     */
    private suspend fun awaitAdapterInit(
        initializer: CloudXAdapterInitializer,
        context: Context,
        serverExtras: Bundle?,
        testMode: Boolean,
        adNetwork: AdNetwork,
    ): CXResult<Unit> {
        val awaitBody: suspend () -> CXResult<Unit> = {
            suspendCancellableCoroutine { cont ->
                val params = AdapterParamsFactory.createInitParams(
                    context = context,
                    serverExtras = serverExtras,
                    testMode = testMode,
                    callback = object : CloudXAdapterInitListener {
                        override fun onInitialized() {
                            // Guards against an adapter reporting more than once, reporting both
                            // outcomes, or reporting after cancellation. Only the first report
                            // counts.
                            if (cont.isActive) {
                                cont.resume(Unit.toSuccess())
                            }
                        }

                        override fun onInitializationFailed(error: CloudXError) {
                            if (cont.isActive) {
                                cont.resume(CXResult.Failure(error))
                            }
                        }
                    },
                    loggerTag = "${adNetwork}AdapterInitializer",
                )

                // The catch order matters: CancellationException is an Exception, so without its
                // own clause first it would be turned into a failure result instead of being
                // rethrown.
                try {
                    initializer.initialize(params)
                } catch (t: CancellationException) {
                    // Cancellation must propagate instead of becoming a failure result.
                    throw t
                } catch (t: Exception) {
                    // Adapter code can throw after it has already called a listener method. The
                    // isActive check skips a second resume, which would throw
                    // IllegalStateException.
                    if (cont.isActive) {
                        cont.resume(t.toCloudXError().toFailure())
                    }
                }
            }
        }
        // In the else branch the body runs on the calling coroutine's dispatcher, which here is
        // backgroundScope's.
        return when (initializer.initThreadRequirement) {
            CloudXAdapterThreadRequirement.MAIN ->
                withMainContext { awaitBody() }

            CloudXAdapterThreadRequirement.BACKGROUND ->
                withIOContext { awaitBody() }

            else ->
                awaitBody()
        }
    }

    private fun trackAdapterInit(
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
        adNetwork: AdNetwork,
        durationMs: Long,
        error: CloudXError?,
    ) {
        // Metadata can be null, in which case every version field is reported as null.
        val metadata = adapterMetadataResolver.metadataFor(adNetwork)
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterInit(
                network = adNetwork.networkName,
                duration = durationMs,
                error = error?.toTelemetryError(),
                adapterVersion = metadata?.adapterVersion,
                networkSdkVersion = metadata?.networkSdkVersion,
                minimumSdkVersion = metadata?.minimumSdkVersion,
                adapterApiVersion = metadata?.adapterApiVersion,
            )
        )

        // The metric above is tracked for every outcome, while the error event is tracked only on
        // failure.
        if (error != null) {
            eventTelemetryTracker.trackError(
                "Adapter initialization failed: ${adNetwork.networkName} - ${error.formattedMessage}",
                e = error.cause?.stackTraceToString(),
            )
        }
    }
}
