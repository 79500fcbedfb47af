/*
 * Declares an empty sealed base whose subclasses must share this package and module.
 */
package unnamed

sealed class MarkerBase
