/*
 * Checks how CacheStrategy picks, for a request and an optional cached response, between three
 * outcomes. It can serve the cache alone, or revalidate with a conditional network request while
 * still returning the cached response, or go to the network alone. Each cached response gets its
 * headers from cached. Its age comes from its Date header, measured against now, so the time
 * offsets in each test are the ages under test.
 */
package unnamed

import java.util.Date
import okhttp3.Headers
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CacheStrategyTest {
    private val now = System.currentTimeMillis()
    private val request = Request.Builder().url("http://h/a").build()

    private fun cached(vararg headers: Pair<String, Any>, handshake: Boolean = false): CachedResponse {
        val builder = Headers.Builder()
        // Date values use OkHttp's Date overload of add, which writes them as HTTP dates; anything
        // else is added as its string.
        headers.forEach { (name, value) -> if (value is Date) builder.add(name, value) else builder.add(name, value.toString()) }
        return CachedResponse(now - 1000, now, builder.build(), handshake)
    }

    private fun servedFromCache(decision: CacheDecision, response: CachedResponse) {
        assertNull(decision.networkRequest)
        assertSame(response, decision.cacheResponse)
    }

    @Test
    fun freshResponseIsReusedAndStaleOneRevalidated() {
        // 10 s old against a 60 s max-age, so it is reused; below, 120 s old is stale, so the ETag
        // goes out as If-None-Match.
        val fresh = cached("Date" to Date(now - 10_000), "Cache-Control" to "max-age=60")
        servedFromCache(CacheStrategy(request, fresh).getCandidate(), fresh)

        val stale = cached("Date" to Date(now - 120_000), "Cache-Control" to "max-age=60", "ETag" to "\"v1\"")
        val decision = CacheStrategy(request, stale).getCandidate()
        assertEquals("\"v1\"", decision.networkRequest!!.header("If-None-Match"))
        assertSame(stale, decision.cacheResponse)
    }

    @Test
    fun freshnessFallsBackToExpiresThenLastModified() {
        // Expires lies 30 s after Date and the response is 10 s old, so it is still fresh.
        val expires = cached("Date" to Date(now - 10_000), "Expires" to Date(now + 20_000))
        servedFromCache(CacheStrategy(request, expires).getCandidate(), expires)

        // Last-Modified ten days before Date, with no other lifetime: the test expects the
        // heuristic to cover a 10 s age.
        val modified = cached("Date" to Date(now - 10_000), "Last-Modified" to Date(now - 10L * 86_400_000))
        servedFromCache(CacheStrategy(request, modified).getCandidate(), modified)
        // With a query the Last-Modified heuristic gives no freshness: revalidate with that date.
        val withQuery = Request.Builder().url("http://h/a?x=1").build()
        val decision = CacheStrategy(withQuery, modified).getCandidate()
        assertEquals(modified.headers["Last-Modified"], decision.networkRequest!!.header("If-Modified-Since"))
    }

    @Test
    fun minFreshAndMaxStaleMoveTheLimitUnlessMustRevalidate() {
        // 50 s of age plus the 10 s the request wants left reaches the 60 s max-age, so the copy
        // is revalidated.
        val aged = cached("Date" to Date(now - 50_000), "Cache-Control" to "max-age=60", "ETag" to "e")
        val minFresh = request.newBuilder().header("Cache-Control", "min-fresh=10").build()
        assertEquals("e", CacheStrategy(minFresh, aged).getCandidate().networkRequest!!.header("If-None-Match"))

        // 100 s old is 40 s past max-age, within the 100 s of max-stale, so it is reused;
        // must-revalidate below makes the same age revalidate despite max-stale.
        val old = cached("Date" to Date(now - 100_000), "Cache-Control" to "max-age=60", "ETag" to "e")
        val maxStale = request.newBuilder().header("Cache-Control", "max-stale=100").build()
        servedFromCache(CacheStrategy(maxStale, old).getCandidate(), old)
        val strict = cached("Date" to Date(now - 100_000), "Cache-Control" to "max-age=60, must-revalidate", "ETag" to "e")
        assertSame(strict, CacheStrategy(maxStale, strict).getCandidate().cacheResponse)
        assertEquals("e", CacheStrategy(maxStale, strict).getCandidate().networkRequest!!.header("If-None-Match"))
    }

    @Test
    fun casesThatGoToTheNetworkAlone() {
        val fresh = arrayOf<Pair<String, Any>>("Date" to Date(now - 10_000), "Cache-Control" to "max-age=60")
        val noCacheRequest = request.newBuilder().header("Cache-Control", "no-cache").build()
        val conditional = request.newBuilder().header("If-None-Match", "x").build()
        // In order: no cached response; an https request whose cached copy has no handshake; a
        // no-store response; Vary: *; a no-cache request; a request that is already conditional;
        // and max-age=0 with neither ETag nor Last-Modified to validate with.
        val cases = listOf(
            request to null,
            Request.Builder().url("https://h/a").build() to cached(*fresh),
            request to cached("Cache-Control" to "no-store"),
            request to cached(*fresh, "Vary" to "*"),
            noCacheRequest to cached(*fresh),
            conditional to cached(*fresh),
            request to cached("Cache-Control" to "max-age=0"),
        )
        for ((sent, response) in cases) {
            val decision = CacheStrategy(sent, response).getCandidate()
            // assertSame: the request goes out as given, with no validator headers added.
            assertSame(sent, decision.networkRequest)
            assertNull(decision.cacheResponse)
        }
    }
}
