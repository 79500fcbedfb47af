package io.cloudx.sdk.internal.common.service

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

/**
 * Each collection registers a new observer, which first receives the events leading up to the
 * current state.
 */
internal fun processLifecycleEvents(): Flow<Lifecycle.Event> = callbackFlow {
    val lifecycle = ProcessLifecycleOwner.get().lifecycle

    val observer = LifecycleEventObserver { _, event -> trySend(event) }
    lifecycle.addObserver(observer)

    // Runs when the collector cancels or completes.
    awaitClose {
        lifecycle.removeObserver(observer)
    }
}
    // buffer() rather than conflate(): conflate drops intermediate events, while the buffer keeps
    // every event in FIFO order.
    .buffer()
    // LifecycleRegistry requires the main thread for addObserver, so pin the flow to main.
    // immediate avoids re-dispatching when already on main.
    .flowOn(Dispatchers.Main.immediate)
