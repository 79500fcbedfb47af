/*
 * Wraps a ConcurrentHashMap with an initial capacity of 32 as a MutableMap, taking its equality,
 * hash code and text from the wrapped map.
 */
package unnamed

import java.util.concurrent.ConcurrentHashMap

internal class ConcurrentHashMapWrapper private constructor(
  private val map: ConcurrentHashMap<Any?, Any?>,
) : MutableMap<Any?, Any?> by map {
  constructor() : this(ConcurrentHashMap(32))

  override fun equals(other: Any?): Boolean {
    if (other !is Map<*, *>) {
      return false
    }

    // Equality is decided by the other map, so a plain map with the same entries counts as equal.
    return other == map
  }

  override fun hashCode(): Int {
    return map.hashCode()
  }

  override fun toString(): String {
    return "ConcurrentMapJvm by $map"
  }
}
