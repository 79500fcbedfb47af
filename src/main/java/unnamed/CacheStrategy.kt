/*
 * Decides, from a request and an optional cached response, whether to answer from the cache, go to
 * the network, or send a conditional request that revalidates the cached copy. The init block
 * copies the Date, Expires, Last-Modified, ETag and Age headers into fields. getCandidate uses
 * those fields to compute the response's age and freshness lifetime. The returned CacheDecision
 * pairs the request to send (null skips the network) with the response to use (null ignores the
 * cache).
 */
package unnamed

import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.Request

class CacheStrategy(
    val networkRequest: Request,
    val cacheResponse: CachedResponse?
) {
    /**
     * Seconds from the Age header; -1 means absent or unparseable.
     */
    var ageSeconds = -1
    var sentRequestMillis = 0L
    var receivedResponseMillis = 0L
    var servedDate: Date? = null
    var servedDateString: String? = null
    var expiresDate: Date? = null
    var lastModified: Date? = null
    var lastModifiedString: String? = null
    var etag: String? = null

    init {
        if (cacheResponse != null) {
            sentRequestMillis = cacheResponse.sentRequestMillis
            receivedResponseMillis = cacheResponse.receivedResponseMillis
            val headers = cacheResponse.headers
            var i = 0
            val size = headers.size
            while (i < size) {
                val fieldName = headers.name(i)
                val value = headers.value(i)
                if (fieldName.equals("Date", ignoreCase = true)) {
                    servedDate = headers.getDate("Date")
                    servedDateString = value
                } else if (fieldName.equals("Expires", ignoreCase = true)) {
                    expiresDate = headers.getDate("Expires")
                } else if (fieldName.equals("Last-Modified", ignoreCase = true)) {
                    lastModified = headers.getDate("Last-Modified")
                    lastModifiedString = value
                } else if (fieldName.equals("ETag", ignoreCase = true)) {
                    etag = value
                } else if (fieldName.equals("Age", ignoreCase = true)) {
                    // Parses Age and clamps it: "120" gives 120, "-5" gives 0, anything above
                    // Int.MAX_VALUE gives Int.MAX_VALUE, and non-numeric text gives -1.
                    ageSeconds = value.toLongOrNull()?.let {
                        when {
                            it > Int.MAX_VALUE -> Int.MAX_VALUE
                            it < 0 -> 0
                            else -> it.toInt()
                        }
                    } ?: -1
                }
                i++
            }
        }
    }

    fun getCandidate(): CacheDecision {
        val response = cacheResponse ?: return CacheDecision(networkRequest, null)
        
        // An HTTPS request is never answered by a cached response without a handshake.
        if (networkRequest.isHttps && !response.hasHandshake) {
            return CacheDecision(networkRequest, null)
        }
        
        val responseCacheControl = response.cacheControl
        // The cache is skipped when either side says no-store or the response has "Vary: *".
        if (!networkRequest.cacheControl.noStore && !responseCacheControl.value.noStore &&
            response.headers["Vary"] != "*"
        ) {
            val requestCacheControl = networkRequest.cacheControl
            val hasConditions = networkRequest.header("If-Modified-Since") != null || 
                               networkRequest.header("If-None-Match") != null
            
            // A no-cache request, or one already carrying its own conditional headers, goes to the
            // network unchanged.
            if (!requestCacheControl.noCache && !hasConditions) {
                // Age of the cached response: received age plus transit time plus time resident in the cache
                val served = servedDate
                var receivedAgeMillis = if (served != null) {
                    // Clamped at zero so a Date later than local receipt cannot give a negative
                    // age.
                    maxOf(0L, receivedResponseMillis - served.time)
                } else 0L
                if (ageSeconds != -1) {
                    receivedAgeMillis = maxOf(receivedAgeMillis, TimeUnit.SECONDS.toMillis(ageSeconds.toLong()))
                }
                // Example: Date 5s before receipt, 1s in transit, received 20s before Clock2.now()
                // gives 5000+1000+20000 = 26000 ms.
                val ageMillis = receivedAgeMillis + (receivedResponseMillis - sentRequestMillis) +
                    (Clock2.now() - receivedResponseMillis)

                // Freshness lifetime from max-age, then Expires, then a Last-Modified heuristic
                val expires = expiresDate
                val lastModifiedDate = lastModified
                var freshMillis = if (responseCacheControl.value.maxAgeSeconds != -1) {
                    TimeUnit.SECONDS.toMillis(responseCacheControl.value.maxAgeSeconds.toLong())
                } else if (expires != null) {
                    val servedMillis = served?.time ?: receivedResponseMillis
                    val delta = expires.time - servedMillis
                    if (delta > 0L) delta else 0L
                } else if (lastModifiedDate != null && networkRequest.url.query == null) {
                    val delta = (served?.time ?: sentRequestMillis) - lastModifiedDate.time
                    if (delta > 0L) delta / 10L else 0L
                } else {
                    0L
                }
                // A request max-age can shorten the lifetime but never extend it.
                if (requestCacheControl.maxAgeSeconds != -1) {
                    freshMillis = minOf(freshMillis, TimeUnit.SECONDS.toMillis(requestCacheControl.maxAgeSeconds.toLong()))
                }

                val minFreshMillis = if (requestCacheControl.minFreshSeconds != -1)
                    TimeUnit.SECONDS.toMillis(requestCacheControl.minFreshSeconds.toLong())
                else 0L
                
                // max-stale is ignored when the response requires must-revalidate.
                val maxStaleMillis = if (!responseCacheControl.value.mustRevalidate && 
                                        requestCacheControl.maxStaleSeconds != -1) {
                    TimeUnit.SECONDS.toMillis(requestCacheControl.maxStaleSeconds.toLong())
                } else 0L
                
                // Example: age 30s plus min-fresh 10s is 40000 ms, below a max-age of 60000 ms, so
                // the cached response is used.
                if (!responseCacheControl.value.noCache && 
                    ageMillis + minFreshMillis < freshMillis + maxStaleMillis) {
                    return CacheDecision(null, response)
                } else {
                    var headerName = "If-Modified-Since"
                    var headerValue = lastModifiedString
                    
                    // Prefers the ETag as If-None-Match, then Last-Modified, then the Date value,
                    // the latter two as If-Modified-Since.
                    if (etag != null) {
                        headerName = "If-None-Match"
                        headerValue = etag
                    } else if (lastModifiedDate != null) {
                        headerValue = lastModifiedString
                    } else if (served != null) {
                        headerValue = servedDateString
                    } else {
                        // With no validator, no conditional request can be built, so the cache is
                        // dropped.
                        return CacheDecision(networkRequest, null)
                    }
                    
                    val conditionalRequest = networkRequest.newBuilder()
                        .addHeader(headerName, headerValue!!)
                        .build()
                    
                    // Returns the conditional request together with the cached response it
                    // validates.
                    return CacheDecision(conditionalRequest, response)
                }
            }
        }
        
        return CacheDecision(networkRequest, null)
    }
}
