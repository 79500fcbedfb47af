/*
 * Provides one shared reference to PendingTelemetryEvent.toJsonLine, usable as a
 * (PendingTelemetryEvent) -> String mapper.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.telemetry.PendingTelemetryEvent
import kotlin.jvm.internal.CallableReference
import kotlin.jvm.internal.FunctionReference

/**
 * NO_RECEIVER leaves it unbound, so the event comes in as the single argument, which is why the
 * arity is 1.
 */
internal object PendingTelemetryEventJsonLineRef : FunctionReference(
    1,
    CallableReference.NO_RECEIVER,
    PendingTelemetryEvent::class.java,
    "toJsonLine",
    "toJsonLine()Ljava/lang/String;",
    0,
), (PendingTelemetryEvent) -> String {
    override fun invoke(event: PendingTelemetryEvent): String =
        event.toJsonLine()
}
