package unnamed

import java.util.LinkedHashMap

data class CompatibilityCheck(
    val android: LinkedHashMap<*, *>?
)
