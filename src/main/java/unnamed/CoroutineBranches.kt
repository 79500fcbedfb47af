/*
 * Holds seventeen small suspend bodies in one class, and kind picks which one runs. Each body
 * works on two stored values, first and second. A caller uses invoke with a value and a
 * completion. invoke goes through create, which builds a fresh instance with the same kind and the
 * values that kind needs, then runs invokeSuspend on it with Unit. No body calls a suspending
 * function. Each one rethrows a failed result, casts first and second to what its kind expects,
 * does its work and returns Unit, null or a computed value.
 */
package unnamed

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import androidx.datastore.preferences.core.MutablePreferences
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.warning
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.Job

/** Suspend block of arity two whose body is picked by [kind]. */
class CoroutineBranches : fg1, Function2<Any?, Any?, Any?> {
    /**
     * Selects the body that invokeSuspend runs. create copies it to the new instance, and any
     * value above 15 is rebuilt as 16, which takes the else branch.
     */
    val kind: Int
    /**
     * A var so that create can store the invoke argument here after construction for kinds 0, 5, 6
     * and 16, which build their copy with only second.
     */
    var first: Any?
    val second: Any?

    constructor(first: Any?, second: Any?, continuation: Continuation<Any?>?, kind: Int) : super(2, continuation) {
        this.kind = kind
        this.first = first
        this.second = second
    }

    // Same as the constructor above, with the two values given in reverse order.
    constructor(second: Any?, first: Any?, continuation: Continuation<Any?>?, kind: Int, reversed: Boolean) :
        super(2, continuation) {
        // The reversed flag only tells this overload apart from the first one, and its value is
        // never read, so kinds 8, 10 and 12 pass false.
        this.kind = kind
        this.second = second
        this.first = first
    }

    /**
     * Leaves first null. create fills it right after construction for the kinds that take the
     * invoke argument.
     */
    constructor(second: Any?, continuation: Continuation<Any?>?, kind: Int) : super(2, continuation) {
        this.kind = kind
        this.first = null
        this.second = second
    }

    /**
     * Builds the instance that actually runs. second is always carried over, and first comes from
     * this instance or from value depending on kind. For example, kind 0 invoked with preferences
     * p gives a copy whose first is p and whose second is this instance's update function.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val sink = second
        return when (kind) {
            0 -> CoroutineBranches(sink, completion as Continuation<Any?>, 0).also { it.first = value }
            1 -> CoroutineBranches(first, sink, completion as Continuation<Any?>, 1)
            2 -> CoroutineBranches(first, sink, completion as Continuation<Any?>, 2)
            3 -> CoroutineBranches(first, sink, completion as Continuation<Any?>, 3)
            4 -> CoroutineBranches(first, sink, completion as Continuation<Any?>, 4)
            5 -> CoroutineBranches(sink, completion as Continuation<Any?>, 5).also { it.first = value }
            6 -> CoroutineBranches(sink, completion as Continuation<Any?>, 6).also { it.first = value }
            7 -> CoroutineBranches(first, sink, completion as Continuation<Any?>, 7)
            // This overload takes second before first, so both values land in the same fields as
            // for the other kinds.
            8 -> CoroutineBranches(sink, first, completion as Continuation<Any?>, 8, false)
            9 -> CoroutineBranches(first, sink, completion as Continuation<Any?>, 9)
            10 -> CoroutineBranches(sink, first, completion as Continuation<Any?>, 10, false)
            11 -> CoroutineBranches(first, sink, completion as Continuation<Any?>, 11)
            12 -> CoroutineBranches(sink, first, completion as Continuation<Any?>, 12, false)
            13 -> CoroutineBranches(first, sink, completion as Continuation<Any?>, 13)
            14 -> CoroutineBranches(first, sink, completion as Continuation<Any?>, 14)
            15 -> CoroutineBranches(first, sink, completion as Continuation<Any?>, 15)
            else -> CoroutineBranches(sink, completion as Continuation<Any?>, 16).also { it.first = value }
        } as Continuation<Unit>
    }

    /**
     * Builds a copy for argument p1 and completion p2 and runs it at once. Whatever invokeSuspend
     * returns becomes the call's result.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p1, p2 as Continuation<*>) as CoroutineBranches).invokeSuspend(Unit)

    @Suppress("UNCHECKED_CAST")
    public override fun invokeSuspend(result: Any?): Any? {
        when (kind) {
            // Kind 0 applies the update function in second to the preferences object in first.
            0 -> {
                COROUTINE_SUSPENDED
                // Rethrows when the resume value carries a failure, before any work is done. Every
                // kind below starts the same way.
                ResultChecks.throwOnFailure(result)
                (first as MutablePreferences).let { p ->
                    (second as Function1<MutablePreferences, Unit>).invoke(p)
                }
                return Unit
            }
            // Kind 1 hands the map in second to the onCollected callback held in field e of first.
            1 -> {
                COROUTINE_SUSPENDED
                ResultChecks.throwOnFailure(result)
                (first as io.bidmachine.u).let { p ->
                    p.e.onCollected(second as Map<*, *>)
                }
                return Unit
            }
            // Kind 2 uses the context in first to read a JSON string from a global system setting,
            // then writes it into the file in second.
            2 -> {
                val dest = second as File
                COROUTINE_SUSPENDED
                ResultChecks.throwOnFailure(result)
                try {
                    // A missing setting ends the body with Unit and leaves the file untouched.
                    val json = Settings.Global.getString((first as Context).contentResolver, "bmsdk_dfp") ?: return Unit
                    Log.d("Debugger", "Debug config found, restart the app to apply")
                    // Parent folders are created first so writeText does not fail on a new path.
                    // Any existing file content is replaced.
                    dest.also { s -> s.parentFile?.mkdirs(); s.writeText(json) }
                } catch (e: Throwable) {
                    // Any failure in the lookup or the write is only logged, and the body still
                    // returns Unit.
                    Log.w("Debugger", e)
                }
                return Unit
            }
            // Kind 3 passes the Uri in second to callback c_3 of the task's h. It then removes the
            // task from the registry's list and notifies the registry.
            3 -> {
                COROUTINE_SUSPENDED
                ResultChecks.throwOnFailure(result)
                (first as io.bidmachine.nativead.tasks.d).let { p ->
                    var fetchedTask = p.h as io.bidmachine.ads.networks.adaptiverendering.e
                    (fetchedTask.c_3 as Function1<Uri, Unit>).invoke(second as Uri)
                    (fetchedTask.d_3 as TaskRegistry).let { taskRegistry ->
                        (taskRegistry.tasks as CopyOnWriteArrayList<Any?>).remove(p)
                        // Called after the removal, so the registry already sees the list without
                        // this task.
                        taskRegistry.onTaskRemoved()
                    }
                }
                return Unit
            }
            // Kind 4 forwards the task and the Uri in second to method e of the task's h.
            4 -> {
                COROUTINE_SUSPENDED
                ResultChecks.throwOnFailure(result)
                (first as io.bidmachine.nativead.tasks.d).let { p ->
                    (p.h as io.bidmachine.nativead.tasks.i).e(p, second as Uri)
                }
                return Unit
            }
            // Kind 5 resets and then releases the MediaPlayer in second. Each call swallows its
            // own error, so release still runs if reset throws.
            5 -> {
                COROUTINE_SUSPENDED
                ResultChecks.throwOnFailure(result)
                (second as MediaPlayer).let { p ->
                    try { p.reset() } catch (e: Throwable) { }
                    try { p.release() } catch (e: Throwable) { }
                }
                return Unit
            }
            // Kind 6 cancels every animator in map d_3 of second and then empties the map, all
            // while holding the map's lock. Any error is ignored.
            6 -> {
                COROUTINE_SUSPENDED
                ResultChecks.throwOnFailure(result)
                (second as io.bidmachine.k1).let { p ->
                    try {
                        val animators = p.d_3 as Map<*, *>
                        synchronized(animators) {
                            // Walks the map's values only. A null entry is skipped by the safe
                            // call.
                            val iterator = (p.d_3 as Map<*, *>).values.iterator()
                            while (iterator.hasNext()) {
                                val anim = iterator.next() as Animator?
                                try { anim?.cancel() } catch (e: Throwable) { }
                            }
                            (p.d_3 as MutableMap<*, *>).clear()
                        }
                    } catch (e: Throwable) {
                    }
                }
                return Unit
            }
            7 -> {
                // Kind 7 passes first to callback g of the state in second, or calls f when first
                // is null, so exactly one of the two runs.
                val state = second as io.bidmachine.rendering.internal.meanbackground.q
                COROUTINE_SUSPENDED
                ResultChecks.throwOnFailure(result)
                // Stays null only when first is null, and that is what selects f below.
                var handled: Unit? = null
                val local = first
                if (local != null) {
                    (state.g as Function1<Any, Unit>).invoke(local)
                    handled = Unit
                }
                if (handled == null) {
                    state.f.invoke()
                }
                return Unit
            }
            // Kind 8 reads the current value of d in second and, if it is not null, calls h on it
            // with first.
            8 -> {
                COROUTINE_SUSPENDED
                ResultChecks.throwOnFailure(result)
                (second as io.bidmachine.rendering.internal.repository.l).let { p ->
                    (p.d.value as io.bidmachine.util.cache.q?)?.h(first)
                }
                return Unit
            }
            // Kind 9 calls c with the value in second on the object found in field c of first.
            // Kind 11 below makes the same call with first used directly.
            9 -> {
                COROUTINE_SUSPENDED
                ResultChecks.throwOnFailure(result)
                ((first as io.bidmachine.ads.networks.adaptiverendering.f).c as io.bidmachine.rendering.c)
                    .c(second as io.bidmachine.util.e)
                return Unit
            }
            // Kind 10 reports first through onSuccess on the object in field c of second. Kind 12
            // below does the same with second used directly.
            10 -> {
                COROUTINE_SUSPENDED
                ResultChecks.throwOnFailure(result)
                ((second as io.bidmachine.ads.networks.adaptiverendering.f).c as io.bidmachine.rendering.c).onSuccess(first)
                return Unit
            }
            11 -> {
                COROUTINE_SUSPENDED
                ResultChecks.throwOnFailure(result)
                (first as io.bidmachine.rendering.c).c(second as io.bidmachine.util.e)
                return Unit
            }
            12 -> {
                COROUTINE_SUSPENDED
                ResultChecks.throwOnFailure(result)
                (second as io.bidmachine.rendering.c).onSuccess(first)
                return Unit
            }
            // Kind 13 decodes the file in first into a bitmap using the options in second, and
            // returns the bitmap or null.
            13 -> {
                COROUTINE_SUSPENDED
                ResultChecks.throwOnFailure(result)
                val local = first as File?
                return if (local != null) {
                    val opts = second as BitmapFactory.Options
                    // A decode is tried only when s accepts the file and the file is not empty. A
                    // zero-length file returns null without decoding.
                    if (io.bidmachine.l2.s(local) && local.length() > 0L) {
                        try {
                            // decodeFile returns null for data it cannot decode, and any throw is
                            // turned into null as well.
                            BitmapFactory.decodeFile(local.path, opts)
                        } catch (e: Throwable) {
                            null
                        }
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
            // Kind 14 binds to the Play services ad ID service and waits for the connection. It
            // passes the binder and its interface descriptor to the function in second, and
            // returns that function's result or null.
            14 -> {
                val ctx = first as Context
                COROUTINE_SUSPENDED
                ResultChecks.throwOnFailure(result)
                return ctx.let { p ->
                    try {
                        // API 33 and later check the package through PackageChecker with
                        // PackageFlags. Older levels use getPackageInfo with flags 0, which throws
                        // NameNotFoundException when the package is absent.
                        if (android.os.Build.VERSION.SDK_INT >= 33) {
                            PackageChecker.checkPackage(p.packageManager, PackageFlags.flags())
                        } else {
                            @Suppress("DEPRECATION")
                            p.packageManager.getPackageInfo("com.google.android.gms", 0)
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        warning(Gartelor.logger, "Gartelor.Lifecycle", "GAID direct binding: GMS not present on device")
                        return@let null
                    }
                    val conn = GmsConnection()
                    val binder = Intent("com.google.android.gms.ads.identifier.service.START").apply { setPackage("com.google.android.gms") }
                    // When bindService returns false, the body returns null here, before the try
                    // whose finally unbinds.
                    if (!p.bindService(binder, conn, Context.BIND_AUTO_CREATE)) {
                        warning(Gartelor.logger, "Gartelor.Lifecycle", "GAID direct binding: failed to bind to GMS ad ID service")
                        return@let null
                    }
                    try {
                        // Blocks the calling thread for up to 10 seconds. The await result is
                        // ignored, so a timeout is not handled on its own and the binder check
                        // below decides.
                        conn.latch.await(10, TimeUnit.SECONDS)
                        val svc = conn.binder ?: return@let null
                        val desc = svc.interfaceDescriptor ?: return@let null
                        (second as Function2<IBinder, String, Any?>).invoke(svc, desc)
                    } catch (e: Exception) {
                        warning(Gartelor.logger, "Gartelor.Lifecycle", "GAID direct binding failed: ${e.message}")
                        null
                    } finally {
                        // Runs once the bind has succeeded, on early null returns as well as after
                        // a caught exception.
                        p.unbindService(conn)
                    }
                }
            }
            // Kind 15 acts only when the watcher's pending collection is empty. It clears the
            // pending job, stores second as the orientation job, marks the watcher as not started,
            // cancels and drops the active job, and returns the current orientation.
            15 -> {
                COROUTINE_SUSPENDED
                ResultChecks.throwOnFailure(result)
                (first as ActivityLifecycleWatcher).let { p ->
                    if (p.pending.isEmpty()) {
                        p.pendingJob = null
                        p.orientationJob = second as Job?
                        p.started = false
                        p.activeJob?.cancel()
                        p.activeJob = null
                        // Any orientation other than landscape, including undefined, is reported
                        // as "portrait".
                        p.context.let { ctx ->
                            return if (ctx.resources.configuration.orientation ==
                                android.content.res.Configuration.ORIENTATION_LANDSCAPE
                            ) "landscape" else "portrait"
                        }
                    }
                }
                // Returned when pending was not empty, and in that case the watcher is left
                // unchanged.
                return null
            }
            else -> {
                COROUTINE_SUSPENDED
                // Kind 16 uses the context in second to look up the app set ID from Play services
                // by reflection, and returns the ID or null.
                ResultChecks.throwOnFailure(result)
                return second.let { p ->
                    try {
                        val getClientMethod = AppSet::class.java.getMethod("getClient", Context::class.java)
                        // A null at any reflective step ends the body with null.
                        val asObj = getClientMethod.invoke(null, p as Context?) ?: return@let null
                        val getIdInfoMethod = asObj.javaClass.getMethod("getAppSetIdInfo")
                        val task = getIdInfoMethod.invoke(asObj) ?: return@let null
                        val awaitMethod = Tasks::class.java.getMethod("await", Task::class.java, java.lang.Long.TYPE, TimeUnit::class.java)
                        // Waits at most 3 seconds for the task. A timeout throws and ends in the
                        // logging catch below.
                        val info = awaitMethod.invoke(null, task, 3L, TimeUnit.SECONDS) ?: return@let null
                        try {
                            // The scope is read and then dropped. A failure here is ignored so the
                            // ID can still be read.
                            info.javaClass.getMethod("getScope").invoke(info)
                        } catch (e: Throwable) {
                        }
                        val idMethod = info.javaClass.getMethod("getId")
                        val id = idMethod.invoke(info) as? String ?: return@let null
                        // A blank ID counts as no ID.
                        if (id.isNotBlank()) id else null
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown rather than logged, so a cancelled caller still
                        // sees it.
                        throw e
                    } catch (e: Throwable) {
                        warning(Gartelor.logger, "Gartelor.Lifecycle", "ASID Play Services resolve failed: ${e.message}")
                        null
                    }
                }
            }
        }
    }
}
