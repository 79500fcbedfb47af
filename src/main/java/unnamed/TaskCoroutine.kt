/*
 * Packs many unrelated suspend routines into one callable object. invoke switches on the integer
 * type fixed at construction, then casts target, param and the call argument to whatever that
 * branch expects. Callers must therefore pair each type code with objects of the matching kinds.
 * The branches cover image request building, session settings and lifecycle handling, engine
 * request execution, preference edits, periodic timers, VAST video preparation, view capture and
 * downscaling, media cache bookkeeping, viewability polling, waiting for an activity, and reading
 * trimmed text. Branches that loop or wait rely on coroutine cancellation, or on flags they read,
 * to end.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.compose.ui.layout.ContentScale
import androidx.datastore.preferences.core.edit
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorScreen
import co.gartelor.sdk.api.debug
import co.gartelor.sdk.api.warning
import com.google.firebase.crashlytics.internal.common.CrashlyticsAppQualitySessionsSubscriber
import io.ktor.client.engine.ClientEngineClosedException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlin.math.min
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Suspend tasks selected by [type]; [target] and [param] hold the values each task works on.
 */
public class TaskCoroutine(
    private val target: Any?,
    private val param: Any?,
    completion: Continuation<*>?,
    private val type: Int,
) : suspend (Any?) -> Any? {

    /**
     * Used by the branches that only need param; target is left null.
     */
    public constructor(param: Any?, completion: Continuation<*>?, type: Int) : this(null, param, completion, type)

    /**
     * Builds the text-reading task: read goes into target and name into param, and type 22 sends
     * invoke to its final else branch.
     */
    public constructor(name: String, read: suspend () -> String?, completion: Continuation<*>?) :
        this(read, name, completion, 22)

    /**
     * Only the type 4, 7, 15 and 19 branches read arg: a JSONObject for type 4 and a
     * CoroutineScope for the others. Every other branch ignores it.
     */
    public override suspend fun invoke(arg: Any?): Any? {
        return when (type) {
            0 -> {
                // Rebuilds the painter's current request so that this painter is its target, and
                // fills in size and scale only where the request left them undefined.
                val painter = param as ImagePainter
                val loader = painter.imageLoader.value as ImageFetcher
                val request = painter.request.value as LoadRequest
                val builder = LoadRequest.newBuilder(request)
                builder.target = PainterTarget(painter)
                // Clearing the resolved lifecycle, size resolver and scale makes build() derive
                // them again after the target change. They are cleared again below after the size
                // resolver is replaced.
                builder.resolvedLifecycle = null
                builder.resolvedSizeResolver = null
                builder.resolvedScale = 0
                val defined = request.defined
                // A null size resolver means the request did not set one, so the painter's own
                // layout size is used.
                if (defined.sizeResolver == null) {
                    builder.sizeResolver = PainterSizeResolver(painter)
                    builder.resolvedLifecycle = null
                    builder.resolvedSizeResolver = null
                    builder.resolvedScale = 0
                }
                // A defined scale of 0 counts as unset. Fit and Inside map to 2 and any other
                // ContentScale maps to 1, so Crop, for example, gives 1.
                if (defined.scale == 0) {
                    val contentScale = painter.contentScale
                    builder.scale =
                        if (contentScale == ContentScale.Fit || contentScale == ContentScale.Inside) 2 else 1
                }
                // Any precision other than 1 is overwritten with 2, so only a request that
                // explicitly defined 1 keeps it.
                if (defined.precision != 1) {
                    builder.precision = 2
                }
                // The built request runs in a child scope through LoaderTask with mode 4, and the
                // branch suspends until a result comes back.
                val result = coroutineScope(LoaderTask(builder.build(), loader, null, 4))
                // A success becomes a SuccessState. A failure becomes an ErrorState whose painter
                // is null when the failure carries no drawable. Any other result produces null.
                when (result) {
                    is LoadSuccess -> SuccessState(painter.toPainter(result.drawable), result)
                    is LoadFailure -> {
                        val drawable = result.drawable
                        ErrorState(if (drawable != null) painter.toPainter(drawable) else null, result)
                    }
                    else -> {
                        io.bidmachine.internal.l1.b()
                        null
                    }
                }
            }
            1 -> {
                // Sets up session lifecycle listening, but only if at least one subscriber has
                // automatic data collection enabled.
                val starter = target as SessionsStarter
                val settings = starter.settings
                val subscribers = SubscriberRegistry.getSubscribers()
                // With an empty subscriber map, none() is true, so the branch also returns early.
                if (subscribers.values.none {
                        (it as CrashlyticsAppQualitySessionsSubscriber).a.isAutomaticDataCollectionEnabled()
                    }) {
                    Log.d("FirebaseSessions", "No Sessions subscribers. Not listening to lifecycle events.")
                    return Unit
                }
                // Settings are refreshed before they are read, so the remote value below reflects
                // the latest update.
                settings.updateSettings()
                // The local override wins, then the remote setting. If both are null, sessions
                // default to enabled.
                val enabled = settings.localOverrides.sessionsEnabled()
                    ?: settings.remoteSettings.sessionsEnabled()
                    ?: true
                if (!enabled) {
                    Log.d("FirebaseSessions", "Sessions SDK disabled. Not listening to lifecycle events.")
                } else {
                    // The listener is attached only when sessions are enabled. In both cases the
                    // branch returns Unit.
                    starter.firebaseApp.addLifecycleEventListener(
                        SessionsLifecycleListener(param as LifecycleServiceBinder)
                    )
                }
                Unit
            }
            2 -> {
                val engine = target as EngineClient
                // The engine's coroutine Job must exist and still be active. A missing or
                // completed Job means the engine was closed, so the request is rejected before it
                // runs.
                val job = (engine as EngineBase).coroutineContext[Job]
                if (job == null || !job.isActive) {
                    throw ClientEngineClosedException()
                }
                (engine as RequestExecutor).execute(param as EngineRequest)
            }
            3 -> {
                val storage = target as JavaDataStorage
                // The flag blocks a nested edit() call from inside an edit callback. The error
                // message explains that such nesting deadlocks.
                val editing = storage.isEditing
                if (editing.get() == true) {
                    error("Don't call JavaDataStorage.edit() from within an existing edit() callback.\nThis causes deadlocks, and is generally indicative of a code smell.\nInstead, either pass around the initial `MutablePreferences` instance, or don't do everything in a single callback. ")
                }
                // The flag is set before the edit starts and cleared in finally, so a failing edit
                // cannot leave later edits blocked.
                editing.set(true)
                try {
                    storage.dataStore.edit(CallbackTask(param as Function1<*, *>, null, 0))
                } finally {
                    editing.set(false)
                }
            }
            4 -> {
                // Turns the fetched settings JSON into SessionConfigs and stores them in the
                // fetcher's cache.
                val fetcher = param as RemoteSettingsFetcher
                val json = arg as JSONObject

                Log.d("FirebaseSessions", "Fetched settings: $json")

                // Each field stays null when its key is absent or when the app_quality object is
                // missing.
                var sessionsEnabled: Boolean? = null
                var samplingRate: Double? = null
                var sessionTimeout: Int? = null
                var cacheDuration: Int? = null
                if (json.has("app_quality")) {
                    val appQuality = json.get("app_quality") as JSONObject
                    try {
                        if (appQuality.has("sessions_enabled")) {
                            sessionsEnabled = appQuality.get("sessions_enabled") as Boolean
                        }
                        if (appQuality.has("sampling_rate")) {
                            samplingRate = appQuality.get("sampling_rate") as Double
                        }
                        if (appQuality.has("session_timeout_seconds")) {
                            sessionTimeout = appQuality.get("session_timeout_seconds") as Int
                        }
                        if (appQuality.has("cache_duration")) {
                            cacheDuration = appQuality.get("cache_duration") as Int
                        }
                    } catch (e: JSONException) {
                        cacheDuration = null
                        Log.e("FirebaseSessions", "Error parsing the configs remotely fetched: ", e)
                    }
                }
                // The cache duration falls back to defaultCacheDuration, and the current clock
                // time is stored with the configs.
                val configs = SessionConfigs(
                    sessionsEnabled,
                    samplingRate,
                    sessionTimeout,
                    cacheDuration ?: RemoteSettingsFetcher.defaultCacheDuration,
                    Clock.now().millis,
                )
                fetcher.settingsCache.updateConfigs(configs)
                Unit
            }
            5 -> {
                val state = param as SessionState
                val repository = target as SessionRepository
                try {
                    // The normal path records the foreground event inside the data store update.
                    // The fallback below runs only when that update throws.
                    repository.dataStore.updateData(RecordForegroundTask(repository, null, 1))
                } catch (e: Exception) {
                    Log.d("FirebaseSessions", "App foregrounded, failed to update data. Message: " + e.message)
                    // In the fallback, a new session is generated only when shouldStartNewSession
                    // says so. currentState is replaced, the session is published on the
                    // background context, and the change is reported with source FALLBACK.
                    if (repository.shouldStartNewSession(state)) {
                        val session = repository.sessionGenerator.generateNewSession(state.sessionDetails)
                        repository.currentState = SessionState.copyWith(state, session, null, null, 4)
                        val publisher = repository.eventPublisher
                        CoroutineScope(publisher.backgroundContext)
                            .launch(block = PublishSessionTask(publisher, session, null))
                        SessionRepository.notifySessionChanged(repository, session.sessionId, SessionSource.FALLBACK)
                    }
                }
                Unit
            }
            6 -> {
                (target as GartelorController).showScreen(param as GartelorScreen)
                Unit
            }
            7 -> {
                // The first timer event fires immediately, and later ones follow every 30 s. The
                // loop also ends when delay is cancelled along with the scope.
                val scope = arg as CoroutineScope
                val tracker = param as EventTracker
                // Reports a timer event every 30 seconds while the scope is active
                while (scope.isActive) {
                    tracker.track("timer")
                    delay(30000L)
                }
                Unit
            }
            8 -> {
                // Runs two stages, each yielding a Result: first the VAST request that yields a
                // video URL, then the download that turns that URL into a local Uri.
                val task = param as io.bidmachine.nativead.tasks.h
                // When no Context is available, the first stage fails at once with "Context is
                // detached" and no request is made.
                val context = task.h.get() as Context?
                val vast: Result<Pair<String, io.bidmachine.iab.vast.j>> = if (context == null) {
                    Result.failure(Exception("Context is detached"))
                } else {
                    try {
                        val vastRequest = io.bidmachine.iab.vast.j()
                        vastRequest.b = io.bidmachine.iab.a.Stream
                        vastRequest.i(context, task.e, null)
                        // A missing or empty media URL fails with "Vast video url is empty"
                        // instead of being passed on to the download.
                        val videoUrl = vastRequest.d?.c?.b?.takeIf { it.isNotEmpty() }
                        if (videoUrl != null) {
                            Result.success(Pair(videoUrl, vastRequest))
                        } else {
                            Result.failure(Exception("Vast video url is empty"))
                        }
                    } catch (e: Exception) {
                        io.bidmachine.core.a.i(e)
                        Result.failure(e)
                    }
                }
                val source = vast.getOrNull()
                // A failure in the first stage is carried into the final Result with its own
                // exception, or with "Unknown error" if none is recorded.
                val result: Result<Pair<Uri, io.bidmachine.iab.vast.j>> = if (source == null) {
                    Result.failure(vast.exceptionOrNull() ?: Exception("Unknown error"))
                } else {
                    val download = io.bidmachine.nativead.tasks.d(
                        task.b,
                        task.c,
                        io.bidmachine.media3.extractor.text.i(1),
                        source.first,
                        task.f,
                    )
                    // The download runs only after a URL was obtained. Its Uri is paired with the
                    // same VAST request object that produced the URL.
                    val downloaded = download.a()
                    val uri = downloaded.getOrNull() as Uri?
                    if (uri != null) {
                        Result.success(Pair(uri, source.second))
                    } else {
                        Result.failure(downloaded.exceptionOrNull() ?: Exception("Unknown error"))
                    }
                }
                result
            }
            9 -> {
                val event = param as io.bidmachine.rendering.internal.event.a
                try {
                    // Suspends until the callback object built from cont resumes it. Any Throwable
                    // thrown while suspended, cancellation included, makes the branch return null.
                    suspendCancellableCoroutine<Unit> { cont ->
                        event.a(io.bidmachine.rendering.internal.event.d(cont, 0))
                    }
                } catch (e: Throwable) {
                    null
                }
            }
            10 -> {
                val background = target as io.bidmachine.rendering.internal.meanbackground.q
                // Returns null without further work when the view obtained from h is no longer
                // available.
                val view = background.h.get() as View? ?: return null
                background.d.a(param as CoroutineContext, view)
            }
            11 -> {
                val view = param as View
                val capture = target as io.bidmachine.rendering.internal.meanbackground.e0
                val config = capture.a
                // First runs ViewTask for the view on the dispatcher held by capture, then
                // suspends until the capture callback delivers a bitmap or null.
                withContext(capture.b.e.value as CoroutineDispatcher, ViewTask(view, null, 4))
                val bitmap = suspendCancellableCoroutine<Bitmap?> { cont ->
                    io.bidmachine.media3.common.audio.d.e(
                        view,
                        capture.c,
                        config.a,
                        io.bidmachine.rendering.internal.event.d(cont, 1),
                    )
                    // The cancellation handler is attached inside the same block, so it is in
                    // place before the capture can finish.
                    cont.invokeOnCancellation(io.bidmachine.rendering.internal.meanbackground.d0.i)
                }
                if (bitmap == null) {
                    return null
                }
                val width = view.width
                val height = view.height
                var maxSize = config.b
                val limit = config.c
                // When config.d.a is not 1, maxSize is recomputed from limit and the view's larger
                // side. A negative result is clamped to 0 before the conversion to Int.
                if (config.d.a != 1) {
                    val size = limit.toFloat()
                    val scaled = io.bidmachine.util.r.C(maxSize.toFloat(), size, size / max(width, height))
                    maxSize = (if (scaled < 0.0f) 0.0f else scaled).toInt()
                }
                // Downscale to fit within maxSize; keep the original bitmap if scaling fails
                val resized = runCatching {
                    val bitmapWidth = bitmap.width
                    val bitmapHeight = bitmap.height
                    if (bitmapWidth <= maxSize && bitmapHeight <= maxSize) {
                        bitmap
                    } else {
                        val ratio = min(maxSize.toFloat() / bitmapWidth, maxSize.toFloat() / bitmapHeight)
                        val scaledBitmap = Bitmap.createScaledBitmap(
                            bitmap,
                            (bitmapWidth * ratio).toInt(),
                            (bitmapHeight * ratio).toInt(),
                            true,
                        )
                        // createScaledBitmap may return the same instance when the size does not
                        // change. The source bitmap goes to Q only when a separate bitmap was
                        // produced.
                        if (scaledBitmap != bitmap) {
                            io.bidmachine.util.r.Q(bitmap)
                        }
                        scaledBitmap
                    }
                }.getOrNull()
                resized ?: bitmap
            }
            12 -> {
                val cache = (target as io.bidmachine.rendering.internal.repository.l).d.value
                    as io.bidmachine.util.cache.q?
                val result: Result<Any?> = if (cache == null) {
                    Result.failure(IllegalStateException("`MediaFileCacheManager` not found, check initialization"))
                } else {
                    cache.e((param as io.bidmachine.rendering.model.a1).d)
                }
                result
            }
            13 -> {
                io.bidmachine.util.cache.q.b(target as io.bidmachine.util.cache.q).c(param as File)
            }
            14 -> {
                val file = param as File
                val metadata = target as io.bidmachine.util.cache.s
                // The message is logged before the lookup, so it is emitted even when no entry
                // exists for the file.
                metadata.b.b("MediaFileMetadataManager", io.bidmachine.util.cache.i(file, 1))
                val entry = metadata.c(file) as io.bidmachine.util.cache.r?
                if (entry != null) {
                    // A found entry is saved again as a copy with d one higher, so 4 becomes 5,
                    // and the current Date. Without an entry the branch returns null.
                    metadata.e(io.bidmachine.util.cache.r.a(entry, null, entry.d + 1L, 0L, 0L, Date(), 183))
                    Unit
                } else {
                    null
                }
            }
            15 -> {
                val scope = arg as CoroutineScope
                val cleaner = param as io.bidmachine.util.file.c
                while (scope.isActive) {
                    // runCatching absorbs each pass's failure, so one failed cleanup does not stop
                    // the loop. The wait between passes is cleaner.a milliseconds.
                    runCatching { io.bidmachine.util.file.c.a(cleaner) }
                    delay(cleaner.a)
                }
                Unit
            }
            16 -> {
                val tracker = param as ViewabilityTracker
                // Re-checks viewability every 100 ms while tracking is running
                while ((tracker.isStarted as AtomicBoolean).get() && (tracker.isAttached as AtomicBoolean).get()) {
                    delay(100L)
                    try {
                        val reference = tracker.viewReference as WeakReference<*>?
                        val view = if (reference != null) reference.get() as View? else null
                        val listener = (tracker.handler as io.bidmachine.util.viewabilityhandler.a).a
                        // Once the view is gone, tracking is stopped and the loop exits.
                        if (view == null) {
                            tracker.stop()
                            break
                        }
                        var visible = true
                        // The view counts as visible only if every metric passes. A metric that
                        // throws is skipped, so it does not count against visibility.
                        for (metric in tracker.metrics as ArrayList<*>) {
                            try {
                                if (!(metric as io.bidmachine.util.viewabilitytracker.metric.a).a(view)) {
                                    visible = false
                                    break
                                }
                            } catch (e: Throwable) {
                            }
                        }
                        val viewable = tracker.isViewable as AtomicBoolean
                        if (visible) {
                            // compareAndSet reports only changes of state. Going from hidden to
                            // visible calls b(true) once, and the one-time call to y() is guarded
                            // by d, so it runs at most once. Going from visible to hidden calls
                            // b(false).
                            if (viewable.compareAndSet(false, true)) {
                                if (listener.b == null && listener.d.compareAndSet(false, true)) {
                                    listener.a.y()
                                }
                                listener.b(true)
                            }
                        } else if (viewable.compareAndSet(true, false)) {
                            listener.b(false)
                        }
                    } catch (e: Throwable) {
                    }
                }
                Unit
            }
            17 -> {
                val event = param as Event
                (target as GartelorController).tracker.trackEvent(event.name, event.properties())
                Unit
            }
            18 -> {
                val resolver = target as ActivityResolver
                val activity = param as Activity
                // Suspends until an activity of the same class as activity, other than activity
                // itself, is delivered to the callback.
                suspendCancellableCoroutine<Any?> { cont ->
                    val resumed = AtomicBoolean(false)
                    val tracker = resolver.tracker
                    val callback = ActivityCallback(7, resumed, cont)
                    var current: Activity? = null
                    // An activity already on hand is used only when the tracker is resumed, the
                    // weak reference still holds it, and ActivityState reports it alive.
                    if (tracker.isResumed) {
                        val reference = tracker.currentActivity
                        if (reference != null) {
                            val candidate = reference.get() as Activity?
                            if (candidate != null && ActivityState.isAlive(candidate)) {
                                current = candidate
                            }
                        }
                    }
                    val existing = if (current != null && current !== activity &&
                        current.javaClass == activity.javaClass
                    ) current else null
                    // A matching current activity is delivered at once, and a no-op is kept as the
                    // dispose action. Otherwise a waiter is registered with the tracker, and the
                    // bound action is what undoes that registration.
                    val dispose = if (existing != null) {
                        callback.invoke(existing)
                        NoOpAction.INSTANCE
                    } else {
                        val waiter = ActivityWaiter(activity, callback)
                        tracker.waiters.add(waiter)
                        BoundAction(21, tracker, waiter)
                    }
                    val pending = io.bidmachine.a1(dispose, resumed, cont, 4)
                    // The pending action is stored on the resolver. It runs right away only if
                    // readySignal is already set; otherwise it waits to be run later.
                    resolver.pendingAction = pending
                    // On cancellation, the dispose action chosen above is passed to the
                    // cancellation callback together with the resolver.
                    cont.invokeOnCancellation(ActivityCallback(6, dispose, resolver))
                    if (resolver.readySignal != null) {
                        pending.invoke()
                    }
                }
            }
            19 -> {
                val scope = arg as CoroutineScope
                val watcher = param as ActivityLifecycleWatcher
                // The 700 ms delay happens before the main-thread check. If the scope is cancelled
                // during the delay, the background report is skipped.
                delay(700L)
                val job = scope.coroutineContext[Job]
                // The check runs on the main dispatcher. A null orientation ends the branch
                // without reporting a move to the background.
                val orientation = withContext(Dispatchers.Main, CallbackTask(watcher, job, null, 15)) as String?
                    ?: return Unit
                watcher.logger.debug("Gartelor.Lifecycle", "App moved to background (orientation=$orientation)")
                // A failure in onBackground is logged, not rethrown, so backgroundJob is still
                // cleared afterwards.
                val error = runCatching { watcher.onBackground(orientation) }.exceptionOrNull()
                if (error != null) {
                    LogUtils.logError("Error in onBackground callback: ", error, watcher.logger, "Gartelor.Lifecycle")
                }
                watcher.backgroundJob = null
                Unit
            }
            20 -> {
                (target as GartelorController).updateProperties(param as Map<*, *>)
                Unit
            }
            21 -> {
                (target as ActivityLifecycleWatcher).onForeground(param as String)
                Unit
            }
            else -> {
                // Reads stored text through the supplied function. Null, an empty string or a
                // whitespace-only result all give null, and "  abc \n" gives "abc".
                val name = param as String
                val read = target as suspend () -> String?
                try {
                    val text = read() ?: return null
                    val trimmed = text.trim()
                    if (trimmed.isNotEmpty()) trimmed else null
                } catch (e: CancellationException) {
                    throw e
                } catch (e: FileNotFoundException) {
                    Gartelor.logger.debug("Gartelor.Lifecycle", "$name not stored yet")
                    null
                } catch (e: Throwable) {
                    Gartelor.logger.warning("Gartelor.Lifecycle", "$name read failed: $e")
                    null
                }
            }
        }
    }
}
