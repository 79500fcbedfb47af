/*
 * Wraps an in-app screen result as a screen event whose toString reads "Closed(result=…)".
 */
package unnamed

import co.gartelor.sdk.api.GartelorInAppScreenResult

internal data class ClosedInAppResult(
    val result: GartelorInAppScreenResult,
) : InAppScreenEvent {

    override fun toString(): String =
        "Closed(result=$result)"
}
