package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.mediator.MediatorFactories
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/**
 * Resolves and initializes the configured [mediators] via
 * [InitializationService.mediatorInitializerService].
 */
internal suspend fun resolveMediatorFactories(
    initService: InitializationService,
    context: Context,
    mediators: List<Config.Mediator>,
    testMode: Boolean,
    metricsTelemetryTracker: MetricsTelemetryTracker,
    eventTelemetryTracker: EventTelemetryTracker,
): MediatorFactories = initService.mediatorInitializerService.resolveAndInitialize(
    context = context,
    configuredMediators = mediators,
    testMode = testMode,
    metricsTelemetryTracker = metricsTelemetryTracker,
    eventTelemetryTracker = eventTelemetryTracker,
)
