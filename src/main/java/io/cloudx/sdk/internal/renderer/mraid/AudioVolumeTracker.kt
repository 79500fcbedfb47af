/*
 * Watches system settings for changes and reports the music-stream volume as a percentage of its
 * maximum through a callback. start registers a content observer on the main handler and reports
 * once right away. Each observer callback runs the same check, which drops calls within 100 ms of
 * the last report and repeats of the last value. stop unregisters the observer. Calling start
 * again resets the remembered value and time, so the first reading after a restart is reported
 * again.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import android.provider.Settings

import io.cloudx.sdk.internal.CXLogger

/**
 * Observes system media volume and reports percentage (0–100) on a handler-dispatched callback.
 */
internal class AudioVolumeTracker(
    private val context: Context,
    private val mainHandler: Handler,
    private val onVolumeChanged: (Float) -> Unit,
) {
    private val logger = CXLogger.forComponent("AudioVolumeTracker")
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private var isObserving = false
    /**
     * -1 lies outside the 0–100 range, so the first reading after start always differs from it.
     */
    private var lastReportedVolume: Float = -1f
    private var lastReportTimeMs = 0L

    private val volumeObserver = object : ContentObserver(mainHandler) {
        override fun onChange(selfChange: Boolean) {
            reportVolumeIfChanged()
        }
    }

    /**
     * Starts observing system volume. No-op if already started.
     */
    fun start() {
        if (isObserving) return
        isObserving = true
        lastReportedVolume = -1f
        lastReportTimeMs = 0L

        context.contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI,
            true,
            volumeObserver,
        )

        // Report initial volume
        reportVolumeIfChanged()
        logger.d("Audio volume tracking started")
    }

    /**
     * Stops observing system volume. No-op if not started.
     */
    fun stop() {
        if (!isObserving) return
        isObserving = false
        context.contentResolver.unregisterContentObserver(volumeObserver)
        logger.d("Audio volume tracking stopped")
    }

    private fun reportVolumeIfChanged() {
        val nowMs = System.currentTimeMillis()
        // lastReportTimeMs only advances when a value is actually reported, so unchanged readings
        // don't extend the window; after start it is 0, so the first check passes.
        if (nowMs - lastReportTimeMs < COALESCE_INTERVAL_MS) return

        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // A zero maximum would make the division below meaningless, so nothing is reported.
        if (maxVolume == 0) return

        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val percent = (currentVolume.toFloat() / maxVolume.toFloat()) * 100f

        if (percent == lastReportedVolume) return
        lastReportedVolume = percent
        lastReportTimeMs = nowMs

        onVolumeChanged(percent)
    }

    companion object {
        private const val COALESCE_INTERVAL_MS = 100L
    }
}
