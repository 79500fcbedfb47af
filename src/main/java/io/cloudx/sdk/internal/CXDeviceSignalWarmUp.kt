/*
 * Runs device-signal warm-up work off the caller's thread, through one coroutine scope backed by a
 * shared pool of four daemon threads. Each public method launches coroutines and returns at once,
 * with no result and no ordering between jobs. cancelPending stops queued and running jobs without
 * cancelling the scope, so later launches still work.
 */
package io.cloudx.sdk.internal

import android.content.Context
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.appsetid.AppSetIdProvider
import io.cloudx.sdk.internal.deviceinfo.MobileCarrierProvider
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.httpclient.WebViewInfoProvider
import io.cloudx.sdk.internal.state.InstallIdProvider
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal object CXDeviceSignalWarmUp {

    private const val KEEP_ALIVE_SECONDS = 10L
    /**
     * Core and maximum sizes are equal and the queue is unbounded, so at most four jobs run at
     * once and the rest wait in the queue.
     */
    private const val WARM_UP_THREADS = 4

    // Small pool of daemon threads whose idle core threads time out as well.
    private val warmUpDispatcher: CoroutineDispatcher =
        ThreadPoolExecutor(
            WARM_UP_THREADS,
            WARM_UP_THREADS,
            KEEP_ALIVE_SECONDS,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(),
            ThreadFactory { runnable ->
                Thread(runnable, "CXSdkWarmUp").apply { isDaemon = true }
            }
        ).apply { allowCoreThreadTimeOut(true) }.asCoroutineDispatcher()

    private val warmUpScope: CoroutineScope = ThreadUtils.createScope("CXSdkWarmUp", warmUpDispatcher)

    /**
     * Cancels only the scope's child jobs; its own Job stays active, so later launches are still
     * accepted.
     */
    fun cancelPending() {
        warmUpScope.coroutineContext.cancelChildren()
    }

    fun execute(block: () -> Unit) {
        warmUpScope.launch { block() }
    }

    // Resolves the user agent on the warm-up pool.
    fun resolveUserAgent(appContext: Context) {
        warmUpScope.launch { UserAgentProvider.instance(appContext).warmUp() }
    }

    // Warms up the WebView info on the warm-up pool.
    fun warmForeground(appContext: Context) {
        warmUpScope.launch { WebViewInfoProvider.instance(appContext).warmUp() }
    }

    // Each device signal is warmed up as its own job on the warm-up pool.
    fun warmImmediate(appContext: Context) {
        // Only seeds the user agent from cache here; resolveUserAgent launches the full warm-up.
        warmUpScope.launch { UserAgentProvider.instance(appContext).seedFromCache() }
        warmUpScope.launch { AdvertisingIdProvider.instance(appContext).warmUp() }
        warmUpScope.launch { AppSetIdProvider.instance(appContext).warmUp() }
        warmUpScope.launch { MobileCarrierProvider.instance(appContext).warmUp() }
        warmUpScope.launch { AppInfoProvider.instance(appContext).warmUp() }
        warmUpScope.launch { InstallIdProvider.instance(appContext).warmUp() }
    }
}
