package io.cloudx.sdk.internal

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.MessageQueue
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Startup warming:
 * - [Work.immediate] runs on process start (on the warm thread) and on init.
 * - [Work.prewarmHost] runs on the warm thread at the first foreground transition when a
 *   process-start prewarm is pending.
 * - [Work.foreground] runs once, on the warm thread, on the earliest foreground transition.
 * - [Work.resolveUserAgent] is deferred until the main queue is idle and then runs on the
 *   warm thread, unless [onDeinitialize] was called in the meantime.
 */
internal object StartupWarm {

    private const val THREAD_NAME = "CloudXStartupWarm"

    @VisibleForTesting
    internal val prewarmHostAtProcessStart = true

    /**
     * Lazy, so the Handler is created on first post rather than when the object loads.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Main-thread operations needed by [Engine] - swap for tests. */
    internal interface MainThread {
        /** Returns true if the current thread is the main thread. */
        fun isCurrent(): Boolean

        /** Posts a block to the main thread without condition. */
        fun post(block: () -> Unit)

        /** Posts a block to the main thread, but waits until the main queue is idle. */
        fun runWhenIdle(block: () -> Unit)
    }

    /** Warm-up work run by [Engine]. */
    internal interface Work {
        fun foreground(appContext: Context)

        fun immediate(appContext: Context)

        fun prewarmHost(appContext: Context)

        fun resolveUserAgent(appContext: Context)
    }

    /** [Work] backed by [CXDeviceSignalWarmUp] and [CloudXHttpClient]. */
    @VisibleForTesting
    internal object DefaultWork : Work {
        override fun foreground(appContext: Context) {
            CXDeviceSignalWarmUp.warmForeground(appContext)
        }

        override fun immediate(appContext: Context) {
            CXDeviceSignalWarmUp.warmImmediate(appContext)
        }

        override fun prewarmHost(appContext: Context) {
            CXDeviceSignalWarmUp.execute { CloudXHttpClient.prewarmUnifiedHost(appContext) }
        }

        override fun resolveUserAgent(appContext: Context) {
            CXDeviceSignalWarmUp.resolveUserAgent(appContext)
        }
    }

    /**
     * [MainThread] implementation that calls Android-interfaces.
     */
    internal class AndroidMainThread(
        private val postToMain: (Runnable) -> Unit,
        private val isMainLooper: () -> Boolean,
        private val myQueue: () -> MessageQueue,
    ) : MainThread {
        override fun isCurrent(): Boolean = isMainLooper()

        override fun post(block: () -> Unit) {
            postToMain(Runnable { block() })
        }

        override fun runWhenIdle(block: () -> Unit) {
            postToMain(
                Runnable {
                    // Looper.myQueue() returns the calling thread's queue. It is read inside the
                    // posted Runnable so the idle handler attaches to the main queue.
                    myQueue().addIdleHandler {
                        block()
                        false // one-shot, do not repeat
                    }
                },
            )
        }
    }

    internal class Engine(
        private val lifecycle: () -> Lifecycle,
        private val processImportance: () -> Int,
        private val main: MainThread,
        private val work: Work,
        private val startThread: (String, () -> Unit) -> Unit,
        private val onFirstActivityStart: (Context, () -> Unit) -> Unit,
        private val prewarmHostAtProcessStart: Boolean,
    ) {
        @Volatile
        private var appContext: Context? = null

        @Volatile
        private var deinitialized = false

        private val observing = AtomicBoolean(false)
        private val foregroundDone = AtomicBoolean(false)
        private val hostPrewarmPending = AtomicBoolean(false)
        private val awaitingActivityStart = AtomicBoolean(false)

        /** Registers the lifecycle observer once; a failed registration may be retried later. */
        private fun observe() {
            // Do not reobserve
            if (observing.compareAndSet(false, true)) {
                // A throw from lifecycle() or addObserver resets the flag below, so a later init
                // or process start can register again.
                runCatching {
                    lifecycle().addObserver(
                        LifecycleEventObserver { _, event ->
                            if (event == Lifecycle.Event.ON_START) {
                                runForegroundIfStarted()
                            }
                        },
                    )
                }.onFailure {
                    observing.set(false) // allow retries if a throw occurs
                }
            }
        }

        /** Guards every main-thread touch: run inline on the main thread, else post. */
        private fun onMain(block: () -> Unit) {
            // Exceptions from an inline run or from posting are swallowed. A block that was posted
            // runs outside this guard.
            runCatching {
                if (main.isCurrent()) block() else main.post(block)
            }
        }

        /**
         * Runs a pending host prewarm and the one-time foreground warm on the warm thread; after the
         * foreground warm, resolves the User-Agent on the warm thread once the main queue is idle.
         */
        private fun runForeground() {
            // Returning before the compareAndSets leaves both flags unclaimed, so a later call
            // with a context can still run the work.
            val appContext = appContext ?: return
            // Each compareAndSet claims its work once, even when ON_START and the first Activity
            // start both reach here. After the first foreground, later starts only run a newly
            // pending host prewarm.
            val prewarmHost = hostPrewarmPending.compareAndSet(true, false)
            val foreground = foregroundDone.compareAndSet(false, true)
            if (prewarmHost || foreground) {
                // On the warm thread the host prewarm always finishes before the foreground warm.
                startThread(THREAD_NAME) {
                    if (prewarmHost) {
                        work.prewarmHost(appContext)
                    }
                    if (foreground) {
                        work.foreground(appContext)
                    }
                }
                if (foreground) {
                    // Scheduled only by the run that claimed the foreground warm. The
                    // deinitialized check happens at idle time, so an earlier onDeinitialize
                    // cancels it. A thread that has already started is not stopped.
                    main.runWhenIdle {
                        if (!deinitialized) {
                            startThread(THREAD_NAME) { work.resolveUserAgent(appContext) }
                        }
                    }
                }
            }
        }

        /**
         * When the lifecycle is not started yet (or can't be read), runs [runForeground] right away
         * if the process is foreground or visible; otherwise defers it to the first Activity start.
         */
        private fun awaitActivityStartIfUnattached(appContext: Context) {
            val state = runCatching { lifecycle().currentState }.getOrNull()

            // Only INITIALIZED or an unreadable state continues; any other state returns here.
            if (state != null && state != Lifecycle.State.INITIALIZED) {
                return
            }

            // A failed importance read yields null and falls through to the Activity-start path.
            val importance = runCatching { processImportance() }.getOrNull()
            if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
            ) {
                runForeground()
                return
            }

            // Prevent double registration.
            if (!awaitingActivityStart.compareAndSet(false, true)) {
                return
            }

            val armed = runCatching {
                onFirstActivityStart(appContext) { runForeground() }
            }

            // Reset only on a throw, so a later init can arm again. After a successful arm the
            // flag stays set, which allows at most one registration per Engine.
            if (armed.isFailure) {
                awaitingActivityStart.set(false)
            }
        }

        /** Keeps a not yet started User-Agent resolution from starting. */
        fun onDeinitialize() {
            // Read only inside the idle callback in runForeground.
            deinitialized = true
        }

        fun onInitialize(appContext: Context) {
            this.appContext = appContext
            // On init this runs synchronously on the caller's thread, not on the warm thread.
            work.immediate(appContext)
            // The lifecycle observer is registered on the main thread.
            onMain {
                observe()
                // Any duplicate run through the observer's ON_START is absorbed by the claim
                // flags.
                runForegroundIfStarted()
                awaitActivityStartIfUnattached(appContext)
            }
        }

        fun onProcessStart(appContext: Context) {
            this.appContext = appContext
            if (prewarmHostAtProcessStart) {
                // Set before the post below, so a foreground run triggered from it sees the
                // pending prewarm.
                hostPrewarmPending.set(true)
            }

            onMain {
                observe()
                runForegroundIfStarted()
            }

            startThread(THREAD_NAME) {
                work.immediate(appContext)
            }
        }

        private fun runForegroundIfStarted() {
            val s = runCatching { lifecycle().currentState }.getOrNull()
            // A null state, from a failed read, counts as not started.
            if (s?.isAtLeast(Lifecycle.State.STARTED) == true) {
                runForeground()
            }
        }
    }

    private val engine = Engine(
        lifecycle = { ProcessLifecycleOwner.get().lifecycle },
        processImportance = {
            ActivityManager.RunningAppProcessInfo().also { ActivityManager.getMyMemoryState(it) }.importance
        },
        main = AndroidMainThread(
            postToMain = { mainHandler.post(it) },
            isMainLooper = { Looper.myLooper() == Looper.getMainLooper() },
            myQueue = { Looper.myQueue() },
        ),
        work = DefaultWork,
        startThread = { name, block ->
            Thread({ block() }, name).apply {
                // Daemon threads do not keep the JVM from exiting.
                isDaemon = true
                start()
            }
        },
        onFirstActivityStart = ::onFirstActivityStart,
        prewarmHostAtProcessStart = prewarmHostAtProcessStart,
    )

    /** Runs [block] once on the first Activity start; does nothing unless [appContext] is the [Application]. */
    internal fun onFirstActivityStart(appContext: Context, block: () -> Unit) {
        // With a non-Application context nothing is registered and block never runs, although the
        // caller's arm still counts as success.
        val app = appContext as? Application ?: return
        app.registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityStarted(activity: Activity) {
                    // One-shot: unregistration precedes the block so a second start never re-enters.
                    app.unregisterActivityLifecycleCallbacks(this)
                    block()
                }

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
                override fun onActivityResumed(activity: Activity) = Unit
                override fun onActivityPaused(activity: Activity) = Unit
                override fun onActivityStopped(activity: Activity) = Unit
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
                override fun onActivityDestroyed(activity: Activity) = Unit
            },
        )
    }

    /** SDK initialization -> immediate warm + lifecycle registration. */
    fun onInitialize(appContext: Context) = engine.onInitialize(appContext)

    /** Process start -> lifecycle registration + immediate warm on the warm thread. */
    fun onProcessStart(appContext: Context) = engine.onProcessStart(appContext)

    /** Stops the deferred User-Agent resolution from starting. */
    fun onDeinitialize() = engine.onDeinitialize()
}
