/*
 * Merges the events of several ILRD providers into one shared flow and subscribes or unsubscribes
 * them as a group. For each provider, subscribe first launches a coroutine that forwards the
 * provider's events, then calls the provider's own subscribe, and cancels that coroutine if the
 * call fails.
 */
package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.ilrd.provider.IlrdProvider
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal class IlrdService(
    private val providers: Map<IlrdProvider.Platform, IlrdProvider>,
    private val scope: CoroutineScope = ThreadUtils.createIOScope(TAG),
) {
    private val logger = CXLogger.forComponent(TAG)

    /**
     * Default MutableSharedFlow has no replay or buffer, so emit waits for current collectors and
     * events emitted while nobody collects are dropped.
     */
    private val _events = MutableSharedFlow<IlrdProviderEvent>()
    val events: SharedFlow<IlrdProviderEvent> = _events.asSharedFlow()

    fun subscribe(): CXResult<Unit> {
        var hasSuccessfulSubscription = false

        providers.values.forEach { provider ->
            // Forward the provider's events; cancelled again if the provider fails to subscribe.
            val job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                provider.events.collect { _events.emit(it) }
            }
            when (val result = provider.subscribe()) {
                is CXResult.Success -> hasSuccessfulSubscription = true

                is CXResult.Failure -> {
                    job.cancel()
                    logger.w("ILRD provider ${provider.platform} failed to subscribe: ${result.error.formattedMessage}")
                }
            }
        }

        // One success is enough: with two providers where one fails, the result is Success, while
        // an empty provider map gives Failure.
        return if (hasSuccessfulSubscription) {
            Unit.toSuccess()
        } else {
            CloudXErrorCode.INTERNAL_ERROR.toFailure("All ILRD providers failed to subscribe")
        }
    }

    fun unsubscribe() {
        providers.values.forEach {
            // A failure is only logged, so every provider still gets its unsubscribe call.
            when (val result = it.unsubscribe()) {
                is CXResult.Success -> {}
                is CXResult.Failure -> {
                    logger.w("ILRD provider ${it.platform} failed to unsubscribe: ${result.error.formattedMessage}")
                }
            }
        }
    }

    private companion object {
        const val TAG = "IlrdService"
    }
}
