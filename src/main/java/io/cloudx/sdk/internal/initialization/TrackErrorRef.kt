/*
 * Binds an EventTelemetryTracker's trackError as a two-argument (String, String?) -> Unit function
 * for callers that report errors through a plain lambda.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import kotlin.jvm.internal.FunctionReference

/** Bound reference to [EventTelemetryTracker.trackError]. */
internal class TrackErrorRef(
    receiver: Any,
) : FunctionReference(
    2,
    receiver,
    EventTelemetryTracker::class.java,
    "trackError",
    "trackError(Ljava/lang/String;Ljava/lang/String;)V",
    0,
), (String, String?) -> Unit {
    /**
     * A null message is passed to trackError unchanged.
     */
    override fun invoke(category: String, message: String?) {
        (receiver as EventTelemetryTracker).trackError(category, message)
    }
}
