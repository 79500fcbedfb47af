/*
 * Installation id paired with an auth token; either one may be null.
 */
package unnamed

internal data class FirebaseInstallationId(
  val fid: String?,
  val authToken: String?,
)
