package unnamed

import okhttp3.Request

/**
 * The request to send (null: none) and the cached response to use (null: none).
 */
class CacheDecision(val networkRequest: Request?, val cacheResponse: CachedResponse?)
