package unnamed

import kotlin.jvm.internal.DefaultConstructorMarker

/**
 * The marker parameter is ignored, so the holder keeps no state.
 */
// Created only through the synthetic marker constructor.
class DefaultConstructorHolder(@Suppress("UNUSED_PARAMETER") marker: DefaultConstructorMarker?)
