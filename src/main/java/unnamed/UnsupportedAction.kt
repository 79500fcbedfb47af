/*
 * An UnsupportedReason variant that records the action's type string.
 */
package unnamed

internal data class UnsupportedAction(val type: String) : UnsupportedReason()
