package unnamed

import okhttp3.CacheControl
import okhttp3.Headers

/**
 * What is kept of a cached HTTP response: when it was asked for and received, its headers, and
 * whether it came over TLS. Its cache-control is parsed from the headers when first read.
 */
class CachedResponse(
    val sentRequestMillis: Long,
    val receivedResponseMillis: Long,
    val headers: Headers,
    val hasHandshake: Boolean,
) {
    val cacheControl: Lazy<CacheControl> = lazy { CacheControl.parse(headers) }
}
