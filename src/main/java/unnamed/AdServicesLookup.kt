/*
 * Runs one of several unrelated suspend actions behind a single function type, chosen by the
 * variant fixed at construction. Each branch casts the untyped target to the type it needs, so a
 * variant paired with the wrong target fails with ClassCastException when invoked.
 */
package unnamed

import android.adservices.appsetid.AppSetIdManager
import android.content.Context
import android.view.View

import androidx.compose.runtime.snapshotFlow

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorScreen

import java.io.EOFException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Suspend block shared by several call sites; [variant] selects the work it runs on [target].
 */
class AdServicesLookup private constructor(
    private val variant: Int,
    private val target: Any?,
    private val limit: Int,
) : suspend (Any?) -> Any? {
    /**
     * Variant 5 needs no target, because its context arrives as the invocation parameter.
     */
    constructor() : this(5, null, 0)

    constructor(target: Any?, variant: Int) : this(variant, target, 0)

    constructor(block: suspend () -> Unit) : this(7, block, 0)

    /**
     * Only variant 2 reads limit, which is the byte count its buffer should reach.
     */
    constructor(reader: StreamReader, limit: Int) : this(2, reader, limit)

    @OptIn(ExperimentalCoroutinesApi::class)
    override suspend fun invoke(param: Any?): Any? =
        when (variant) {
            0 -> {
                val holder = target as StateHolder
                // snapshotFlow keeps emitting state changes, so this collect suspends until the
                // calling coroutine is cancelled. mapLatest drops a running transform when a newer
                // value arrives.
                snapshotFlow(StateHolderReader(holder, 0))
                    .mapLatest(StateHolderTransform(holder, null, 0))
                    .collect(StateHolderCollector(holder, 0))
                Unit
            }
            1 -> (target as Fetcher).fetch(1)
            2 -> {
                // Reads until the buffer holds at least [limit] bytes or the source is exhausted.
                val reader = target as StreamReader
                val source = reader.source
                val buffer = reader.buffer
                var read = 0L
                // The loop stops at limit or at end of stream. With limit 0 nothing is read and
                // the source stays open.
                while (buffer.size < limit && read >= 0L) {
                    // Set before each read so that an EOFException counts the same as a -1 return.
                    read = -1L
                    try {
                        read = source.read(buffer, Long.MAX_VALUE)
                    } catch (e: EOFException) {
                        // end of stream: read stays -1
                    }
                }
                // Only end of stream closes the source, completes finished and moves the reader to
                // ClosedState.
                if (read == -1L) {
                    source.close()
                    reader.finished.complete()
                    reader.state = ClosedState(null)
                }
                Unit
            }
            3 -> {
                Refresher.refresh(target as Refresher)
                Unit
            }
            4 -> io.bidmachine.util.r.f(target as View)
            5 -> {
                // The context arrives as the block's parameter; falls back to an IO read when no value is known.
                val context = param as Context
                IdentifierSource.primary.read(context)
                    ?: withContext(Dispatchers.IO, IdentifierReadTask(context, null, 16))
            }
            6 -> Gartelor.invokeOnScreenPresented(target as GartelorScreen)
            7 -> {
                @Suppress("UNCHECKED_CAST")
                (target as suspend () -> Unit).invoke()
                Unit
            }
            8 -> {
                val context = target as Context
                // The receiver is handed the continuation and resumes this suspension with the app
                // set ID result.
                suspendCancellableCoroutine<Any?> { continuation ->
                    AdServicesCompat.getAppSetId(AppSetIdManager.get(context), AppSetIdReceiver(continuation))
                }
            }
            else -> {
                (target as ConfigStore).fetch("batch_size")
                Unit
            }
        }
}
