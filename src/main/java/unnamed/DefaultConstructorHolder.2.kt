package unnamed

import kotlin.jvm.internal.DefaultConstructorMarker

// Created only through the synthetic marker constructor.
class DefaultConstructorHolder(marker: DefaultConstructorMarker?)
