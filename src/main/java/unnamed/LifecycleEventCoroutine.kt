package unnamed

import co.gartelor.sdk.api.GartelorInAppScreenResult
import co.gartelor.sdk.api.GartelorStatus
import co.gartelor.sdk.api.debug
import co.gartelor.sdk.api.error
import co.gartelor.sdk.api.info
import kotlinx.coroutines.launch

    /**
     * App background event: pauses sync and tracking, then reports the session change.
     */
internal suspend fun SdkController.background(environment: String) {
        // Checked first, so nothing is stopped or tracked while the SDK is disabled.
        if (status.value is GartelorStatus.Disabled) {
            logger.debug("Gartelor.Lifecycle", "Background skipped - SDK disabled")
            return
        }
        syncManager.stop()
        tracker.stopPeriodicSending()
        trackSessionChange(eventName = "background", environment = environment)
        // Launched rather than awaited, so background returns without waiting for the refresher to
        // stop.
        scope.launch { configRefresher.stop() }
    }

    /**
     * App stopped event: pauses sync and tracking, then reports the session change.
     */
    internal suspend fun SdkController.stopped(environment: String) {
        // Same guard and order as background, under its own event name.
        if (status.value is GartelorStatus.Disabled) {
            logger.debug("Gartelor.Lifecycle", "Stopped skipped - SDK disabled")
            return
        }
        syncManager.stop()
        tracker.stopPeriodicSending()
        trackSessionChange(eventName = "stopped", environment = environment)
        scope.launch { configRefresher.stop() }
    }

    /**
     * App foreground event: reports the session change unless the SDK is disabled.
     */
    internal suspend fun SdkController.foreground(environment: String) {
        // Skips silently, unlike background and stopped. Sync and periodic sending are not
        // restarted here.
        if (status.value is GartelorStatus.Disabled) return
        trackSessionChange(eventName = "foreground", environment = environment)
    }

    /**
     * Handles the result of the in-app screen: logs it, then verifies the linking status.
     */
    internal suspend fun SdkController.onInAppScreenResult(result: GartelorInAppScreenResult) {
        val delays = SdkController.RETRY_DELAYS_MS

        // Every outcome, Failed included, only logs and then falls through to verification.
        when (result) {
            is GartelorInAppScreenResult.Completed -> {
                logger.info("Gartelor.Linking", "WebView closed by web client, verifying status...")
            }
            is GartelorInAppScreenResult.Cancelled -> {
                logger.info("Gartelor.Linking", "Linking cancelled by user, verifying status...")
            }
            is GartelorInAppScreenResult.Failed -> {
                logger.error("Gartelor.Linking", "Linking failed: ${result.reason}")
            }
        }
        // Verification runs whatever the screen result was.
        runWithRetry { verifyLinkingStatus() }
    }
