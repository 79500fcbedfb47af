package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.mediator.MediatorInitializerService
import io.cloudx.sdk.internal.mediator.MediatorObjectLoader
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

internal sealed class InitializationState {
    data object Uninitialized : InitializationState()
    data object Initializing : InitializationState()
    data class Initialized(val sdkContext: CXSdkContext) : InitializationState()
}

internal class InitializationService(
    val adapterService: AdapterInitializerService = AdapterInitializerService(),
    val mediatorInitializerService: MediatorInitializerService = MediatorInitializerService(),
)

/** Adapters and mediators are both plug-in objects found by class name; one loader serves both. */
internal typealias AdapterObjectLoader = MediatorObjectLoader

internal enum class AdapterInitStatus { NotStarted, Initializing, Ready, Failed }

/** Whether SDK init waited for a bidder's adapter, or let it finish in the background. */
internal enum class BidderInitGate { WAITED, NOT_WAITED }

internal data class AdapterInitContext(
    val context: Context,
    val testMode: Boolean,
    val metricsTelemetryTracker: MetricsTelemetryTracker,
    val eventTelemetryTracker: EventTelemetryTracker,
    val readiness: AdapterReadinessRegistry,
    val onInitTriggered: ((AdNetwork) -> Unit)?,
)

/** Each bidder adapter's init progress, for the loaders that wait on it and the debugger that shows it. */
internal class AdapterReadinessRegistry {
    private val statuses = MutableStateFlow<Map<AdNetwork, AdapterInitStatus>>(emptyMap())

    /** Emits on every change. */
    val revision: Flow<Map<AdNetwork, AdapterInitStatus>> = statuses

    fun status(network: AdNetwork): AdapterInitStatus = statuses.value[network] ?: AdapterInitStatus.NotStarted

    fun markStarted(network: AdNetwork) = set(network, AdapterInitStatus.Initializing)
    fun markReady(network: AdNetwork) = set(network, AdapterInitStatus.Ready)
    fun markFailed(network: AdNetwork) = set(network, AdapterInitStatus.Failed)

    fun isReady(network: AdNetwork): Boolean = status(network) == AdapterInitStatus.Ready
    fun isFailed(network: AdNetwork): Boolean = status(network) == AdapterInitStatus.Failed

    fun inProgress(): List<AdNetwork> = statuses.value.filterValues { it == AdapterInitStatus.Initializing }.keys.toList()

    /** Returns once the adapter's init has succeeded or failed; at once when it never started. */
    suspend fun awaitInitConcluded(network: AdNetwork) {
        statuses.first { (it[network] ?: AdapterInitStatus.NotStarted) != AdapterInitStatus.Initializing }
    }

    private fun set(network: AdNetwork, status: AdapterInitStatus) {
        while (true) {
            val old = statuses.value
            if (statuses.compareAndSet(old, old + (network to status))) return
        }
    }
}
