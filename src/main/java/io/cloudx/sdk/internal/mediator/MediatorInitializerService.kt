/*
 * Initializes the external ad mediators listed in the configuration and reports how each attempt
 * went. resolveAndInitialize drops the "cloudx" entry and resolves factories on the resolver
 * dispatcher. It then starts one child coroutine per remaining mediator, waits for all of them,
 * records an aggregate metric and returns the factories. Each child runs initializeModule, which
 * bounds the attempt by an optional hard timeout, logs the outcome and tracks a per-mediator
 * metric, plus an error event on failure. awaitInitialization turns the initializer's callback
 * into a suspending result, switches to the thread the initializer asks for and converts thrown
 * errors into failures.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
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
import io.cloudx.sdk.mediator.CloudXMediatorInitListener
import io.cloudx.sdk.mediator.CloudXMediatorInitializer
import io.cloudx.sdk.mediator.CloudXMediatorThreadRequirement
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Every collaborator has a default, so the service can be built with no arguments;
 * resolverDispatcher is used only for factory resolution, not for running the initializers.
 */
internal class MediatorInitializerService(
    private val factoryResolver: MediatorFactoryResolver = MediatorFactoryResolver(),
    private val metadataResolver: MediatorMetadataResolver = MediatorMetadataResolver.instance,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val resolverDispatcher: CoroutineDispatcher = ThreadUtils.IODispatcher,
    private val logger: CloudXLogger = CXLogger.forComponent("MediatorInitializerService")
) {

    /**
     * Initializes mediation module for a single mediator.
     * Failures are logged and reported to telemetry.
     */
    private suspend fun initializeModule(
        context: Context,
        config: Config.Mediator,
        initializer: CloudXMediatorInitializer?,
        testMode: Boolean,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
    ) {
        val mediatorName = config.mediatorName
        // A mediator with no resolved initializer is only logged: no metric or event is tracked
        // for it, and the function returns normally so sibling initializations continue.
        if (initializer == null) {
            val noInitializerError = CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toCloudXError(
                description = "No initializer found for $mediatorName mediator",
            )
            logger.e(message = noInitializerError.message)
            return
        }

        // Uptime is used for the duration, and the start is taken before the thread switch in
        // awaitInitialization, so the measured time includes that switch.
        val startTime = timeProvider.uptimeMillis()
        logger.i(
            message = "Initializing mediator for $mediatorName " +
                "(hardTimeoutMs=${config.hardInitTimeoutMs ?: "none"})"
        )
        // With hardInitTimeoutMs = 3000, withTimeoutOrNull cancels the wait after 3000 ms and
        // yields null, which becomes a failure reading "timed out after 3000ms"; a Failure
        // returned by awaitInitialization is non-null and passes through unchanged.
        val result = when (val hardTimeoutMs = config.hardInitTimeoutMs) {
            // No timeout configured
            null -> awaitInitialization(initializer, context, config.initData, testMode, mediatorName)
            // Timeout configured: a null outcome means it expired
            else -> withTimeoutOrNull(hardTimeoutMs.toLong()) {
                awaitInitialization(initializer, context, config.initData, testMode, mediatorName)
            } ?: CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toCloudXError(
                description = "$mediatorName mediator initialization timed out after ${hardTimeoutMs.toLong()}ms",
            ).toFailure()
        }
        when (result) {
            is CXResult.Success -> logger.i(message = "Initialized mediator for $mediatorName")
            is CXResult.Failure -> logger.e(
                message = "Failed to initialize mediator for $mediatorName: ${result.error.formattedMessage}",
                throwable = result.error.cause,
            )
        }
        // Measured after the outcome is logged; for example, a start of 1000 and an end of 1450
        // give 450 ms.
        val initTimeMs = timeProvider.uptimeMillis() - startTime

        // Metadata may be null, in which case every version field in the metric is null.
        val mediatorMetadata = metadataResolver.metadataFor(mediatorName)
        // Null on success, so the metric then carries no error.
        val initError = (result as? CXResult.Failure)?.error
        metricsTelemetryTracker.track(
            TelemetryMetric.MediatorInit(
                mediatorName = mediatorName,
                initTimeMs = initTimeMs,
                error = initError?.toTelemetryError(),
                mediatorVersion = mediatorMetadata?.mediatorVersion,
                mediatorSdkVersion = mediatorMetadata?.mediatorSdkVersion,
                minimumSdkVersion = mediatorMetadata?.minimumSdkVersion,
                mediatorApiVersion = mediatorMetadata?.mediatorApiVersion,
            )
        )
        // The error event is sent for every failure, including a timeout; the stack trace is
        // included only when the error has a cause.
        initError?.let { error ->
            eventTelemetryTracker.trackError(
                "Mediator initialization failed: $mediatorName - ${error.formattedMessage}",
                error.cause?.stackTraceToString()
            )
        }
    }

    /**
     * Suspends until the initializer invokes a completion callback or throws.
     * Initialization runs under the [CloudXMediatorThreadRequirement] that the
     * mediator self-declares.
     */
    private suspend fun awaitInitialization(
        initializer: CloudXMediatorInitializer,
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
        mediatorName: String,
    ): CXResult<Unit> {
        // Wrapped in a lambda so that the same suspending body can run in whichever context the
        // thread requirement selects below.
        val block: suspend () -> CXResult<Unit> = {
            /*
                [CloudXMediatorInitializer.initialize] may report its result more than once, while
                [CancellableContinuation.resume] may be invoked at most once.
                Code below accepts only the first result.
            */
            suspendCancellableCoroutine { continuation ->
                /* Having the state avoiding the coroutine resume error */
                val terminalCallbackAccepted = AtomicBoolean(false)

                fun resume(result: CXResult<Unit>) {
                    /*
                        Only the first result is accepted; later ones, or ones arriving after
                        cancellation, are ignored.
                     */
                    if (continuation.isActive && terminalCallbackAccepted.compareAndSet(false, true)) {
                        // Failures are delivered as CXResult.Failure values inside a successful
                        // resume, so a reported failure never reaches the caller as an exception.
                        continuation.resumeWith(Result.success(result))
                    }
                }

                /*
                    The implementation might throw exception as well, avoiding the crash - catching it
                    and converting to the CloudXError instance.
                 */
                try {
                    // initialize may return before it calls back; the coroutine stays suspended
                    // until a listener method runs or the call throws, and only the hard timeout,
                    // when configured, ends a wait with no callback.
                    initializer.initialize(
                        params = MediatorParamsFactory.createInitParams(
                            context = context,
                            mediatorInitData = serverExtras,
                            isTestMode = testMode,
                            onCompletion = object : CloudXMediatorInitListener {
                                // The extras bundle is not used; only the error is forwarded.
                                override fun onInitializationFailed(error: CloudXError, extras: Bundle) {
                                    resume(CXResult.Failure(error))
                                }

                                override fun onInitialized(extras: Bundle) {
                                    resume(Unit.toSuccess())
                                }
                            },
                            mediatorName = "$mediatorName MediatorInitializer",
                        ),
                    )
                } catch (e: CancellationException) {
                    // Rethrow when the continuation is no longer active (e.g. cancelled).
                    if (!continuation.isActive) {
                        // Rethrowing lets a real cancellation, such as an expired hard timeout,
                        // propagate instead of being reported as an initialization failure.
                        throw e
                    }
                    /* handling situation for 3rd party libraries when they throw CancellationException */
                    resume(toInitializationFailure(e))
                } catch (e: LinkageError) {
                    // LinkageError is an Error, not an Exception, so it needs its own catch; for
                    // example, NoClassDefFoundError when the mediator's classes are missing at
                    // runtime. Other Errors still propagate.
                    resume(toInitializationFailure(e))
                } catch (e: Exception) {
                    resume(toInitializationFailure(e))
                }
            }
        }
        // Reading the requirement runs mediator code, which can also throw; such a failure is
        // returned before any thread switch or suspension.
        val requirement = try {
            initializer.initThreadRequirement
        } catch (e: LinkageError) {
            return toInitializationFailure(e)
        } catch (e: Exception) {
            return toInitializationFailure(e)
        }
        return when (requirement) {
            // On MAIN the whole block, including the initialize call, runs on the main thread, and
            // the listener may call back from any thread because resume only touches the atomic
            // flag and the continuation.
            CloudXMediatorThreadRequirement.MAIN -> withMainContext { block() }
            CloudXMediatorThreadRequirement.BACKGROUND -> withIOContext { block() }
            else -> block() // any other requirement: run in the caller's context
        }
    }

    /**
     * When the message is null, the class name is used instead; a NoClassDefFoundError without a
     * message gives "Mediator initializer threw: NoClassDefFoundError".
     */
    private fun toInitializationFailure(throwable: Throwable): CXResult<Unit> =
        CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toCloudXError(
            description = "Mediator initializer threw: ${throwable.message ?: throwable.javaClass.simpleName}",
            cause = throwable,
        ).toFailure()

    /**
     * Resolves mediator factories for the configured external mediators (all but "cloudx")
     * and initializes them concurrently.
     * Initialization failures are logged and reported to telemetry, not thrown.
     */
    suspend fun resolveAndInitialize(
        context: Context,
        configuredMediators: List<Config.Mediator>,
        testMode: Boolean,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker
    ): MediatorFactories = configuredMediators
        .filter { it.mediatorName != "cloudx" }
        .let { configuredExternalMediators ->
            val mediatorFactories = withContext(resolverDispatcher) {
                // The names go into a set, so duplicate configurations request a name once, while
                // the loop below still starts one initialization per configuration entry.
                factoryResolver.resolveMediatorFactories(
                    requestedNames = configuredExternalMediators.mapTo(mutableSetOf()) { it.mediatorName },
                    metricsTelemetryTracker = metricsTelemetryTracker,
                )
            }

            // The aggregate timer starts after factory resolution, so MediatorInitAll covers
            // initialization only.
            val initStartTime = timeProvider.uptimeMillis()
            // Counts resolved initializers whose name is configured, whether or not their
            // initialization later fails; with configurations a, b, c and initializers for a and
            // c, the count is 2.
            val resolvedWrapperCount = mediatorFactories.initializers.count { initializerEntry ->
                configuredExternalMediators.any { it.mediatorName == initializerEntry.key }
            }

            // coroutineScope returns only after every child finishes; an exception that escapes
            // initializeModule would cancel the siblings and propagate from here.
            coroutineScope {
                configuredExternalMediators
                    .map { config ->
                        async {
                            initializeModule(
                                context = context,
                                config = config,
                                initializer = mediatorFactories.initializers[config.mediatorName],
                                testMode = testMode,
                                metricsTelemetryTracker = metricsTelemetryTracker,
                                eventTelemetryTracker = eventTelemetryTracker,
                            )
                        }
                    }
                    .awaitAll()
            }

            // Tracked once, after all children finish, so the time roughly follows the slowest
            // mediator rather than the sum of all of them.
            metricsTelemetryTracker.track(
                TelemetryMetric.MediatorInitAll(
                    initTimeMs = timeProvider.uptimeMillis() - initStartTime,
                    mediatorsCount = resolvedWrapperCount,
                )
            )

            // The resolved factories are returned whatever the initialization outcomes were,
            // including those of mediators whose initialization failed.
            mediatorFactories
        }
}
