package unnamed

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk

/** Reports a state the SDK's own checks should have ruled out: logged, and sent to the backend. */
internal object Errors {
    fun report(message: String) {
        CXLogger.e("Errors", message)
        CXSdk.instanceOrNull?.sdkContext?.eventTelemetryTracker?.trackError(message)
    }
}
