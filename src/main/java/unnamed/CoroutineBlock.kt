/*
 * Suspend helpers, each taking the object it acts on as a parameter and doing one coroutine step
 * for it. Several of them serialize their work with a Mutex or a monitor: the state store, the
 * cache lock, the poller and the set of active downloads. Most failures become Result values or
 * log lines instead of being thrown, but updateState rethrows cancellation. The helpers share no
 * state with each other, so call order matters only inside each one.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.Rect

import co.gartelor.sdk.api.GartelorInAppScreenResult
import co.gartelor.sdk.api.GartelorScreen
import co.gartelor.sdk.api.debug
import co.gartelor.sdk.api.error
import co.gartelor.sdk.api.info
import co.gartelor.sdk.api.warning

import io.bidmachine.internal.l1
import io.bidmachine.rendering.internal.d0
import io.bidmachine.rendering.internal.meanbackground.f
import io.bidmachine.rendering.internal.meanbackground.y
import io.bidmachine.t0

import java.io.File
import java.util.concurrent.CancellationException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The same target is passed both as the first constructor argument and as the execute argument.
 * The boolean argument is true exactly when a bitmap was supplied.
 */
internal suspend fun runBitmapTask(
    target: BitmapTarget,
    request: BitmapRequest,
    transformation: BitmapTransformation,
    callback: BitmapCallback,
    bitmap: Bitmap?
): Any? = BitmapTask(target, request.options, 0, target, transformation, callback, bitmap != null).execute(target)

/**
 * Runs the status work without cancellation, then logs how the in-app WebView screen ended.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun sdkControllerAcceptResult(
    controller: SdkController,
    result: GartelorInAppScreenResult,
    screen: GartelorScreen,
    session: ScreenSession,
    callbacks: ScreenCallbacks
) {
    // Under NonCancellable, cancelling the caller does not interrupt this block. Each result below
    // is logged only after the block returns.
    withContext(
        NonCancellable,
        SdkSuspendBlock(controller, session, callbacks, null, 5) as suspend CoroutineScope.() -> Unit
    )
    // The when covers all three result kinds: Failed logs at error level with its reason, and the
    // other two log at info level.
    when (result) {
        is GartelorInAppScreenResult.Completed -> controller.logger.info("Gartelor.WebView", "$screen screen closed by web client, refreshing status...")
        is GartelorInAppScreenResult.Cancelled -> controller.logger.info("Gartelor.WebView", "$screen screen cancelled by user, refreshing status...")
        is GartelorInAppScreenResult.Failed    -> controller.logger.error("Gartelor.WebView", "$screen screen failed: ${result.reason}")
    }
}

/**
 * Applies [transform] to the current state under the store's lock; failures other than
 * cancellation are returned instead of thrown.
 */
internal suspend fun updateState(store: StateStore, transform: (Any?) -> Any?): Result<Any?> =
    store.mutex.withLock {
        // The lock stays held across both the transform and the publish, so concurrent updates
        // cannot read the same old state and overwrite each other.
        try {
            val value = transform(StateStore.current(store))
            // This line is reached only if the transform returned, so a throwing transform leaves
            // the published state unchanged.
            store.publish(value)
            Result.success(value)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it still cancels the caller instead of turning into a
            // failed Result.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

/**
 * Builds one region per corner of [rect], inset by the resolved margin, and processes
 * each region of [bitmap] concurrently.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun CoroutineScope.sampleCornerRegions(
    sampler: y,
    rect: Rect,
    context: CoroutineContext,
    bitmap: Bitmap
): List<Any?>? {
    val spec = sampler.d.c as f
    // An empty rect produces no regions, so awaitAll gets an empty list and the function returns
    // an empty list without launching anything.
    val regions: List<Rect> = if (rect.isEmpty) {
        emptyList()
    } else {
        val corners = EnumUnboxing.values(4)
        val list = ArrayList<Rect>(corners.size)
        for (corner in corners) {
            val resolver = spec.c
            // The inset and the size depend only on the rect and the spec, so every corner gets
            // the same values.
            val inset = resolver.resolve(rect.width(), rect.height(), spec.a)
            val size = resolver.resolve(rect.width(), rect.height(), spec.b)
            // Cases 0 to 3 give the top-left, top-right, bottom-left and bottom-right squares. For
            // rect (0,0,100,80) with inset 5 and size 20, case 0 gives (5,5,25,25) and case 3
            // gives (75,55,95,75).
            val region = when (EnumUnboxing.ordinal(corner)) {
                0 -> {
                    val left = rect.left + inset
                    val top = rect.top + inset
                    Rect(left, top, left + size, size + top)
                }
                1 -> {
                    val right = rect.right - inset
                    val top = rect.top + inset
                    Rect(right - size, top, right, size + top)
                }
                2 -> {
                    val left = rect.left + inset
                    val bottom = rect.bottom - inset
                    Rect(left, bottom - size, size + left, bottom)
                }
                3 -> {
                    val right = rect.right - inset
                    val bottom = rect.bottom - inset
                    Rect(right - size, bottom - size, right, bottom)
                }
                else -> {
                    l1.b()
                    // Any other ordinal makes the whole call return null, even if some regions
                    // were already built.
                    return null
                }
            }
            list.add(region)
        }
        list
    }
    // There is one async per region. awaitAll returns the results in region order, and it throws
    // if any of them fails.
    return regions.map { region ->
        async(context + d0.i.a(), block = t0(sampler, bitmap, region, null, 4) as suspend CoroutineScope.() -> Any?)
    }.awaitAll()
}

/**
 * Mutex is not reentrant, so calling this again with the same mutex inside the block would suspend
 * forever.
 */
internal suspend fun <T> CoroutineScope.withCacheLock(mutex: Mutex, block: suspend CoroutineScope.() -> T): T =
    mutex.withLock { block(this@withCacheLock) }

/**
 * Downloads [url] into [file] once the downloader is ready and drops [key] from the
 * active downloads afterwards, whatever the outcome.
 */
internal suspend fun downloadContent(
    downloader: ContentDownloader,
    url: String,
    file: File,
    listener: DownloadListener,
    key: io.bidmachine.util.download.e
): Result<io.bidmachine.util.download.b> {
    // The finally block removes the key even when the wait or the download throws.
    val result = try {
        downloader.ready.await()
        downloader.engine.value.a(url, file, listener)
    } finally {
        synchronized(downloader.lock) {
            downloader.activeDownloads.remove(key)
        }
    }
    // Both a failed result and a successful null become a failure that keeps the original
    // exception, if there was one, as its cause.
    val content = result.getOrNull()
    return if (content == null) {
        Result.failure(Exception("Failed to download content from url ($url)", result.exceptionOrNull()))
    } else {
        Result.success(content)
    }
}

/**
 * Clears the stored message stream token and reconnects when the account differs from
 * the one the stored state belongs to.
 */
internal suspend fun resetStreamOnAccountChange(poller: MessagePoller, accountId: String?) {
    poller.mutex.withLock {
        // An empty stored id counts as null, so a stored empty id and a null account do not
        // trigger a reset.
        val previous = poller.stateStore.source.read().accountId.ifEmpty { null }
        if (previous != accountId) {
            poller.logger.debug(
                "Gartelor.Poll",
                "Account changed ($previous \u2192 $accountId), clearing message stream token"
            )
            val result = poller.stateStore.update(PollStateUpdate(accountId, 1))
            val error = result.exceptionOrNull()
            // A persist failure is only warned about; the in-memory token is still cleared and
            // reconnect still runs.
            if (error != null) {
                poller.logger.warning("Gartelor.Poll", "Failed to persist cleared token: $error")
            }
            poller.streamToken = null
            poller.tokenReset = true
            poller.reconnect()
        }
    }
}

/**
 * Waits for both jobs, then runs the foreground callback; its failure is logged, not thrown.
 */
internal suspend fun dispatchForeground(
    firstJob: Job?,
    secondJob: Job?,
    tracker: LifecycleTracker,
    value: String
) {
    // Each job is joined in turn, and a null job is skipped.
    firstJob?.join()
    secondJob?.join()
    val error = runCatching { tracker.onForeground(value) }.exceptionOrNull()
    if (error != null) {
        LogHelpers.logFailure("Error in onForeground callback: ", error, tracker.logger, "Gartelor.Lifecycle")
    }
}
