/*
 * Runs one of eleven suspend tasks chosen by branch, each casting target to the type it needs; the
 * argument is never used. The tasks cover disk cache upkeep, returning a config object, detaching
 * a lifecycle binding, steps on queued tasks and a controller, passing files to l2.q, running a
 * callback with its error logged, and starting an activity lifecycle watcher. Branch 1 returns the
 * target itself and branch 9 returns the block's Result; every other branch returns Unit.
 */
package unnamed

import co.gartelor.sdk.api.Gartelor
import io.bidmachine.l2
import io.bidmachine.rendering.internal.controller.b0
import io.bidmachine.rendering.internal.controller.c0
import io.bidmachine.rendering.internal.i0
import io.bidmachine.rendering.model.m0
import io.bidmachine.util.e
import okio.blackholeSink
import okio.buffer
import android.app.ActivityManager
import android.app.Application
import androidx.lifecycle.LifecycleObserver
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Any branch outside 0 to 9 runs the watcher start-up path, and a target of the wrong type fails
 * with ClassCastException.
 */
class SdkTaskLambda(
    val target: Any?,
    val branch: Int,
) : suspend (Any?) -> Any? {

    override suspend fun invoke(argument: Any?): Any? {
        when (branch) {
            0 -> {
                val store = target as DiskCache
                // The cache's own lock is held across both steps, and a cache that is not
                // initialized or is closed is left untouched.
                synchronized(store) {
                    if (!store.initialized || store.closed) {
                        return Unit
                    }
                    try {
                        store.trimToSize()
                    } catch (e: IOException) {
                        store.mostRecentTrimFailed = true
                    }
                    try {
                        // the journal is rebuilt once it holds 2000 redundant operations
                        if (store.redundantOpCount >= 2000) {
                            store.rebuildJournal()
                        }
                    } catch (e: IOException) {
                        store.mostRecentRebuildFailed = true
                        // After a failed rebuild, the writer is swapped for a buffered sink that
                        // discards everything written to it.
                        store.journalWriter = blackholeSink().buffer()
                    }
                }
                return Unit
            }
            // Returns the target cast to SessionConfigs, so a target of any other type throws
            // here.
            1 -> return target as SessionConfigs
            2 -> {
                val binding = target as LifecycleBinding
                // Cancels the holder's job before removing observers, and removes the wrapped
                // target only when it is a LifecycleObserver; delegate is set to null even if it
                // already was.
                binding.delegate?.let { holder ->
                    val lifecycle = holder.lifecycle
                    holder.job.cancel()
                    val observer = holder.target
                    if (observer is LifecycleObserver) {
                        lifecycle.removeObserver(observer)
                    }
                    lifecycle.removeObserver(holder)
                }
                binding.delegate = null
                return Unit
            }
            3 -> {
                val task = target as io.bidmachine.nativead.tasks.d
                // The task is removed from the running list before scheduleNext, so the list no
                // longer holds it when the next one is scheduled.
                val queue = (task.h as io.bidmachine.ads.networks.adaptiverendering.e).d_3 as TaskQueue
                (queue.runningTasks as CopyOnWriteArrayList<Any?>).remove(task)
                queue.scheduleNext()
                return Unit
            }
            4 -> {
                val task = target as io.bidmachine.nativead.tasks.h
                task.d.b(task)
                return Unit
            }
            5 -> {
                val task = target as io.bidmachine.nativead.tasks.d
                (task.h as io.bidmachine.nativead.tasks.i).d(task)
                return Unit
            }
            6 -> {
                // Three early exits come first: an empty part list, a state where f() is true
                // (with d(true) deciding whether controller.d_3.d runs), and a state where c() is
                // false.
                val controller = target as c0
                val elements = controller.n
                val state = controller.c_3
                val adParts = controller.v().b.c
                if (adParts.isEmpty()) {
                    controller.j(e("AdPhase does not contain any ads part"))
                    return Unit
                }
                if (state.f()) {
                    if (state.d(true)) {
                        controller.d_3.d(controller)
                    }
                    return Unit
                }
                if (!state.c()) {
                    return Unit
                }
                elements.addAll(
                    controller.d(
                        adParts,
                        b0(
                            0,
                            controller,
                            io.bidmachine.rendering.internal.controller.i::class.java,
                            "<init>",
                            "<init>(Lio/bidmachine/rendering/internal/controller/AdPhaseControllerImpl;)V",
                            0,
                            1
                        )
                    )
                )
                // When elements is still empty after the addAll, o and p are left unfilled.
                if (elements.isEmpty()) {
                    controller.j(e("No supported ads found for the given parameters"))
                    return Unit
                }
                controller.o.addAll(
                    controller.d(
                        controller.v().b.d,
                        b0(
                            0,
                            controller,
                            io.bidmachine.rendering.internal.controller.k::class.java,
                            "<init>",
                            "<init>(Lio/bidmachine/rendering/internal/controller/AdPhaseControllerImpl;)V",
                            0,
                            2
                        )
                    )
                )
                // Each part from v().b.e becomes an i0, paired with controller.c applied to that
                // part's a.
                controller.p.addAll(
                    (controller.v().b.e as Iterable<m0>).map { part ->
                        i0(
                            part,
                            controller.c(part.a)
                        )
                    }
                )
                return Unit
            }
            7 -> {
                l2.q(target as File)
                return Unit
            }
            8 -> {
                // Each file in the directory that filter accepts is passed to l2.q. A null
                // directory, or one that l2.s rejects, skips the listing, and any Throwable raised
                // during it is swallowed. The log call runs in every case.
                val predicate = FileFilterHolder(0)
                val holder = target as DownloadHolder
                val parent = holder.directory as File?
                val filter = FileFilter2(predicate, 6)
                if (parent != null && l2.s(parent)) {
                    try {
                        parent.listFiles()?.forEach { file ->
                            if (file != null && filter.invoke(file) as Boolean) {
                                l2.q(file)
                            }
                        }
                    } catch (_: Throwable) {
                    }
                }
                (holder.logger as io.bidmachine.util.log.c).b(
                    "DownloadManager",
                    io.bidmachine.util.cache.j(predicate, 1)
                )
                return Unit
            }
            9 -> {
                // Errors thrown by the block are caught, logged, and returned inside the Result
                // instead of propagating.
                val block = target as () -> Any?
                val result = runCatching(block)
                result.exceptionOrNull()?.let { error ->
                    LogHelpers.logError(
                        "Uncaught exception in SDK callback: ",
                        error,
                        Gartelor.logger,
                        "Gartelor.Lifecycle"
                    )
                }
                return result
            }
            else -> {
                val watcher = target as ActivityLifecycleWatcher
                // Activity callbacks are registered only when the application context is an
                // Application; component callbacks are registered either way, and isStarted is set
                // after both.
                val app = watcher.context.applicationContext as? Application
                app?.registerActivityLifecycleCallbacks(watcher)
                watcher.context.applicationContext.registerComponentCallbacks(watcher.componentCallbacks)
                watcher.isStarted = true
                val appContext = watcher.context.applicationContext
                // Finds this package's own process among the running processes; a missing
                // ActivityManager or no match skips the foreground check.
                val runningApp = (appContext.getSystemService("activity")
                        as? ActivityManager)
                    ?.runningAppProcesses
                    ?.firstOrNull { process ->
                        process.processName == appContext.packageName
                    }
                if (runningApp != null) {
                    // 100 is the foreground and 200 the visible importance
                    val importance = runningApp.importance
                    // Any other importance leaves onForeground uncalled here.
                    if (importance == 100 || importance == 200) {
                        watcher.onForeground()
                    }
                }
                return Unit
            }
        }
    }
}
