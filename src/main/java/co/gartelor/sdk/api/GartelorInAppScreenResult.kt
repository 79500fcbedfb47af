/*
 * Completed and Cancelled are singletons with fixed string forms; only Failed carries data, its
 * reason.
 */
package co.gartelor.sdk.api

/** How an in-app screen ended. */
sealed class GartelorInAppScreenResult {
    object Completed : GartelorInAppScreenResult() {
        override fun toString(): String = "Completed"
    }

    object Cancelled : GartelorInAppScreenResult() {
        override fun toString(): String = "Cancelled"
    }

    data class Failed(val reason: String) : GartelorInAppScreenResult()
}
