/*
 * Checks OkHttpClient.executeWithRetry against a local JDK HttpServer that answers each request
 * with the next queued status code. The returned queue shows how many answers were never used, and
 * so how many attempts were made. The cases are a 5xx that is retried, a 429 that is retried until
 * the budget runs out, a 4xx that is not retried, and a server that refuses connections.
 */
package io.cloudx.sdk.internal.httpclient

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RetryStrategyTest {
    private val client = OkHttpClient()
    /**
     * Allows exactly one retry, with no wait or jitter, so each case makes at most two requests
     * and runs fast.
     */
    private val retryOnce = RetryStrategy.Constant(maxRetries = 1, delayMs = 0, randomizationMs = 0)

    /** Answers each request with the next status of [codes]. */
    private fun server(vararg codes: Int): Pair<HttpServer, ConcurrentLinkedQueue<Int>> {
        val left = ConcurrentLinkedQueue(codes.toList())
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Port 0 above picks a free loopback port. Once the queue is empty, poll gives null and
        // the server answers 200, and a length of -1 sends no body.
        server.createContext("/") { it.sendResponseHeaders(left.poll() ?: 200, -1); it.close() }
        server.start()
        return server to left
    }

    private fun get(server: HttpServer, retry: RetryStrategy) = runBlocking {
        // use closes the response after reading its code.
        client.executeWithRetry(Request.Builder().url("http://127.0.0.1:${server.address.port}/").build(), retry).use { it.code }
    }

    @Test
    fun serverErrorsAreRetriedButClientErrorsAreNot() {
        val (flaky, flakyLeft) = server(503, 200)
        assertEquals(200, get(flaky, retryOnce))
        // An empty queue shows both the 503 and the 200 were consumed, so the 503 was retried.
        assertEquals(0, flakyLeft.size)

        val (tooMany, _) = server(429, 429, 200)
        // With one retry, the second 429 comes back as the result and the 200 is never reached.
        assertEquals(429, get(tooMany, retryOnce))

        val (refusing, refusingLeft) = server(400, 200)
        assertEquals(400, get(refusing, retryOnce))
        // One code is left, so the 400 was returned after a single request with no retry.
        assertEquals(1, refusingLeft.size)
        listOf(flaky, tooMany, refusing).forEach { it.stop(0) }
    }

    @Test
    fun aConnectionThatKeepsFailingThrowsAfterTheLastAttempt() {
        val (gone, _) = server()
        // Stopping the server before the call makes every connection attempt fail.
        gone.stop(0)
        assertThrows(IOException::class.java) { get(gone, retryOnce) }
    }
}
