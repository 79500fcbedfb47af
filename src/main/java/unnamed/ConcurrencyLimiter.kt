package unnamed

import kotlinx.coroutines.sync.Semaphore

/**
 * Holds a semaphore with four permits that bounds concurrent work.
 * All instances compare equal.
 */
internal class ConcurrencyLimiter {
  val semaphore: Semaphore = Semaphore(permits = 4)

  /**
   * Equality ignores the semaphore, so instances with separate permits compare equal.
   */
  override fun equals(other: Any?): Boolean = other is ConcurrencyLimiter

  override fun hashCode(): Int = ConcurrencyLimiter::class.java.hashCode()
}
