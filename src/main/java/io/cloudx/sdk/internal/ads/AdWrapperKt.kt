@file:JvmName("AdWrapperKt")

package io.cloudx.sdk.internal.ads

import java.util.concurrent.CancellationException
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job

/**
 * Attaches a cancellation hook to [this] gate: when [job] is cancelled, the gate is closed.
 * Only [CancellationException] closes the gate; other completion causes leave it open.
 */
@OptIn(InternalCoroutinesApi::class)
internal fun NetworkRequestStartGate.closeOnCancellation(job: Job): DisposableHandle =
    job.invokeOnCompletion(onCancelling = true, invokeImmediately = true) { cause ->
        if (cause is CancellationException) {
            // onCancelling makes this run as soon as cancellation begins, not after children
            // finish; invokeImmediately runs it at once if already cancelled.
            close()
        }
    }
