package io.cloudx.sdk.internal.renderer.mraid

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks whether MRAID `creativeReady` has been sent for this load.
 *
 * Creative readiness is scoped to a single renderer load, so the gate starts in the non-ready
 * state and must be explicitly prepared between loads.
 */
internal class CreativeReadyGate {
    private val _creativeReadySent = MutableStateFlow(false)
    val creativeReadySent: StateFlow<Boolean> = _creativeReadySent.asStateFlow()

    private var rendererPrepared = false

    /**
     * All three must hold; once markCreativeReadySent is called this stays false until reset.
     */
    fun canFire(hasSentInitialPosition: Boolean): Boolean =
        rendererPrepared &&
            hasSentInitialPosition &&
            !_creativeReadySent.value

    fun markCreativeReadySent() {
        _creativeReadySent.value = true
    }

    fun markRendererPrepared() {
        rendererPrepared = true
    }

    /**
     * Clears both flags, so the next load must call markRendererPrepared again.
     */
    fun reset() {
        rendererPrepared = false
        _creativeReadySent.value = false
    }
}
