package io.cloudx.sdk.internal.renderer.vast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.time.Duration

/** After [timeout], lets the user close the ad if the video has not completed. */
internal fun escapeHatchTask(ad: VastFullscreenAd, timeout: Duration): suspend CoroutineScope.() -> Unit = {
    delay(timeout)
    if (!ad.videoCompleted) {
        // Shows close only if the video never completed; copy keeps the other UI fields.
        ad.uiState.value = ad.uiState.value.copy(closeVisible = true)
    }
}
