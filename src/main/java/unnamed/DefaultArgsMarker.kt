/*
 * Declares an empty internal marker class with no state or behaviour.
 */
package unnamed

internal class DefaultArgsMarker
