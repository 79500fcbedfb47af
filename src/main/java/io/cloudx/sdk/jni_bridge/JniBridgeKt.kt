/*
 * Names the JVM class JniBridgeKt and adds a launch wrapper that returns Unit.
 */
@file:JvmName("JniBridgeKt")

package io.cloudx.sdk.jni_bridge

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

internal fun CoroutineScope.launchUnit(
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> Unit,
) {
    // The Job is discarded, so callers cannot cancel or join this coroutine.
    launch(context, start, block)
}
