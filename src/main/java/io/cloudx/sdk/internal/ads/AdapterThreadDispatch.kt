package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainImmediateContext

/**
 * Runs an adapter invocation in the context its threading requirement asks for.
 * [CloudXAdapterThreadRequirement.BACKGROUND] runs via [withIOContext];
 * [CloudXAdapterThreadRequirement.MAIN] runs via [withMainImmediateContext].
 * Any other requirement runs [block] in the caller's context.
 */
internal suspend fun <T> dispatchAdapterOperation(
    requirement: CloudXAdapterThreadRequirement,
    block: suspend () -> T,
): T = when {
    // Requirements are compared by identity, so only these two exact instances switch context;
    // every other value runs block unchanged on the caller's context.
    requirement === CloudXAdapterThreadRequirement.BACKGROUND -> withIOContext { block() }
    requirement === CloudXAdapterThreadRequirement.MAIN -> withMainImmediateContext { block() }
    else -> block()
}
