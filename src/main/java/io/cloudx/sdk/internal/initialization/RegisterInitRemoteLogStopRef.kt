/*
 * A bound () -> Unit callback that stops one RemoteLogWiring instance, built the same way as
 * InitializeRemoteLogStopRef.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.remotelog.RemoteLogWiring
import kotlin.jvm.internal.FunctionReference

/** Bound reference to [RemoteLogWiring.stop]. */
internal class RegisterInitRemoteLogStopRef(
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
     * The receiver is cast on each call.
     */
    override fun invoke() {
        (receiver as RemoteLogWiring).stop()
    }
}
