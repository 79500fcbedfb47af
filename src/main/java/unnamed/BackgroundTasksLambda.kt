/*
 * Dispatches on an integer code to one of several suspend actions against the host controller:
 * tracking an event, initializing, refreshing, flushing the tracker, fetching notifications,
 * running a main-thread task or synchronizing. Flushes log failures other than cancellation with a
 * prefix chosen by the caller. Notification fetches depend on the host's current status, and codes
 * outside 0 to 8 fall through to the notification fetch.
 */
package unnamed

import co.gartelor.sdk.api.GartelorStatus
import co.gartelor.sdk.api.error
import co.gartelor.sdk.api.info
import co.gartelor.sdk.api.verbose
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine bodies run on behalf of [SdkController]; [kind] selects which body runs.
 */
internal class BackgroundTasksLambda(
    val host: SdkController,
    val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(receiver: CoroutineScope) {
        when (kind) {
            0 -> host.tracker.track("link_completed", TrackingDefaults.defaultProperties)
            1 -> host.initialize()
            2 -> host.refresh()
            3 -> flush("Background flush failed: ")
            4 -> fetchNotificationsIfLinked()
            5 -> flush("Termination flush failed: ")
            6 -> withContext(Dispatchers.Main, MainThreadTasks(host.viewController, 10))
            7 -> SdkController.synchronize(host)
            8 -> host.refresh()
            else -> fetchNotificationsIfLinked()
        }
    }

    private suspend fun flush(failureMessage: String) {
        try {
            val tracker = host.tracker
            tracker.logger.verbose("Gartelor.Tracking", "Flush requested")
            tracker.flush("timer")
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine can still be cancelled; the broader
            // Exception catch below would otherwise swallow it.
            throw e
        } catch (e: Exception) {
            host.logger.error("Gartelor.Lifecycle", failureMessage + e)
        }
    }

    private suspend fun fetchNotificationsIfLinked() {
        // A Disabled status returns silently, whereas any other status that is not Linked is
        // logged before returning.
        if (host.statusState.value is GartelorStatus.Disabled) {
            return
        }
        if (host.statusState.value !is GartelorStatus.Linked) {
            host.logger.info(
                "Gartelor.WebView",
                "Page requested a notification fetch while not Linked - ignored"
            )
            return
        }
        host.notificationCenter.fetchNotifications()
    }
}
