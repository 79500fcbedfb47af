/*
 * Buffers analytics events in a persisted store and uploads them in batches. addEvent appends a
 * name/timestamp/payload object and triggers a flush once 30 or more events are queued.
 * startPeriodicSending also flushes every 30 seconds until stopPeriodicSending cancels that job.
 * flush sends the stored list in chunks of 100 and removes each chunk from the store after it is
 * accepted. It stops at the first failure, so unsent events stay queued.
 */
package unnamed

import co.gartelor.internal.ConnectionException
import co.gartelor.sdk.api.GartelorLogLevel
import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.debug
import co.gartelor.sdk.api.error
import co.gartelor.sdk.api.info
import co.gartelor.sdk.api.verbose
import java.util.LinkedList
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class AnalyticsEventQueue(
    private val scope: CoroutineScope,
    private val eventStore: LinkingStore,
    private val eventCodec: HttpClient,
    private val config: LinkingStrategyManager,
    internal val logger: GartelorLogger
) {
    /**
     * Periodic flush loop. When it is null or inactive, no loop is running, and
     * startPeriodicSending checks this before launching a new one.
     */
    private var sendJob: Job? = null
    /**
     * Held for a whole flush via tryLock, so concurrent triggers return at once instead of
     * waiting.
     */
    private val flushMutex = Mutex()
    private val sendMutex = Mutex()

    /**
     * Does nothing while a loop is already active. The first flush happens only after the first
     * 30-second delay, not on start.
     */
    suspend fun startPeriodicSending() {
        sendMutex.withLock {
            if (sendJob?.isActive != true) {
                info(logger, "Gartelor.Tracking", "Periodic event sending started")
                sendJob = scope.launch {
                    while (isActive) {
                        delay(30.seconds)
                        flush(trigger = "scheduled")
                    }
                }
            }
        }
    }

    suspend fun stopPeriodicSending() {
        sendMutex.withLock {
            info(logger, "Gartelor.Tracking", "Periodic event sending stopped")
            sendJob?.cancel()
            sendJob = null
        }
    }

    suspend fun addEvent(name: String, payload: JsonObject) {
        val result = eventStore.execute { state ->
            val event = JsonObject(
                mapOf(
                    "name" to JsonPrimitive(name),
                    "timestamp" to JsonPrimitive(Clock.System.now().epochSeconds),
                    "payload" to payload
                )
            )
            val updatedEvents = state.events + event
            return@execute state.copy(events = updatedEvents)
        }
        result.fold(
            onSuccess = { state ->
                val count = state.events.size
                verbose(logger, "Gartelor.Tracking", "Event added: $name, payload=$payload")
                if (count >= 30) {
                    debug(logger, "Gartelor.Tracking", "Batch size threshold reached ($count >= 30), triggering send")
                    // Launched rather than awaited, so addEvent returns before the upload. Each
                    // later add past 30 launches again, but flushMutex makes those launches skip
                    // while one flush runs.
                    scope.launch { flush(trigger = "threshold") }
                }
            },
            onFailure = { throwable ->
                error(logger, "Gartelor.Tracking", "Failed to enqueue event $name: $throwable")
            }
        )
    }

    suspend fun flush(trigger: String) {
        if (!flushMutex.tryLock()) {
            verbose(logger, "Gartelor.Tracking", "Flush skipped – already in progress")
            return
        }
        try {
            val events = eventStore.store.load().events

            if (events.isEmpty()) {
                verbose(logger, "Gartelor.Tracking", "Flush skipped – queue is empty")
                return
            }

            val batchSize = 100
            debug(logger, "Gartelor.Tracking", "Sending ${events.size} event(s) in chunks of $batchSize (trigger: $trigger)")

            // Example: 250 events give chunks of 100, 100 and 50, and each chunk is sent and
            // removed before the next.
            for (chunk in events.chunked(batchSize)) {
                val payload = HttpClient.json.encodeToString(TrackingEventsRequest.serializer(), TrackingEventsRequest(chunk))
                val sendResult = SafeApiCallWrapper.safeApiCall {
                    eventCodec.sendEvents(payload)
                }

                if (sendResult.isFailure) {
                    val error = sendResult.exceptionOrNull()
                    val level = if (error is ConnectionException) GartelorLogLevel.WARNING else GartelorLogLevel.ERROR
                    logger.log(level, "Gartelor.Tracking", "Failed to send chunk of ${chunk.size} event(s): $error")
                    // Returning leaves this chunk and all later chunks in the store for the next
                    // flush, while earlier chunks are already removed.
                    return
                }

                debug(logger, "Gartelor.Tracking", "Successfully sent ${chunk.size} event(s)")

                // Removes by equality with the sent chunk, not by position, so events added during
                // the send survive. Any equal duplicate is removed too.
                val removeResult = eventStore.execute { state ->
                    return@execute state.copy(events = LinkedList(state.events).apply { removeAll { it in chunk } })
                }
                removeResult.onFailure { throwable ->
                    error(logger, "Gartelor.Tracking", "Failed to persist post-send queue rewrite: $throwable")
                    return
                }
            }
        } finally {
            // Runs on every exit path, including the early returns, so later flushes are not
            // locked out.
            flushMutex.unlock()
        }
    }
}
