/*
 * Coroutine exception handler, registered under a key the caller supplies, that picks one of three
 * private reactions from the kind fixed at construction.
 */
package unnamed

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.Gartelor.initGartelor
import co.gartelor.sdk.api.error
import co.gartelor.sdk.bridge.GartelorBridge
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.launch

internal class SdkExceptionHandler(
    key: CoroutineContext.Key<*>,
    private val kind: Int = 0,
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {

    private fun handleSilently(context: CoroutineContext, exception: Throwable) = Unit

    private fun retry(context: CoroutineContext, exception: Throwable) {
        Gartelor.logger.error("Gartelor.Lifecycle", "Unhandled exception in SDK scope: $exception")
        // Re-initialization is launched asynchronously, so handleException returns before
        // initGartelor runs.
        Gartelor.initScope.launch { initGartelor() }
    }

    private fun reportUnexpected(context: CoroutineContext, exception: Throwable) {
        // Errors raised while reporting are caught here, so this branch cannot throw out of the
        // handler.
        runCatching {
            // The coroutine's name labels the report, falling back to "uncaught" when the context
            // has no CoroutineName.
            GartelorBridge.reportUnexpected(
                context[CoroutineName]?.name ?: "uncaught",
                exception,
            )
        }
    }

    // 0: ignore, 1: log and re-run init, any other kind: report to the bridge
    override fun handleException(context: CoroutineContext, exception: Throwable) =
        when (kind) {
            0 -> handleSilently(context, exception)
            1 -> retry(context, exception)
            else -> reportUnexpected(context, exception)
        }
}
