package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainImmediateContext
import io.cloudx.sdk.mediator.CloudXMediatorThreadRequirement

/**
 * Runs [block] according to [requirement].
 *
 * Any other requirement than [CloudXMediatorThreadRequirement.MAIN] or
 * [CloudXMediatorThreadRequirement.BACKGROUND] executes on the caller coroutine context.
 *
 * @param requirement Thread requirement requested by the mediator.
 * @param block Operation to run.
 * @return Result returned by [block].
 */
internal suspend fun <T> dispatchMediatorOperation(
    requirement: CloudXMediatorThreadRequirement,
    block: suspend () -> T,
): T = when (requirement) {
    // Only block runs in the switched context. The caller continues in its own context with the
    // result.
    CloudXMediatorThreadRequirement.MAIN -> withMainImmediateContext { block() }
    // Suits mediator operations that may block the calling thread.
    CloudXMediatorThreadRequirement.BACKGROUND -> withIOContext { block() }
    else -> block()
}
