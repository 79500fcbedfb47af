package unnamed

import java.util.LinkedHashMap
import kotlinx.serialization.Serializable

/** SDK name to the class that shows it is present, per platform. */
@Serializable
data class CompatibilityCheck(
    val android: LinkedHashMap<String, String>? = null
)
