package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.initialization.AdapterObjectLoader
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlin.jvm.functions.Function2

/**
 * Resolves integration telemetry bridges via reflection and wires them into the
 * [EventTelemetryTracker]. Reflection is used because the bridge may not exist on the classpath.
 */
internal object IntegrationTelemetryResolver {

    private val logger: CloudXLogger = CXLogger.forComponent("IntegrationTelemetryResolver")

    private const val SECRET = "cx-integration-bridge-v1"

    data class Candidate(
        val className: String,
        val source: String,
    )

    val DEFAULT_CANDIDATES = listOf(
        Candidate(
            className = "io.cloudx.integration.gam.internal.GamTelemetryBridge",
            source = "integration-gam-prebid",
        ),
    )

    /**
     * Load each known bridge, call its `attach` with the shared secret and a drain, and replay any
     * events the drain buffered before attach succeeded.
     *
     * **Ordering contract**: events buffered before attach completes are replayed in insertion
     * order, ahead of any event delivered after the gate is enabled. If the tracker is
     * garbage-collected, events for that bridge are dropped and the drop is logged once at warning
     * level.
     */
    fun resolveAndAttach(
        tracker: EventTelemetryTracker,
        candidates: List<Candidate> = DEFAULT_CANDIDATES,
    ) {
        /**
         * A candidate whose load yields null is skipped; each loaded bridge gets its own gate.
         */
        candidates.forEach { candidate ->
            val bridge = AdapterObjectLoader.load(candidate.className, logger) ?: return@forEach
            // Events the bridge emits before attach completes are buffered by the gate.
            val gate = DrainGate(source = candidate.source, tracker = tracker)
            // The bound reference is a Kotlin function type, which on the JVM implements
            // Function2, so it matches the parameter type looked up for attach.
            val drain: (String, String) -> Unit = gate::drain
            val attached = try {
                val result = bridge.javaClass
                    .getMethod("attach", String::class.java, Function2::class.java)
                    .invoke(bridge, SECRET, drain)
                // Any non-Boolean result, including null from an attach with no return value,
                // counts as declined.
                result as? Boolean ?: false
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than logged as a failed attach, so it still
                // reaches the caller.
                throw e
            } catch (e: Throwable) {
                // A missing attach method, a wrong signature and an exception thrown inside attach
                // all land here and are treated as declined.
                logger.e("Bridge attach failed for ${candidate.className}", e)
                false
            }
            if (attached) {
                // Replays the backlog and only then latches "enabled", so later events are
                // delivered directly and never ahead of buffered history.
                gate.enableAndReplay()
                logger.i("Attached integration telemetry bridge: ${candidate.className}")
            } else {
                // The bridge declined to attach: drop the backlog and stop buffering for it.
                gate.discard()
                logger.d("Integration telemetry bridge declined attach: ${candidate.className}")
            }
        }
    }

    /**
     * Orders pre-attach replay against live delivery and holds the [EventTelemetryTracker] through
     * a weak reference. The [enabled] flag and `pending == null` are changed together inside the
     * same [lock] section that [drain] reads them under, which is what keeps buffered events ahead
     * of live ones.
     *
     * Replay delivery ([emit]) runs outside the lock but before [enableAndReplay] sets [enabled]:
     * [drain] parks anything that arrives in between in the still-open buffer, which
     * [enableAndReplay] keeps draining until it is empty, and only then enables under the lock.
     */
    class DrainGate(
        private val source: String,
        tracker: EventTelemetryTracker,
    ) {
        /**
         * The gate never keeps the tracker alive; emit re-reads the reference on every event.
         */
        private val trackerRef = WeakReference(tracker)

        private val lock = Any()
        /**
         * Non-null while buffering. Replay completion or discard sets it to null, and it never
         * becomes non-null again.
         */
        private var pending: ArrayDeque<Pair<String, String>>? = ArrayDeque()

        /**
         * Volatile so that drain's fast path can read it without the lock. It flips to true once,
         * in the same locked section that nulls pending.
         */
        @Volatile
        private var enabled = false

        /**
         * Read and written only under lock.
         */
        private var warnedOnOverflow = false

        // Warns once per gate rather than once per dropped event.
        private var warnedOnCollectedTracker = false

        private fun emit(event: String, payloadJson: String) {
            val emitter = trackerRef.get()
            if (emitter != null) {
                emitter.trackIntegrationEvent(source, event, payloadJson)
                return
            }
            // The flag is flipped under the lock so concurrent emits log only once; the logging
            // itself happens outside the lock.
            val shouldLog = synchronized(lock) {
                if (!warnedOnCollectedTracker) {
                    warnedOnCollectedTracker = true
                    true
                } else {
                    false
                }
            }
            if (shouldLog) {
                logger.w(
                    "Dropping integration telemetry from $source: the drain outlived the tracker it " +
                        "was attached to (SDK re-initialized or deinitialized)",
                )
            }
        }

        /**
         * Deliver the event directly once enabled; otherwise buffer it.
         *
         * When the buffer is full the **newest** event is dropped and a one-time warning is
         * logged: keeping the oldest preserves the ordered prefix that replay depends on.
         */
        fun drain(event: String, payloadJson: String) {
            // Once true it never reverts, so skipping the lock here cannot reorder an event ahead
            // of the backlog.
            if (enabled) {
                emit(event, payloadJson)
                return
            }
            val deliverNow = synchronized(lock) {
                val buffer = pending
                if (buffer == null) {
                    // Replay finished or the backlog was discarded: re-check under the lock,
                    // which orders this read against enableAndReplay's write.
                    enabled
                } else {
                    // With 64 events queued, the 65th and every later one is dropped until the
                    // buffer closes.
                    if (buffer.size >= MAX_BUFFERED) {
                        if (!warnedOnOverflow) {
                            warnedOnOverflow = true
                            logger.w(
                                "Buffer full at $MAX_BUFFERED pre-attach events from $source; " +
                                    "dropping further events until the backlog replay completes",
                            )
                        }
                    } else {
                        buffer.addLast(event to payloadJson)
                    }
                    false
                }
            }
            // Delivery happens outside the lock so a slow tracker call never blocks other drains.
            if (deliverNow) emit(event, payloadJson)
        }

        /**
         * Replay buffered events, then open direct delivery — in that order, so [drain] can never
         * deliver a live event ahead of buffered history.
         */
        fun enableAndReplay() {
            while (true) {
                // Each event is popped under the lock but emitted outside it, so drain can keep
                // appending meanwhile. The loop ends only when an empty check and the enable
                // happen in one locked section.
                val (event, payloadJson) = synchronized(lock) {
                    val buffer = pending ?: return // a concurrent discard() already closed the buffer
                    val next = buffer.removeFirstOrNull()
                    if (next == null) {
                        pending = null
                        enabled = true
                        return
                    }
                    next
                }
                emit(event, payloadJson)
            }
        }

        /**
         * Close the gate without enabling it: the backlog is dropped, and later `drain` calls
         * drop their events as well.
         */
        fun discard() {
            // A replay already in progress sees null on its next pop and stops. An event it has
            // already popped is still emitted.
            synchronized(lock) {
                pending = null
            }
        }

        private companion object {
            /** Caps the pre-attach backlog. */
            private const val MAX_BUFFERED = 64
        }
    }
}
