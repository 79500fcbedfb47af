/*
 * Runs one of fifteen suspending bodies, chosen by caseIndex, and casts the untyped fields and the
 * single invoke argument to the types that body expects. The bodies cover copying channels into a
 * writer or a file, cancelling a request job with a timeout exception after a delay, running UI
 * work on the main dispatcher, SDK foreground and event handling, and media cache lookup, download
 * sharing and content-type detection. The three fields are fixed at construction, so each instance
 * always runs the same body. A caseIndex that does not match its field and argument types fails
 * with ClassCastException at the first cast.
 */
package unnamed

import android.content.Context
import android.net.Uri

import co.gartelor.sdk.api.GartelorInAppScreenResult
import co.gartelor.sdk.api.GartelorScreen
import co.gartelor.sdk.api.GartelorStatus
import co.gartelor.sdk.api.debug

import io.ktor.client.plugins.HttpRequestTimeoutException

import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Suspending block shared by several callers; [caseIndex] selects the body that runs
 * and the meaning of [first], [second] and [third].
 */
class SuspendTask(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val caseIndex: Int,
) : suspend (Any?) -> Any? {

    /**
     * Leaves first null, so this form only suits bodies that never read first (cases 2, 5, 9 and
     * 13 do read it).
     */
    constructor(second: Any?, third: Any?, caseIndex: Int) : this(null, second, third, caseIndex)

    /**
     * Leaves first and second null, so only third is available to the body.
     */
    constructor(third: Any?, caseIndex: Int) : this(null, null, third, caseIndex)

    /**
     * Builds case 9: the repository goes in second, the model in third, and the tag in first,
     * which runCase9 hands on together with the resolved file.
     */
    constructor(
        repository: io.bidmachine.rendering.internal.repository.l,
        model: io.bidmachine.rendering.model.a1,
        tag: Any?,
    ) : this(tag, repository, model, 9)

    /**
     * The meaning of p1 depends on the case, and cases that ignore p1 accept any value. Every
     * index other than 0 through 13, negative ones included, falls through to runCase14.
     */
    override suspend fun invoke(p1: Any?): Any? = when (caseIndex) {
        0 -> runCase0(p1 as ChannelWriter)
        1 -> runCase1(p1 as ChannelReader)
        2 -> runCase2()
        3 -> runCase3(p1 as ChannelWriter)
        4 -> runCase4(p1 as CoroutineScope)
        5 -> runCase5()
        6 -> runCase6(p1 as GartelorInAppScreenResult?)
        7 -> runCase7()
        8 -> runCase8(p1 as String)
        9 -> runCase9()
        10 -> runCase10()
        11 -> runCase11(p1 as io.bidmachine.util.download.b)
        12 -> runCase12()
        13 -> runCase13()
        else -> runCase14()
    }

    /**
     * Copies everything from the readable channel in second into the writer's channel, with no
     * length cap (Long.MAX_VALUE). On any failure it cancels the reading scope in third, so that
     * side stops too.
     */
    private suspend fun runCase0(writer: ChannelWriter): Any {
        val ef = third as ReadingScope
        try {
            ChannelCopier.copy(second as ReadableChannel, writer.channel, Long.MAX_VALUE)
        } catch (e: CancellationException) {
            // Cancelling with the same exception and rethrowing it keeps a cancellation reported
            // as a cancellation instead of wrapping it as "Receive failed".
            ef.cancel(e)
            throw e
        } catch (cause: Throwable) {
            ef.cancel("Receive failed", cause)
            throw cause
        }
        return Unit
    }

    private suspend fun runCase1(reader: ChannelReader): Any {
        val file1 = third as File
        // Mode "rw" creates the file if it is missing, and use closes it even when the copy
        // throws.
        RandomAccessFile(file1, "rw").use { file ->
            val copied = FileChannelCopier.copy(reader.channel, file.channel, Long.MAX_VALUE)
            // Truncates the file to the bytes just copied, so data left over from a longer earlier
            // file is dropped; for example, an old 1000-byte file that receives 300 bytes ends at
            // 300.
            file.setLength(copied)
        }
        return Unit
    }

    /**
     * Waits first milliseconds and then cancels the job in third with an
     * HttpRequestTimeoutException. If this coroutine is itself cancelled during the delay, the job
     * is never cancelled.
     */
    private suspend fun runCase2(): Any {
        val te = second as PendingRequest
        delay(first as Long)
        val a2 = te.url
        a2.applyDefaults()
        val builder = StringBuilder(256)
        UrlStrings.appendTo(a2, builder)
        val s1 = builder.toString()
        // The timeout is looked up only so it can go into the exception. A missing capability map
        // or config leaves it null, and the exception is still thrown.
        val timeouts = te.attributes.getOrNull(EngineCapabilityKeys.capabilities) as Map<*, *>?
        val config = timeouts?.get(TimeoutCapability) as TimeoutConfig?
        val l1 = config?.requestTimeoutMillis
        val e1 = HttpRequestTimeoutException(s1, l1, null)
        val logger = TimeoutLogging.logger
        if (logger.isTraceEnabled()) {
            logger.trace("Request timeout: $a2")
        }
        val job = third as Job
        // The job is cancelled with the exception as its cause, so code waiting on the job sees a
        // timeout and not a plain cancellation.
        job.cancel(e1.message!!, e1)
        return Unit
    }

    private suspend fun runCase3(writer: ChannelWriter): Any {
        val ii1 = second as BufferPool
        val dr1 = third as InputSource
        val b1 = writer.channel
        // Feeds the input source into the writer's channel using buffers from the pool.
        ChannelFeeder(dr1, ii1, b1, 8193L).feed(true)
        // Flushing makes the buffered bytes visible to the reader before the block returns.
        writer.channel.flush()
        return Unit
    }

    /**
     * Starts the UI block on Dispatchers.Main.immediate, which runs it without redispatch when the
     * caller is already on the main thread, then suspends until its result is ready.
     */
    private suspend fun runCase4(scope: CoroutineScope): Any? {
        val tg = second as UiCall
        val immediate = Dispatchers.Main.immediate
        val deferred = scope.async(immediate, block = UiCallBlock(third, tg, null, 1))
        val c1 = tg.host
        // Only a LifecycleHost gets its deferred registered with the owner's JobRegistry; other
        // hosts run it unregistered.
        if (c1 is LifecycleHost) {
            JobRegistry.forOwner(c1.owner).add(deferred)
        }
        return deferred.await()
    }

    /**
     * The marker is set only after send returns, so a send that throws leaves completed unchanged.
     */
    private suspend fun runCase5(): Any {
        val f = (first as SdkController).syncService
        val bx = second as QueuedEvent
        f.send(bx.type, bx.payload())
        (third as CompletionMarker).completed = true
        return Unit
    }

    private suspend fun runCase6(result: GartelorInAppScreenResult?): Any {
        val screen = third as GartelorScreen
        val u = second as SdkController
        // A follow-up is launched only for a non-null result. Because launch does not wait,
        // handleScreenResult below can run before it.
        if (result != null) {
            u.scope.launch(block = LaunchBlock(u, screen, null, 6))
        }
        SdkController.handleScreenResult(u, screen, result)
        return Unit
    }

    /**
     * Loading under the store's mutex serializes concurrent loads of the same store.
     */
    private suspend fun runCase7(): Any? {
        val i1 = third as SynchronizedStore
        val mutex = i1.mutex
        return mutex.withLock {
            SynchronizedStore.load(i1)
        }
    }

    /**
     * Foreground handling returns at once when the SDK is disabled. Otherwise it refreshes
     * context, starts a background refresh, renews the link session, syncs pending events and
     * reports the event, in that order, before deciding whether a full refresh may run.
     */
    private suspend fun runCase8(source: String): Any {
        val u = second as SdkController
        if (u.statusHolder.status is GartelorStatus.Disabled) {
            debug(u.logger, "Gartelor.Lifecycle", "Foreground refresh skipped - SDK is disabled")
            return Unit
        }
        u.contextRefresher.refresh(third as Context)
        u.scope.launch(block = RefreshBlock(u, null, 1))
        // The link session is considered only while linked, and is refreshed only when it reports
        // that it needs it.
        if (u.statusHolder.status is GartelorStatus.Linked) {
            val e1 = u.linkSession
            if (e1.shouldRefresh()) {
                e1.refresh()
            }
        }
        u.syncService.syncPending()
        SdkController.reportLifecycle(u, "foreground", source)
        // A full refresh is skipped while an in-app screen is shown or initialization is still
        // running.
        if (u.screenState.activeScreen == null && !u.initializing.get()) {
            // compareAndSet consumes the pending flag, so only one foreground event triggers
            // reinitialize; later ones take the ordinary refresh path.
            if (u.refreshPending.compareAndSet(true, false)) {
                SdkController.reinitialize(u)
            } else {
                u.refresh(false, true, false)
            }
        } else {
            // When a screen is active and initialization is running at the same time, the log
            // names the screen.
            val label = if (u.screenState.activeScreen != null) "in-app screen" else "initialization"
            debug(u.logger, "Gartelor.Lifecycle", "Foreground refresh skipped - $label in progress")
        }
        return Unit
    }

    /**
     * Returns a Result<Uri>. A resolved file becomes a file Uri, and a failure keeps the original
     * exception or falls back to "Unknown error".
     */
    private suspend fun runCase9(): Any {
        val l1 = second as io.bidmachine.rendering.internal.repository.l
        val a2 = third as io.bidmachine.rendering.model.a1
        val result = l1.d(a2)
        val file = result.getOrNull()
        val o3: Result<Uri> = if (file != null) {
            (l1.d.value as io.bidmachine.util.cache.q?)?.g(file, first)
            Result.success(Uri.fromFile(file))
        } else {
            Result.failure(result.exceptionOrNull() ?: Exception("Unknown error"))
        }
        return o3
    }

    /**
     * Returns o3 unchanged whatever the follow-up does. The boolean from io.bidmachine.l2.s
     * decides whether the file is passed on directly or through withContext on the dispatcher from
     * value.a.a().
     */
    private suspend fun runCase10(): Any {
        val q1 = second as io.bidmachine.util.cache.q
        val list = third as List<*>
        val o3 = io.bidmachine.util.cache.q.a(q1, list)
        val file = o3.getOrNull()
        if (file != null) {
            val s1 = io.bidmachine.l2.s(file)
            val h1 = q1.h
            if (!s1) {
                (h1.value as io.bidmachine.util.cache.s).b(file)
            } else {
                val value = h1.value as io.bidmachine.util.cache.s
                withContext(value.a.a(), LaunchBlock(value, file, null, 14))
            }
        }
        return o3
    }

    /**
     * Picks a content type for a finished download and writes an updated record. r1.b is kept when
     * its part before the first '/' is video or image; otherwise e1.c is used when it is video or
     * image; otherwise the type is read from the file header. For example, r1.b "text/html" with
     * e1.c "image/png" yields "image/png".
     */
    private suspend fun runCase11(download: io.bidmachine.util.download.b): Any {
        val h1 = (second as io.bidmachine.util.cache.q).h
        val e1 = third as io.bidmachine.util.cache.e
        var c1: String? = e1.c
        val value = h1.value as io.bidmachine.util.cache.s
        val r1 = value.c(download.b) ?: return Unit
        var b2: String? = r1.b
        // A type with no '/' yields null here, which counts as neither video nor image.
        val s1 = b2?.let { k -> val i2 = k.indexOf('/'); if (i2 != -1) k.substring(0, i2) else null }
        if ("video" != s1) {
            val s2 = b2?.let { k -> val i3 = k.indexOf('/'); if (i3 != -1) k.substring(0, i3) else null }
            if ("image" != s2) {
                val s3 = c1?.let { k -> val i4 = k.indexOf('/'); if (i4 != -1) k.substring(0, i4) else null }
                if ("video" != s3) {
                    val s4 = c1?.let { k -> val i5 = k.indexOf('/'); if (i5 != -1) k.substring(0, i5) else null }
                    if ("image" != s4) {
                        // Neither type names a video or image: detect the type from the file header.
                        val b3 = download.b
                        // At most 16 header bytes are read. A read of -1 (empty file) or a failed
                        // open leaves i1 below 4.
                        var bs = ByteArray(16)
                        var i1 = -1
                        try {
                            i1 = FileInputStream(b3).use { stream -> stream.read(bs) }
                        } catch (e: Exception) {
                            // unreadable file: treated as unknown content below
                        }
                        // Fewer than 4 bytes is too short to test, so it is treated as
                        // octet-stream.
                        c1 = if (i1 >= 4) {
                            if (i1 < 16) {
                                // Trims the array to the bytes actually read, so the checks below
                                // never see the zero padding.
                                bs = bs.copyOf(i1)
                            }
                            // Signatures are tested in this order and the first match wins; a
                            // header that matches none becomes application/octet-stream.
                            if (io.bidmachine.util.r.w(bs, 255, 216, 255)) {
                                "image/jpeg"
                            } else if (io.bidmachine.util.r.w(bs, 137, 80, 78, 71)) {
                                "image/png"
                            } else if (io.bidmachine.util.r.w(bs, 71, 73, 70)) {
                                "image/gif"
                            } else if (io.bidmachine.util.r.w(bs, 82, 73, 70, 70) && io.bidmachine.util.r.v(bs, 87, 69, 66, 80)) {
                                "image/webp"
                            } else if (io.bidmachine.util.r.w(bs, 0, 0, 0, 24, 102, 116, 121, 112, 109, 112, 52)
                                || io.bidmachine.util.r.w(bs, 0, 0, 0, 32, 102, 116, 121, 112, 109, 112, 52)) {
                                "video/mp4"
                            } else if (io.bidmachine.util.r.w(bs, 26, 69, 223, 163)) {
                                "video/webm"
                            } else if (io.bidmachine.util.r.w(bs, 82, 73, 70, 70) && io.bidmachine.util.r.v(bs, 65, 86, 73, 32)) {
                                "video/avi"
                            } else if (io.bidmachine.util.r.w(bs, 73, 68, 51)
                                || io.bidmachine.util.r.w(bs, 255, 251)
                                || io.bidmachine.util.r.w(bs, 255, 243)) {
                                "audio/mpeg"
                            } else if (io.bidmachine.util.r.w(bs, 37, 80, 68, 70)) {
                                "application/pdf"
                            } else if (io.bidmachine.util.r.w(bs, 80, 75, 3, 4)
                                || io.bidmachine.util.r.w(bs, 80, 75, 5, 6)
                                || io.bidmachine.util.r.w(bs, 80, 75, 7, 8)) {
                                "application/zip"
                            } else {
                                "application/octet-stream"
                            }
                        } else {
                            "application/octet-stream"
                        }
                    }
                }
                // Reached whenever r1.b was neither video nor image. b2 takes either e1.c, when
                // that was video or image, or the type read from the header.
                b2 = c1
            }
        }
        (h1.value as io.bidmachine.util.cache.s)
            .e(io.bidmachine.util.cache.r.a(r1, b2, 0L, e1.b, download.a, null, 205))
        return Unit
    }

    /**
     * Returns a failure for an empty list. Otherwise it returns the first url whose cached file
     * already has content, then joins a download already running for any url, and only then starts
     * a new download.
     */
    private suspend fun runCase12(): Any {
        val list = second as List<String>
        val q = third as io.bidmachine.util.cache.q
        if (list.isEmpty()) {
            return Result.failure<Any?>(Exception("Url list is empty"))
        }
        val g1 = q.g
        // Reuse the first url whose cached file already has content.
        val pair1 = list.asSequence()
            .map(CacheFileMapper(q, 5))
            .firstOrNull { item ->
                val pair = item as Pair<*, *>
                (pair.second as File).exists() && (pair.second as File).length() > 0L
            } as Pair<*, *>?
        if (pair1 != null) {
            q.e.b("MediaFileCacheManager", LogMessage(pair1, 26))
            return Result.success(pair1.second)
        }
        // Join a download that is already running for one of the urls.
        var c1: io.bidmachine.util.download.c? = null
        for (s1 in list) {
            val file = q.f(s1) ?: continue
            val b3 = q.b
            // The lookup runs under the download manager's lock so it cannot race an insertion
            // made in the block further down.
            c1 = synchronized(b3.lock) {
                val i1 = b3.activeDownloads as LinkedHashMap<Any?, Any?>
                i1[io.bidmachine.util.download.e(s1, file.path)] as io.bidmachine.util.download.c?
            }
            if (c1 != null) {
                break
            }
        }
        if (c1 != null) {
            // A joined download gets no follow-up block, so the record update from case 11 runs
            // only for downloads started here.
            return q.c(c1, null)
        }
        val g2 = q.g
        if (g2.a.b) {
            q.e.b("MediaFileCacheManager", io.bidmachine.util.cache.h.k)
            q.d(g2)
        }
        // Picks the url to download on the dispatcher from q.d.a(); e1.a is the url used from here
        // on.
        val e1 = withContext(q.d.a(), io.bidmachine.util.cache.p(q, g1, list, null)) as io.bidmachine.util.cache.e
        val a2 = e1.a
        val file = q.f(a2)
        if (file != null) {
            file.parentFile?.mkdirs()
        }
        if (file == null) {
            return Result.failure<Any?>(Exception("Can't create file for media file by url ($a2)"))
        }
        val b2 = q.b
        val options = DownloadOptions(g1.b.b)
        // Check and insert happen under one lock, keyed by url and file path, so two callers for
        // the same target share one download instead of starting two.
        val download = synchronized(b2.lock) {
            val e2 = io.bidmachine.util.download.e(a2, file.path)
            val downloads = b2.activeDownloads as LinkedHashMap<Any?, Any?>
            var existing = downloads[e2] as io.bidmachine.util.download.c?
            if (existing != null) {
                (b2.logger as io.bidmachine.util.log.c)
                    .b("DownloadManager", io.bidmachine.rendering.internal.event.m(a2, 6))
            } else {
                // async starts the download at once in the manager's scope; the deferred is stored
                // before the lock is released.
                val deferred = ((b2.scope as Lazy<*>).value as CoroutineScope)
                    .async(block = DownloadBlock(b2, a2, file, options, e2, null, 5))
                existing = io.bidmachine.util.download.c(a2, deferred)
                downloads[e2] = existing
            }
            existing
        }
        // Case 11 receives q as second and e1 as third, and updates the cache record once the
        // download finishes.
        return q.c(download, SuspendTask(q, e1, 11))
    }

    /**
     * Waits for the manager's initialization before touching the lazy downloader, so no download
     * starts earlier.
     */
    private suspend fun runCase13(): Any {
        val qc1 = first as DownloadManager
        (qc1.initialization as Deferred<*>).await()
        val value = (qc1.downloader as Lazy<*>).value as io.bidmachine.util.download.j
        val s1 = second as String
        val g1 = third as DownloadOptions
        return value.b(s1, g1)
    }

    /**
     * The flag is checked inside the mutex, so concurrent callers are serialized. initialize runs
     * for each caller that still finds initialized false when it gets the lock.
     */
    private suspend fun runCase14(): Any {
        val f = third as LinkSession
        f.mutex.withLock {
            if (!f.initialized) {
                LinkSession.initialize(f)
            }
        }
        return Unit
    }
}
