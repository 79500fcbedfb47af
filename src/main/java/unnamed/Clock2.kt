/*
 * Gives the device's wall-clock time in milliseconds since the epoch.
 */
package unnamed

object Clock2 {
    fun now(): Long = System.currentTimeMillis()
}
