package co.gartelor.sdk.api

/**
 * Selects which Gartelor backend the SDK talks to: the production backend or a custom base URL.
 */
class GartelorBackend private constructor(
  /** Non-null for [custom], null for [production]. */
  internal val url: String?,
) {
  companion object {
    /** The production backend. */
    @JvmStatic
    val production = GartelorBackend(null)

    /** A custom backend base URL. */
    @JvmStatic
    fun custom(url: String) = GartelorBackend(url)
  }

  override fun equals(other: Any?) = other is GartelorBackend && other.url == url

  /**
   * A null url hashes to 0, so production stays consistent with equals, which compares only url.
   */
  override fun hashCode() = url.hashCode()

  override fun toString() = url?.let { "GartelorBackend.custom($it)" } ?: "GartelorBackend.production"
}
