/*
 * Packages RemoteLogWiring.stop as a zero-argument () -> Unit callback bound to one wiring
 * instance.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.remotelog.RemoteLogWiring
import kotlin.jvm.internal.FunctionReference

/** Bound reference to [RemoteLogWiring.stop]. */
internal class InitializeRemoteLogStopRef(
    receiver: Any,
) : FunctionReference(
    0,
    receiver,
    RemoteLogWiring::class.java,
    "stop",
    "stop()V",
    0,
), () -> Unit {
    /**
     * Each call casts the receiver again before stopping.
     */
    override fun invoke() {
        (receiver as RemoteLogWiring).stop()
    }
}
