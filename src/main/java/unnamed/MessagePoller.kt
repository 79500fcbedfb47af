/*
 * Fetches messages for one account from a backend in a loop, advances and persists a stream token,
 * and routes notifications, reward grants, task completions, balance changes and progress
 * snapshots to Gartelor callbacks while queueing analytics events. start, stop, close and
 * resumeAfterManualFetch manage a single poll job under lifecycleMutex. That job runs pollLoop on
 * a one-at-a-time dispatcher, and pollLoop calls drain, which repeats pollOnce while the token
 * advances. pollOnce fetches outside any lock, then re-checks under pollMutex that the coroutine
 * is active, the poller is open and the account still matches before it touches shared state.
 * Failures lengthen the wait through a doubling backoff, and repeated refusals make the poller
 * forget its token.
 */
package unnamed

import co.gartelor.internal.ConnectionException
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorError
import co.gartelor.sdk.api.GartelorFeature
import co.gartelor.sdk.api.GartelorLogLevel
import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.GartelorProgress
import co.gartelor.sdk.api.GartelorSdkPlatform
import co.gartelor.sdk.api.debug
import co.gartelor.sdk.api.info
import co.gartelor.sdk.api.verbose
import co.gartelor.sdk.api.warning
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Results are applied only while accountId still equals Gartelor.currentAccountId; after an
 * account switch, fetched data is discarded.
 */
internal class MessagePoller(
    private val scope: CoroutineScope,
    private val accountId: String?,
    private val settings: ApiClient,
    private val tokenStore: BackendRepository,
    private val defaultIntervalSeconds: Int,
    private val api: AnalyticsEventQueue,
    @Volatile internal var disabledFeatures: Set<GartelorFeature>,
    private val platform: GartelorSdkPlatform,
    private val progressState: ProgressTracker,
    private val logger: GartelorLogger,
) {
    /**
     * The one poll loop, if any; it is read and replaced only while lifecycleMutex is held.
     */
    private var pollJob: Job? = null
    /**
     * Records whether the caller wants polling; resumeAfterManualFetch relaunches the loop only
     * while this is true.
     */
    private var started = false

    /**
     * Once set it is never cleared; it is volatile because fetchNow and pollOnce read it without
     * holding lifecycleMutex.
     */
    @Volatile
    private var closed = false

    /**
     * Null means no token, so the next fetch starts the stream from scratch; storage holds the
     * same state as an empty string.
     */
    private var streamToken: String? = null
    /**
     * Makes restoreToken read storage only once; dropBackendState also sets it so a cleared token
     * is not reloaded.
     */
    private var tokenRestored = false

    /**
     * Consecutive failed fetches; it drives computeBackoffSeconds and is reset by any successful
     * fetch and by start.
     */
    private var failureCount = 0
    /**
     * Consecutive refusal-type API errors; see handleFetchError.
     */
    private var refusalCount = 0
    private var dropTelemetryCount = 0

    /**
     * Runs at most one task at a time, so the poll loop and the drain in fetchNow never execute in
     * parallel with each other.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    internal val dispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)

    /**
     * The initial value is clamped to the ceiling, so a default of 7200 becomes 3600.
     */
    @Volatile
    private var pollIntervalSeconds: Int = if (defaultIntervalSeconds > MAX_INTERVAL_SECONDS) {
        MAX_INTERVAL_SECONDS
    } else {
        defaultIntervalSeconds
    }

    /**
     * pollMutex guards applying poll results; close takes it first, so closing waits for any
     * result application already under way.
     */
    private val pollMutex = Mutex()
    private val stopMutex = Mutex()
    private val lifecycleMutex = Mutex()

    /**
     * Every currency code already flagged as unsupported; a code is warned about only the first
     * time it appears.
     */
    private val supportedCurrencies = LinkedHashSet<String>()
    /**
     * These three sets keep drop telemetry to first sightings of each type for the poller's
     * lifetime.
     */
    private val seenUnknownTypes = LinkedHashSet<String>()
    private val seenUnsupportedActions = LinkedHashSet<String>()
    private val seenMalformedTypes = LinkedHashSet<String>()

    /**
     * Idempotent while a live job exists; resetting failureCount makes a fresh start wait the base
     * interval.
     */
    suspend fun start() {
        lifecycleMutex.withLock {
            started = true
            if (closed) {
                logger.debug(TAG_POLL, "Start ignored - poller closed")
                return
            }
            val current = pollJob
            if (current != null && current.isActive) {
                logger.debug(TAG_POLL, "Polling already active, skipping start")
                return
            }
            failureCount = 0
            logger.info(TAG_POLL, "Polling started (interval=${pollIntervalSeconds}s)")
            pollJob = scope.launch(dispatcher) {
                pollLoop()
            }
        }
    }

    /**
     * Unlike close, this leaves the poller restartable and keeps the token and counters.
     */
    suspend fun stop() = lifecycleMutex.withLock {
        started = false
        logger.info(TAG_POLL, "Polling stopped")
        pollJob?.cancel()
        pollJob = null
    }

    /**
     * Permanent: afterwards start and resumeAfterManualFetch do nothing; the early return only
     * leaves the inner lock.
     */
    suspend fun close() = pollMutex.withLock {
        lifecycleMutex.withLock {
            if (closed) return@withLock
            closed = true
            started = false
            logger.info(TAG_POLL, "Poller closed")
            pollJob?.cancel()
            pollJob = null
        }
    }

    /**
     * Skipping the relaunch when stop or close ran during a manual fetch keeps those calls in
     * effect.
     */
    suspend fun resumeAfterManualFetch() {
        lifecycleMutex.withLock {
            if (!closed && started) {
                val current = pollJob
                if (current == null || !current.isActive) {
                    logger.info(TAG_POLL, "Polling timer restarted after manual fetch")
                    pollJob = scope.launch(dispatcher) {
                        pollLoop()
                    }
                }
            }
        }
    }

    // Polls until the job is cancelled; after failures the wait grows through the backoff
    private suspend fun pollLoop() {
        // The first drain runs at once and the wait comes after it; cancellation ends the loop at
        // delay or at a lock.
        while (true) {
            drain()
            delay(computeBackoffSeconds() * 1000L)
        }
    }

    // Keeps polling while the stream token advances, up to the drain budget
    suspend fun drain() {
        // At most DRAIN_BUDGET requests per drain; it stops early as soon as pollOnce reports no
        // advance, an error or a stood-down poller.
        restoreToken()
        var requests = 0
        while (true) {
            if (requests >= DRAIN_BUDGET) {
                logger.warning(
                    TAG_POLL,
                    "Drain budget of $DRAIN_BUDGET request(s) exhausted - stopping, next poll continues",
                )
                return
            }
            requests++
            if (!pollOnce()) return
        }
    }

    // Returns true when the stream token advanced and further messages may be waiting
    suspend fun pollOnce(): Boolean {
        // The token is captured before fetching, so the comparison below is against the token
        // actually sent.
        val token = streamToken
        val fetched = fetchMessages(token)
        val error = fetched.exceptionOrNull()
        if (error != null) {
            pollMutex.withLock {
                // A cancelled, closed or switched-account poller returns without counting the
                // failure or raising callbacks.
                if (!(coroutineContext.isActive && !closed && accountId == Gartelor.currentAccountId)) {
                    return false
                }
                failureCount++
                handleFetchError(error)
                // Connection problems are logged as warnings and kept from invokeOnError; other
                // errors are logged as errors and surfaced. The backoff shown already includes
                // this failure.
                logger.log(
                    if (error is ConnectionException) GartelorLogLevel.WARNING else GartelorLogLevel.ERROR,
                    TAG_POLL,
                    "Polling fetch failed (failure #$failureCount, next in ${computeBackoffSeconds()}s): $error",
                )
                if (error !is ConnectionException) {
                    Gartelor.invokeOnError(toGartelorError(error))
                }
            }
            return false
        }
        val response = fetched.getOrThrow()
        // Both counters reset on any successful fetch, even if the results are then dropped below.
        failureCount = 0
        refusalCount = 0
        // Events are gathered under the lock but sent after it is released.
        val events = ArrayList<Event>()
        val advanced = pollMutex.withLock {
            if (!(coroutineContext.isActive && !closed && accountId == Gartelor.currentAccountId)) {
                logger.warning(TAG_POLL, "Messages dropped - poller stood down during polling")
                return@withLock false
            }
            // Drops, currencies and progress are handled even when the token did not move; only
            // dispatch and token persistence require it to advance.
            if (response.unsupported.isNotEmpty()) {
                recordDrops(response.unsupported)?.let { events.add(it) }
            }
            if (response.collected.isNotEmpty()) {
                fallbackMissingCurrencies(response.collected)?.let { events.add(it) }
            }
            surfaceProgress(response.progresses)
            // An unchanged token means nothing new, which ends the drain.
            if (response.token == token) return@withLock false
            dispatchPollResults(response)
            // The in-memory token advances even if the write below fails; that failure is only
            // logged.
            streamToken = response.token
            tokenStore.update { it.copy(streamToken = response.token.orEmpty()) }
                .exceptionOrNull()
                ?.let { persist ->
                    logger.warning(TAG_POLL, "Failed to persist advanced token: $persist")
                }
            true
        }
        events.forEach { event ->
            api.addEvent(
                name = event.name,
                payload = event.payload(),
            )
        }
        return advanced
    }

    /**
     * Doubles the interval once per failure, capped at the larger of 300 s and the interval. With
     * a 60 s interval and 3 failures: 60, 120, 240, 480, capped to 300. With 600 s, any failure
     * count gives 600. The early return stops doubling before it could overflow.
     */
    fun computeBackoffSeconds(): Int {
        val cap = maxOf(BACKOFF_CAP_FLOOR_SECONDS, pollIntervalSeconds)
        var value = pollIntervalSeconds
        repeat(failureCount) {
            if (value >= cap) return cap
            value *= 2
        }
        return value.coerceAtMost(cap)
    }

    /**
     * Snapshots are applied in list order. One is skipped only when both timestamps normalize and
     * the incoming one is not newer; an equal timestamp is skipped, and an unreadable one is
     * applied.
     */
    suspend fun surfaceProgress(snapshots: List<GartelorProgress>) {
        snapshots.forEach { snapshot ->
            val current = progressState.progress
            if (current != null) {
                val incoming = normalizeTimestamp(snapshot.timestamp)
                if (incoming != null) {
                    val existing = normalizeTimestamp(current.timestamp)
                    if (existing != null && incoming <= existing) {
                        return@forEach
                    }
                }
            }
            progressState.progress = snapshot
            logger.verbose(TAG_POLL, "Progress snapshot ${snapshot.id} applied")
            Gartelor.invokeOnProgressUpdated(snapshot)
        }
    }

    /**
     * A no-op when no progress is held, so listeners get the null update only once.
     */
    suspend fun clearStreamToken() {
        if (progressState.progress == null) return
        progressState.progress = null
        logger.verbose(TAG_POLL, "Progress cleared with the message stream token")
        Gartelor.invokeOnProgressUpdated(null)
    }

    /**
     * A refusal is an API error whose status is neither 429 nor 5xx; anything else, including
     * non-API errors, resets the count. For example, 401, 401, 401 drops the token on the third,
     * while 401, 503, 401 leaves the count at 1. With no token held, the count rises but nothing
     * is dropped.
     */
    suspend fun handleFetchError(e: Throwable) {
        val status = (e as? GartelorError.ApiError)?.statusCode
        val refusal = status != null && status != 429 && status !in 500..599
        if (!refusal) {
            refusalCount = 0
            return
        }
        refusalCount++
        if (refusalCount < MAX_TOKEN_REFUSALS || streamToken == null) return
        if (closed) return
        // The server keeps refusing the token: forget it so the next poll bootstraps.
        logger.warning(TAG_POLL, "Token refused ${refusalCount}x - forgetting it, next poll bootstraps")
        streamToken = null
        clearStreamToken()
        // An empty string is what restoreToken maps back to null.
        tokenStore.update { it.copy(streamToken = "") }
            .exceptionOrNull()
            ?.let { persist ->
                logger.warning(TAG_POLL, "Failed to persist forgotten token: $persist")
            }
        refusalCount = 0
    }

    /**
     * Runs under pollMutex from pollOnce, only when the token advanced, so each batch is
     * dispatched once.
     */
    suspend fun dispatchPollResults(result: PollResult) {
        if (result.notifications.isNotEmpty()) {
            logger.verbose(TAG_POLL, "Received ${result.notifications.size} notification(s)")
            Gartelor.invokeOnNotifications(result.notifications)
            val ids = result.notifications.map { it.id }
            api.addEvent(
                name = "link_notifications_receive",
                payload = NotificationReceipt(ids).payload,
            )
        }

        if (result.rewardGrants.isNotEmpty()) {
            logger.verbose(TAG_POLL, "Received ${result.rewardGrants.size} reward grant(s)")
            // The claim callback is invoked once per grant; a true result marks the grant as
            // accepted.
            val claimed = result.rewardGrants.filter { grant ->
                val claim = Gartelor.invokeOnInGameRewardGrantRequested(grant)
                claim
            }

            // On UNITY_ANDROID no delivery events are queued here.
            if (platform != GartelorSdkPlatform.UNITY_ANDROID) {
                // Only the grants the claim callback accepted are acknowledged
                claimed.forEach { grant ->
                    api.addEvent(
                        name = "link_in_game_reward_grant_delivered",
                        payload = buildJsonObject {
                            put("grant_id", grant.id)
                        },
                    )
                }
            }
        }
        // Order: notifications -> reward grants -> task completions -> balance changes
        result.taskCompletions.forEach { completion ->
            Gartelor.invokeOnTaskCompleted(completion)
        }
        result.balanceChanges.forEach { change ->
            Gartelor.invokeOnBalanceChanged(change)
        }
    }

    /**
     * A failed write is only logged; the caller is not told.
     */
    suspend fun persistPollingFlag(enabled: Boolean) {
        tokenStore.update { it.copy(notificationPollingEnabled = enabled) }
            .exceptionOrNull()
            ?.let { e ->
                logger.warning(TAG_POLL, "Failed to persist polling flag=$enabled: $e")
            }
    }

    suspend fun loadPollingFlag(): Boolean {
        return tokenStore.read().notificationPollingEnabled
    }

    /**
     * An empty stored value means no token.
     */
    suspend fun restoreToken() {
        if (tokenRestored) return
        val stored = tokenStore.read().streamToken
        streamToken = stored.ifEmpty { null }
        tokenRestored = true
        logger.debug(TAG_POLL, "Message stream token restored from preferences")
    }

    /**
     * Pauses the timer, drains on the poll dispatcher, then restarts the timer only if it had been
     * running. The restart is launched from finally, so it also happens when the drain throws.
     */
    suspend fun fetchNow() {
        if (closed) return
        val wasActive = lifecycleMutex.withLock {
            val job = pollJob
            val active = job != null && job.isActive
            pollJob = null
            job?.cancel()
            active
        }
        try {
            withContext(dispatcher) {
                drain()
            }
        } finally {
            if (wasActive) {
                scope.launch {
                    resumeAfterManualFetch()
                }
            }
        }
    }

    /**
     * A value of 5000 becomes 3600, 0 is ignored, and null falls back to the default, also
     * clamped. The new value applies from the next backoff computation and does not shorten a wait
     * already in progress.
     */
    fun setServerInterval(serverInterval: Int?) {
        // Server values below 1s are ignored; values above the ceiling are clamped to it
        if (serverInterval != null && serverInterval < 1) {
            logger.warning(
                TAG_POLL,
                "Server polling interval of ${serverInterval}s is below the floor - keeping ${pollIntervalSeconds}s",
            )
            return
        }
        val interval = serverInterval ?: defaultIntervalSeconds
        if (interval > MAX_INTERVAL_SECONDS) {
            logger.warning(
                TAG_POLL,
                "Polling interval of ${interval}s is above the ceiling - using ${MAX_INTERVAL_SECONDS}s",
            )
        }
        pollIntervalSeconds = interval.coerceAtMost(MAX_INTERVAL_SECONDS)
        logger.info(TAG_POLL, "Polling interval set to ${pollIntervalSeconds}s")
    }

    /**
     * Errors come back as a failed Result, which pollOnce inspects rather than catching.
     */
    suspend fun fetchMessages(token: String?): Result<PollResult> {
        return SafeApiCallWrapper.safeApiCall { settings.fetchMessages(token) }
    }

    /**
     * Room is measured before adding. For example, with 4 codes tracked and new codes {EUR, GBP},
     * room is 1, the event lists [EUR], and both codes are recorded. Once 5 codes are tracked, new
     * codes are still warned about but produce no event.
     */
    fun fallbackMissingCurrencies(balances: Set<String>): UnsupportedCurrencyEvent? {
        val unknown = balances - supportedCurrencies
        if (unknown.isEmpty()) return null
        logger.warning(
            TAG_POLL,
            "Player currency $unknown is not supported by this SDK version - showing the USD value instead",
        )
        // Only a limited number of currencies is ever reported
        val room = MAX_TRACKED_CURRENCIES - supportedCurrencies.size
        supportedCurrencies.addAll(unknown)
        if (room <= 0) return null
        return UnsupportedCurrencyEvent(unknown.sorted().take(room))
    }

    /**
     * Every drop is logged, but only first-seen types in each category are reported.
     * featureDisabled is only logged. The seen sets still grow after the budget is spent, so those
     * types are never reported later.
     */
    fun recordDrops(dropped: List<UnsupportedReason>): DropTelemetryEvent? {
        val unknown = dropped.filterIsInstance<UnknownType>().map { it.type }
        val actions = dropped.filterIsInstance<UnsupportedAction>().map { it.type }
        val malformed = dropped.filterIsInstance<ParseFailure>().map { it.type ?: "unreadable" }
        val featureDisabled = dropped.count { it is NotificationsUnsupported }
        logger.warning(
            TAG_POLL,
            "Dropped ${dropped.size} message(s): unknown types $unknown, " +
                "unsupported actions $actions, malformed $malformed, feature disabled $featureDisabled",
        )

        val newUnknown = unknown.distinct().sorted().filter { it !in seenUnknownTypes }
        val newActions = actions.distinct().sorted().filter { it !in seenUnsupportedActions }
        val newMalformed = malformed.distinct().sorted().filter { it !in seenMalformedTypes }
        if (newUnknown.isEmpty() && newActions.isEmpty() && newMalformed.isEmpty()) return null
        seenUnknownTypes.addAll(newUnknown)
        seenUnsupportedActions.addAll(newActions)
        seenMalformedTypes.addAll(newMalformed)
        // At most MAX_DROP_TELEMETRY_EVENTS events are returned over the poller's lifetime.
        if (dropTelemetryCount >= MAX_DROP_TELEMETRY_EVENTS) return null
        dropTelemetryCount++
        if (dropTelemetryCount == MAX_DROP_TELEMETRY_EVENTS) {
            logger.debug(
                TAG_POLL,
                "Drop telemetry budget of $MAX_DROP_TELEMETRY_EVENTS report(s) spent - " +
                    "logging only from here",
            )
        }
        return DropTelemetryEvent(newUnknown, newActions, newMalformed)
    }

    /**
     * Forgets the message stream token when the account differs from the one the stored state
     * belongs to, so the new account starts its own stream.
     */
    suspend fun dropBackendState(accountId: String?) {
        // Runs under pollMutex so it cannot interleave with result application. An empty stored
        // account id counts as null, and the in-memory token is cleared even if persisting fails.
        pollMutex.withLock {
            val previous = tokenStore.read().lastAccountId.ifEmpty { null }
            if (previous == accountId) return@withLock
            logger.debug(TAG_POLL, "Account changed ($previous \u2192 $accountId), clearing message stream token")
            tokenStore.update { it.copy(lastAccountId = accountId.orEmpty(), streamToken = "") }
                .exceptionOrNull()
                ?.let { logger.warning(TAG_POLL, "Failed to persist cleared token: $it") }
            streamToken = null
            tokenRestored = true
        }
    }

    private companion object {
        private const val TAG_POLL = "Gartelor.Poll"
        private const val MAX_INTERVAL_SECONDS = 3600
        private const val BACKOFF_CAP_FLOOR_SECONDS = 300
        /**
         * Caps the requests in one drain, so a constantly advancing stream yields to the timer.
         */
        private const val DRAIN_BUDGET = 3
        private const val MAX_TOKEN_REFUSALS = 3
        private const val MAX_TRACKED_CURRENCIES = 5
        private const val MAX_DROP_TELEMETRY_EVENTS = 5
    }
}
