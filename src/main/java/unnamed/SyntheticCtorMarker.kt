package unnamed

import kotlin.jvm.internal.DefaultConstructorMarker

/** Has only the synthetic constructor that takes a [DefaultConstructorMarker]. */
class SyntheticCtorMarker(marker: DefaultConstructorMarker?)
