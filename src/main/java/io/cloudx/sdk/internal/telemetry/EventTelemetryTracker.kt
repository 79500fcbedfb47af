/*
 * Queues backend events in memory and posts them to one endpoint as newline-separated JSON. Each
 * track method builds a JSON payload and passes it to enqueue. enqueue stamps the payload with a
 * fresh id and the trusted clock's time, appends it under a lock on the pending deque, and
 * launches a flush on the tracker's scope. flush empties the whole deque under a mutex, so flushes
 * run one after another and only one of them posts a given event. A failed post puts the drained
 * events back at the front in their old order, and the deque never holds more than MAX_PENDING
 * events.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** An event waiting to be posted: one JSON line of the events body. */
internal data class PendingTelemetryEvent(
    val id: String,
    val type: String,
    val timestamp: Long,
    val payload: JSONObject,
) {
    /**
     * The payload is nested as a JSON object, not as a string.
     */
    fun toJsonLine(): String =
        JSONObject().put("id", id).put("type", type).put("timestamp", timestamp).put("payload", payload).toString()
}

/**
 * Events for the backend (errors, ad revenue, integration events). Each is queued and the queue is
 * posted at once to the config's events endpoint as JSON lines; a failed post keeps the events for
 * the next one, up to [MAX_PENDING].
 */
internal class EventTelemetryTracker(
    private val endpointUrl: String?,
    private val client: OkHttpClient,
    private val trustedClock: TrustedClock,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("EventTelemetryTracker"),
) {
    private val logger = CXLogger.forComponent("EventTelemetryTracker")
    private val pending = ArrayDeque<PendingTelemetryEvent>()
    private val flushLock = Mutex()

    /**
     * org.json's put with a null value removes the key, so a null e leaves "stack" out of the
     * payload.
     */
    fun trackError(message: String, e: String? = null) {
        enqueue("error", JSONObject().put("message", message).put("stack", e))
    }

    /**
     * Null arguments leave their keys out; a null orchestratorData drops both orchestrator keys.
     */
    fun trackAdRevenue(
        adRevenueJson: JSONObject,
        auctionData: String? = null,
        auctionConfigurationId: String? = null,
        orchestratorData: OrchestratorImpressionRegistry.Attempt? = null,
    ) {
        enqueue(
            "adRevenue",
            JSONObject()
                .put("adRevenue", adRevenueJson)
                .put("auctionData", auctionData)
                .put("auctionConfigurationId", auctionConfigurationId)
                .put("orchestratorAuctionId", orchestratorData?.auctionId)
                .put("orchestratorData", orchestratorData?.attemptPayload),
        )
    }

    fun trackIntegrationEvent(source: String, event: String, payloadJson: String) {
        enqueue("integration", JSONObject().put("source", source).put("event", event).put("payload", payloadJson))
    }

    /** An ad's lifecycle event: click, reward, impression before load, destroy. */
    fun trackAdEvent(type: String, payload: JSONObject) {
        enqueue(type, payload)
    }

    /** Reports a bid's expiry once per auction, until [clearAuctionDedup] forgets the auction. */
    fun trackBidExpiry(auctionId: String, payload: JSONObject) {
        // Set.add returns false for an id already present, so later expiries of the same auction
        // are dropped. The auctionId is written into the caller's own payload object.
        if (expiredAuctions.add(auctionId)) enqueue("bidExpired", payload.put("auctionId", auctionId))
    }

    fun clearAuctionDedup(auctionId: String) {
        expiredAuctions.remove(auctionId)
    }

    /**
     * Concurrent set of auction ids already reported as expired; an id stays here until
     * clearAuctionDedup removes it.
     */
    private val expiredAuctions = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    private fun enqueue(type: String, payload: JSONObject) {
        // With no endpoint, events are dropped before queuing, so nothing is kept or posted.
        if (endpointUrl == null) return
        synchronized(pending) {
            // A full queue drops its oldest event: with 100 queued, the 101st pushes out the
            // first.
            if (pending.size >= MAX_PENDING) pending.removeFirst()
            pending.addLast(PendingTelemetryEvent(randomUUID(), type, trustedClock.now(), payload))
        }
        // Every enqueue launches a flush; a flush that finds the queue already drained by an
        // earlier one returns without posting.
        scope.launch { flush() }
    }

    /** Posts every queued event; one post at a time, so each event goes out once. */
    internal suspend fun flush() = flushLock.withLock {
        val url = endpointUrl ?: return@withLock
        // Draining takes the same lock as enqueue, so events queued while the post is in flight
        // wait for the next flush.
        val events = synchronized(pending) { pending.toList().also { pending.clear() } }
        if (events.isEmpty()) return@withLock
        // Two events give "{...}\n{...}", with no trailing newline.
        val body = events.joinToString("\n", transform = PendingTelemetryEvent::toJsonLine)
        when (val result = post(url, body)) {
            is CXResult.Success -> logger.d("Sent ${events.size} events")
            is CXResult.Failure -> {
                logger.w("Events send failed: ${result.error.formattedMessage}")
                synchronized(pending) {
                    // Walking the batch backward and adding each event to the front restores the
                    // batch's order ahead of newer events. For example, batch [a,b,c] with pending
                    // [d] becomes [a,b,c,d]. Once the deque holds 100, the batch's earliest events
                    // are the ones dropped.
                    events.asReversed().forEach { if (pending.size < MAX_PENDING) pending.addFirst(it) }
                }
            }
        }
    }

    private suspend fun post(url: String, body: String): CXResult<Unit> = try {
        val request = Request.Builder().url(url).post(body.toRequestBody(NDJSON)).build()
        // use closes the response after its status is read; a non-2xx status becomes NETWORK_ERROR
        // with the HTTP code in its message.
        client.executeWithRetry(request, RetryStrategy.Exponential(maxRetries = 2)).use { response ->
            if (response.isSuccessful) Unit.toSuccess()
            else CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}")
        }
    } catch (e: IOException) {
        // Only IOException is turned into a failure; any other exception propagates out of post
        // and flush.
        CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
    }

    private companion object {
        /**
         * Caps the deque in both enqueue and the re-queue after a failed post.
         */
        const val MAX_PENDING = 100
        val NDJSON = "application/x-ndjson".toMediaType()
    }
}
