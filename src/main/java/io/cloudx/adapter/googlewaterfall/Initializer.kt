package io.cloudx.adapter.googlewaterfall

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.MobileAds

import io.cloudx.adapter.googlecommon.GooglePrefetchWorker
import io.cloudx.adapter.googlecommon.PlacementConfig
import io.cloudx.adapter.googlecommon.PlacementFormat
import io.cloudx.adapter.googlecommon.PreloaderRegistry
import io.cloudx.adapter.googlewaterfall.prefetch.AdViewLoader
import io.cloudx.adapter.googlewaterfall.prefetch.GoogleAdSource
import io.cloudx.adapter.googlewaterfall.prefetch.NativeLoader
import io.cloudx.adapter.googlewaterfall.prefetch.adSource
import io.cloudx.adapter.googlewaterfall.prefetch.appOpenPreloaderFacade
import io.cloudx.adapter.googlewaterfall.prefetch.interstitialPreloaderFacade
import io.cloudx.adapter.googlewaterfall.prefetch.rewardedPreloaderFacade
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Keep
internal object Initializer : CloudXAdapterInitializer() {

    private const val APP_ID_META_KEY = "com.google.android.gms.ads.APPLICATION_ID"
    /** Opts Ad Manager apps out of the APPLICATION_ID check. */
    private const val AD_MANAGER_APP_META_KEY = "com.google.android.gms.ads.AD_MANAGER_APP"

    /**
     * Non-fullscreen formats served by the prefetch worker.
     */
    private val WORKER_FORMATS = setOf(
        PlacementFormat.Banner,
        PlacementFormat.Mrec,
        PlacementFormat.Native,
    )

    /**
     * Any calling thread is accepted because the work is launched on ioDispatcher and the worker
     * state is changed on Main.
     */
    override val initThreadRequirement: CloudXAdapterThreadRequirement =
        CloudXAdapterThreadRequirement.ANY

    /**
     * Dispatcher of the init coroutine. Defaults to [Dispatchers.IO]; tests swap in a test dispatcher.
     */
    @VisibleForTesting
    internal var ioDispatcher: CoroutineContext = Dispatchers.IO

    private fun buildAdView(
        context: Context,
        cfg: PlacementConfig,
        source: GoogleAdSource,
    ): BaseAdView {
        // The concrete view type is the source's bannerView(context) product.
        val adView = source.bannerView(context)
        adView.adUnitId = cfg.adUnitId
        // The when is exhaustive; a fullscreen or Native format throws IllegalStateException here.
        adView.adSize = when (cfg.format) {
            PlacementFormat.Banner -> AdSize.BANNER
            PlacementFormat.Mrec -> AdSize.MEDIUM_RECTANGLE
            PlacementFormat.Native,
            PlacementFormat.Interstitial,
            PlacementFormat.Rewarded,
            PlacementFormat.AppOpen,
            -> error("buildAdView called for non-AdView format ${cfg.format}")
        }
        return adView
    }

    /**
     * Invoked after the MobileAds.initialize callback fires.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    internal fun onInitializationComplete(
        context: Context,
        serverExtras: Bundle,
        logger: CloudXLogger,
    ) {
        // With no placements, everything from an earlier init is torn down and the adapter stays
        // idle.
        val placements = getGoogleWaterfallPlacements(serverExtras)
        if (placements.isEmpty()) {
            logger.d("No googleWaterfallPlacements provisioned; adapter idle")
            // Clean up any worker / preloader still running from an earlier init that
            // actually carried placements.
            WorkerHolder.get()?.let {
                logger.w("Existing GooglePrefetchWorker found at init-complete with no placements; shutting down")
                it.shutdown()
                WorkerHolder.set(null)
            }
            PreloaderHolder.get()?.let {
                it.shutdown()
                PreloaderHolder.set(null)
            }
            unwireProcessLifecycle()
            return
        }

        // Shut down any prior registry before replacing it (mirrors the worker).
        PreloaderHolder.get()?.let {
            logger.w("Existing PreloaderRegistry found at init-complete; shutting down before replacing")
            it.shutdown()
        }
        val registry = PreloaderRegistry(
            mapOf(
                PlacementFormat.Interstitial to interstitialPreloaderFacade(),
                PlacementFormat.Rewarded to rewardedPreloaderFacade(),
                PlacementFormat.AppOpen to appOpenPreloaderFacade(),
            ),
            logger,
        )
        // The registry is started before it is published, so any reader of PreloaderHolder sees a
        // started registry.
        registry.startAll(placements)
        PreloaderHolder.set(registry)

        // Only Banner, Mrec and Native reach the worker; fullscreen formats go only to the
        // registry built above.
        val workerPlacements = placements.filter { it.format in WORKER_FORMATS }
        if (workerPlacements.isEmpty()) {
            logger.d("No banner/native placements; GooglePrefetchWorker not started")
            // If a prior init started a worker and this one has none, shut that worker down.
            WorkerHolder.get()?.let {
                logger.w("Existing GooglePrefetchWorker found with no banner/native placements; shutting down")
                it.shutdown()
                WorkerHolder.set(null)
            }
            // With no worker, there is nothing for the process lifecycle to pause or resume.
            unwireProcessLifecycle()
            return
        }
        logger.d("Starting GooglePrefetchWorker with ${workerPlacements.size} placements")
        // SupervisorJob keeps one failing placement job from cancelling the others, and
        // Main.immediate skips a redispatch when already on Main.
        val workerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        // The worker builds a WaterfallAdLoader per placement through this factory.
        // Fullscreen formats are served by the preloader registry, never by the worker.
        val newWorker = GooglePrefetchWorker(
            workerPlacements,
            logger,
            workerScope,
            { config ->
                val source = config.adSource()
                when (config.format) {
                    PlacementFormat.Banner, PlacementFormat.Mrec ->
                        AdViewLoader(buildAdView(context, config, source), logger, source::request)
                    // Native placements get no AdView, so buildAdView is never reached for them.
                    PlacementFormat.Native -> NativeLoader(context, config.adUnitId, logger, source::request)
                    PlacementFormat.Interstitial, PlacementFormat.Rewarded, PlacementFormat.AppOpen ->
                        error("fullscreen format ${config.format} is served from the preloader registry")
                }
            },
        )
        // Shut down any prior worker before replacing it; warn so duplicate-init scenarios
        // are detectable in logs.
        WorkerHolder.get()?.let {
            logger.w("Existing GooglePrefetchWorker found at init-complete; shutting down before replacing")
            // The old worker is shut down before the new one is published, so two workers never
            // run together.
            it.shutdown()
        }
        WorkerHolder.set(newWorker)
        // The worker is started after it is published and before lifecycle wiring, so the first
        // onStart or onStop reaches a running worker.
        newWorker.start()
        wireProcessLifecycle(newWorker)
    }

    /**
     * Holds the [DefaultLifecycleObserver] across `wireProcessLifecycle` and `unwireProcessLifecycle`
     * so we can pair `addObserver` / `removeObserver` calls.
     */
    @Volatile
    private var lifecycleObserver: DefaultLifecycleObserver? = null

    private fun wireProcessLifecycle(worker: GooglePrefetchWorker) {
        // Removing any earlier observer first keeps at most one registered, so a replaced worker
        // is no longer paused or resumed on app foreground/background.
        unwireProcessLifecycle()
        val observer = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                worker.resumeAll()
            }
            override fun onStop(owner: LifecycleOwner) {
                worker.pauseAll()
            }
        }
        // The field is set before the add is handed to runOnMain, so an unwire that follows can
        // find this observer.
        lifecycleObserver = observer
        // LifecycleRegistry is single-writer: marshal add to the main thread explicitly.
        runOnMain { ProcessLifecycleOwner.get().lifecycle.addObserver(observer) }
    }

    internal fun unwireProcessLifecycle() {
        val existing = lifecycleObserver ?: return
        // Clearing the field before removal makes a second unwire return early rather than remove
        // the same observer twice.
        lifecycleObserver = null
        runOnMain {
            // Removal failures are ignored.
            try {
                ProcessLifecycleOwner.get().lifecycle.removeObserver(existing)
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * Runs [block] directly when already on the main thread, otherwise posts it there via [Handler.post].
     */
    private fun runOnMain(block: () -> Unit) {
        // On the main thread the block runs synchronously before returning; from any other thread
        // it only runs later, in post order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block(); return
        }
        Handler(Looper.getMainLooper()).post(block)
    }

    override fun initialize(params: CloudXAdapterInitParams) {
        val context = params.context
        val logger = params.logger
        val listener = params.listener
        val serverExtras = params.serverExtras
        // Singleton adapter (@Keep'd object). Scope matches the worker pattern.
        val initScope = CoroutineScope(SupervisorJob() + ioDispatcher)
        // initialize returns at once; the outcome reaches the caller only through the listener.
        initScope.launch {
            // Pre-condition: validate APPLICATION_ID / AD_MANAGER_APP BEFORE calling
            // MobileAds.initialize, and report `ADAPTER_INVALID_CONFIGURATION` to the listener
            // when both are missing. AD_MANAGER_APP is treated as the Ad Manager opt-out flag.
            val metaData = runCatching {
                context.packageManager.getApplicationInfo(
                    context.packageName, PackageManager.GET_META_DATA
                ).metaData
            }.getOrNull()
            val appId = metaData?.getString(APP_ID_META_KEY)
            // An absent key or null metaData both yield false, so only an explicit true opts out.
            val isAdManagerApp = metaData?.getBoolean(AD_MANAGER_APP_META_KEY, false) == true
            // A blank APPLICATION_ID counts as missing; the Ad Manager flag alone is enough to
            // pass.
            if (appId.isNullOrBlank() && !isAdManagerApp) {
                logger.e(
                    "Google APPLICATION_ID (or AD_MANAGER_APP flag) missing from publisher " +
                        "manifest. See https://developers.google.com/admob/android/quick-start"
                )
                listener.onInitializationFailed(
                    CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toCloudXError(
                        "APPLICATION_ID or AD_MANAGER_APP missing from manifest"
                    )
                )
                return@launch
            }
            // Manifest is valid: report success immediately, without waiting for the
            // MobileAds.initialize callback.
            listener.onInitialized()
            // Re-init drops the prior worker (and its lifecycle observer) and the prior
            // preloader registry before MobileAds.initialize kicks off the new chain.
            // Runs on Main.
            withContext(Dispatchers.Main.immediate) {
                // The teardown happens before MobileAds.initialize starts, so no earlier worker or
                // registry is still live when the new completion callback builds replacements.
                unwireProcessLifecycle()
                WorkerHolder.get()?.let {
                    logger.w("Existing GooglePrefetchWorker found; shutting down before re-init")
                    it.shutdown()
                    WorkerHolder.set(null)
                }
                PreloaderHolder.get()?.let {
                    logger.w("Existing PreloaderRegistry found; shutting down before re-init")
                    it.shutdown()
                    PreloaderHolder.set(null)
                }
            }
            val initStartMs = SystemClock.elapsedRealtime()
            // A throw from MobileAds.initialize is logged instead of crashing; prefetch then stays disabled.
            try {
                MobileAds.initialize(context) { status ->
                    logger.d("MobileAds.initialize complete (${MobileAds.getVersion()}) in ${SystemClock.elapsedRealtime() - initStartMs}ms")
                    // Dispatch onInitializationComplete onto Main so the worker mutation and
                    // lifecycle wiring run on the main thread. `status` is unused.
                    initScope.launch(Dispatchers.Main.immediate) {
                        onInitializationComplete(context, serverExtras, logger)
                    }
                }
            } catch (t: Throwable) {
                logger.e("MobileAds.initialize threw; Google prefetch disabled", t)
            }
        }
    }
}
