package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult

/**
 * Resolves and initializes adapters for the supplied [adapterBidders] via
 * [InitializationService.adapterService]. The waterfall is excluded only when
 * [excludesWaterfall] is set and [adapterBidders] is empty.
 */
internal suspend fun resolveAdapterFactories(
    initService: InitializationService,
    context: Context,
    adapterBidders: Map<AdNetwork, Config.Bidder>,
    metricsTelemetryTracker: MetricsTelemetryTracker,
    eventTelemetryTracker: EventTelemetryTracker,
    readiness: AdapterReadinessRegistry,
    testMode: Boolean,
    excludesWaterfall: Boolean,
    onFactoriesResolved: (AdapterFactories) -> Unit,
    onInitTriggered: (AdNetwork) -> Unit,
): CXResult<AdapterFactories> =
    initService.adapterService.resolveAndInitialize(
        context = context,
        bidders = adapterBidders,
        metricsTelemetryTracker = metricsTelemetryTracker,
        eventTelemetryTracker = eventTelemetryTracker,
        readiness = readiness,
        testMode = testMode,
        allowEmpty = excludesWaterfall && adapterBidders.isEmpty(),
        onFactoriesResolved = onFactoriesResolved,
        onInitTriggered = onInitTriggered,
    )
