/*
 * Runs an account-linking SDK from start to shutdown. initialize loads the remote linking config,
 * or disables everything through a killswitch when that load fails. It then builds the device
 * identifiers and fetches the first status. Host calls such as startLinking, openInAppScreen and
 * the notification methods first check the current status and report an InvalidState error when it
 * forbids them. Every status change goes through applyStatus under statusMutex, while syncMutex
 * keeps status fetches from overlapping. Lifecycle callbacks re-check the status after external
 * linking or refresh identifiers, and shutDown cancels jobs, closes any shown screen and finally
 * cancels the scope.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import co.gartelor.internal.ApiException
import co.gartelor.internal.ConnectionException
import co.gartelor.internal.ResponseException
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorConfig
import co.gartelor.sdk.api.GartelorError
import co.gartelor.sdk.api.GartelorFeature
import co.gartelor.sdk.api.GartelorInAppScreenResult
import co.gartelor.sdk.api.GartelorLogLevel
import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.GartelorNotAvailableReason
import co.gartelor.sdk.api.GartelorPlacementType
import co.gartelor.sdk.api.GartelorScreen
import co.gartelor.sdk.api.GartelorStatus
import co.gartelor.sdk.api.debug
import co.gartelor.sdk.api.error
import co.gartelor.sdk.api.info
import co.gartelor.sdk.api.verbose
import co.gartelor.sdk.api.warning
import com.safedk.android.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.reflect.KClass

/**
 * Main SDK controller. Holds the current SDK status, resolves identifiers and status
 * against the backend, runs the linking flow and the in-app screens, and tears the
 * subsystems down on shutdown.
 *
 * Concurrency model:
 * - [statusMutex] protects [status] transitions (see [withStatusLock]).
 * - [syncMutex] serialises status fetches ([resolveStatus]) and the check after
 *   returning from linking outside the SDK.
 * - [linkingInProgress] is set when linking was handed to an app or browser outside the SDK.
 * - [reinitializing] is set while [initialize] runs.
 */
internal class GartelorController(
    context: Context,
    internal val scope: CoroutineScope,
    internal val config: GartelorConfig,
    private val configSource: LinkingStrategyManager,
    private val statusFetcher: StatusFetcher,
    internal val syncManager: MessagePoller,
    internal val tracker: AnalyticsEventQueue,
    internal val progressTracker: ProgressTracker,
    private val resolver: StatusResolverBase,
    private val statusResolver: IdentifierResolver,
    private val identityStore: IdentityStore,
    private val headerStore: HttpClient,
    installIdentifier: DeviceIdentifiers,
    private val backendClient: PersistentStore,
    private val dataStore: LinkingStore,
    internal val logger: GartelorLogger,
) {

    /** The linkedAt of a link completed while an in-app screen was shown, reported when it closes. */
    @Volatile
    internal var pendingUrl: String? = null
    /**
     * Last identifiers stored by applyIdentifiers. It stays null until initialize builds them, and
     * while it is null both refreshOnResume and canSyncNow return false.
     */
    @Volatile
    private var identifiers: DeviceIdentifiers? = null
    /**
     * Collection options from the last loaded config. initialize clears this first, so a retry
     * still running stops. refreshOnResume compares it by identity to detect that a reload
     * happened while it was suspended.
     */
    @Volatile
    private var configState: ResolveOptions? = null

    /**
     * The resolveWithRetries loop launched at the end of initialize. A later initialize or
     * shutDown cancels it.
     */
    private var flushJob: Job? = null
    /**
     * Holds the delayed runCompatibilityCheck job, started only when the loaded config lists SDKs.
     * initialize and shutDown cancel it.
     */
    @Volatile
    private var pollingJob: Job? = null
    @Volatile
    internal var linkingMessage: String? = null

    /**
     * Receives Activity lifecycle callbacks once init registers it. resolveActivity falls back to
     * its last resumed Activity.
     */
    private val activityTracker = ActivityTracker(logger)

    /**
     * Maps backend status responses to screen states in every toScreenState call and is also
     * handed to the screen presenter.
     */
    private val statusMapper = DisplayConfig(config.backend)

    /**
     * Its non-null currentScreen is what the first-shown-wins checks and refreshOnResume read to
     * see that an in-SDK screen is up.
     */
    internal val inAppScreens = InAppScreenPresenter(logger, activityTracker, statusMapper)

    /**
     * Supplies the ordered package names tried by the app_or_webview route, plus the logger used
     * for those attempts.
     */
    private val browserLauncher = TrustedPackages(logger)

    /** Single source of truth for SDK status and linking URL; updated through [applyStatus]. */
    @Volatile
    internal var status: SdkScreenState = SdkScreenState(GartelorStatus.NotInitialized)

    /**
     * Builds the full request header map from the identifiers and the disabled features.
     * applyIdentifiers reruns it whenever the identifiers change.
     */
    private val optionsMapper = HeaderMapper(context, config)

    /**
     * Starts from the host config and is replaced by the backend list once the config loads. It
     * feeds both the headers and the message poller.
     */
    @Volatile
    private var disabledFeatures: Set<GartelorFeature> = config.disabledFeatures

    /** The built-in request headers in [ALLOWED_HEADERS], handed to the in-app screens. */
    @Volatile
    private var filteredHeaders: LinkedHashMap<String, String> =
        (optionsMapper.invoke(installIdentifier, config.disabledFeatures) as Map<String, String>)
            .filterTo(LinkedHashMap()) { it.key in ALLOWED_HEADERS }

    /**
     * Passed on as the ALID only when the loaded config asks for one to be generated.
     */
    private val alid = installIdentifier.alid

    private val syncMutex = Mutex()
    /**
     * True for the whole of initialize, including its early-return and failure paths.
     * refreshOnResume backs off while it is set.
     */
    private val reinitializing = AtomicBoolean(false)
    /**
     * Set after a hand-off to an outside app or browser. The lifecycle callback clears it with
     * compareAndSet, so each hand-off triggers the post-linking check at most once.
     */
    private val linkingInProgress = AtomicBoolean(false)

    /**
     * Hands the lifecycle job four callbacks. They are session-change tracking with the current
     * orientation, the one-shot post-linking check, the identifier refresh, and a status fetch.
     * That fetch notifies the host, skips when another fetch holds syncMutex, and keeps network
     * errors to a warning.
     */
    private val screenController: LifecycleJob = LifecycleJob(
        context,
        scope,
        { state ->
            trackSessionChange(
                state,
                if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait",
            )
        },
        { if (linkingInProgress.compareAndSet(true, false)) verifyLinkedStatusAfterExternalLinking() },
        { refreshOnResume() },
        { resolveStatus(false, true, false) },
        logger,
    )

    /**
     * Locks on the tracker so registration here and unregistration in shutDown cannot interleave.
     * Its application field doubles as the registered flag, so a second controller does not
     * register the tracker again.
     */
    init {
        // Register the activity tracker once, if an Application is reachable.
        synchronized(activityTracker) {
            if (activityTracker.application == null) {
                val application = context.applicationContext as? Application
                // Without an Application, only an Activity found in the caller's Context can host
                // screens.
                if (application == null) {
                    debug(activityTracker.logger, "Gartelor.Lifecycle",
                        "No Application available - in-app screens rely on the caller's Context")
                } else {
                    application.registerActivityLifecycleCallbacks(activityTracker)
                    activityTracker.application = application
                }
            }
        }
    }

    private val statusMutex = Mutex()

    companion object {
        // Five waits follow the first attempt, so resolveWithRetries makes at most six refresh
        // attempts over about 30 seconds (1 + 2 + 4 + 8 + 15).
        private val RETRY_DELAYS_MS = listOf(1_000L, 2_000L, 4_000L, 8_000L, 15_000L)

        // Only these keys reach the in-app screens. Any other header the mapper produces stays on
        // the HTTP client only.
        private val ALLOWED_HEADERS = setOf(
            "User-Agent",
            "X-Integration-Key",
            "X-Sdk-Version",
            "X-Sdk-Platform",
            "X-Gaid",
            "X-Asid",
            "X-Adid",
            "X-Afid",
            "X-Tjid",
            "X-Oaid",
            "X-Alid",
            "X-App-Bundle-Id",
            "X-App-Version",
            "X-Os-Version",
            "X-Device-Model",
            "Accept-Language",
            "X-Disabled-Features",
        )

        /** Maps a config fetch failure to the `error` value of the `link_sdk_disabled` event. */
        fun errorCategory(e: Throwable): String {
            // An GartelorError is classified by its cause. An API error maps by its status: 403 to
            // forbidden, 429 to rate_limited, anything else to server.
            val error = (e as? GartelorError)?.cause ?: e
            // The checks run in order, so ResponseException is tested before ApiException. For
            // example, a GartelorError wrapping an ApiException with status 429 yields
            // rate_limited, a bare IOException yields network, and an unrecognised exception
            // yields server.
            return when {
                error is ResponseException -> "decoding"
                error is ApiException -> when (error.statusCode) {
                    403 -> "forbidden"
                    429 -> "rate_limited"
                    else -> "server"
                }
                error is ConnectionException -> "network"
                error is IOException -> "network"
                error is GartelorError.NetworkError -> "network"
                else -> "server"
            }
        }

        // Logs the call, ignores a null intent, then starts the activity. Exceptions from
        // startActivity propagate, and each caller's catch decides the fallback.
        fun safedk_Context_startActivity(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }

    /**
     * Passed to toScreenState as the callback for a status the mapper does not support.
     */
    private fun logUnsupportedStatus() {
        warning(logger, "Gartelor.Lifecycle", "Unsupported status received")
    }

    // --- Notifications ---

    suspend fun startNotificationPolling() {
        // Disabled ignores the call silently. Any other non-Linked status reports InvalidState
        // naming the current status class.
        if (status.status is GartelorStatus.Disabled) return
        if (status.status !is GartelorStatus.Linked) {
            Gartelor.invokeOnError(
                GartelorError.InvalidState(
                    "Operation not allowed: startNotificationPolling requires status Linked, current status is " +
                        status.status::class.simpleName,
                ),
            )
            return
        }
        // Persists the polling choice before starting the poller.
        syncManager.persistPollingFlag(true)
        syncManager.start()
    }

    suspend fun stopNotificationPolling() {
        // Stopping is allowed in every status except Disabled, so a host can turn polling off
        // before linking.
        if (status.status is GartelorStatus.Disabled) return
        syncManager.persistPollingFlag(false)
        syncManager.stop()
    }

    suspend fun fetchNotifications() {
        if (status.status is GartelorStatus.Disabled) return
        if (status.status !is GartelorStatus.Linked) {
            Gartelor.invokeOnError(GartelorError.InvalidState("Operation not allowed: fetchNotifications requires status Linked"))
            return
        }
        syncManager.fetchNow()
    }

    // --- Initialization ---

    /**
     * Loads the remote config, resolves the identifiers and the first status. On a
     * config failure the killswitch disables the SDK.
     */
    suspend fun initialize() {
        // Set first so a concurrent refreshOnResume stops while identifiers and config are being
        // replaced.
        reinitializing.set(true)
        // Clearing the options makes refreshOnResume and canSyncNow return false until the new
        // config is stored.
        configState = null
        flushJob?.cancel()
        pollingJob?.cancel()

        // Declared outside the try so the finally block starts the compatibility check only when
        // the config listed SDKs.
        var knownSdks: Map<String, String>? = null
        try {
            config.backend.url?.let {
                warning(logger, "Gartelor.Lifecycle",
                    "Custom backend in use: $it. Keep it out of release builds.")
            }
            // Drop the messages cursor and queued events of a different backend.
            val backendReset = isBackendChanged(backendClient, dataStore, config.backend)
            // A success holding true means state tied to another backend was dropped. A failure is
            // only logged, and start-up continues.
            if (backendReset.getOrNull() == true) {
                info(logger, "Gartelor.Lifecycle",
                    "Backend changed - dropped the messages cursor and the queued events")
            }
            backendReset.exceptionOrNull()?.let {
                warning(logger, "Gartelor.Lifecycle",
                    "Failed to drop another backend's state, retrying on the next start: $it")
            }
            val accountId = config.accountId
            // dropBackendState runs on the poller's own dispatcher.
            withContext(syncManager.dispatcher) {
                syncManager.dropBackendState(accountId)
            }

            val configResult = configSource.fetchAndStoreLinkingStrategy()
            val configError = configResult.exceptionOrNull()
            // On failure the killswitch disables the SDK. The finally block still runs, but
            // canSyncNow is false because configState is null, and knownSdks is null, so no job
            // starts.
            if (configError != null) {
                activateKillswitch(configError)
                return
            }
            val fetched = configResult.getOrThrow()
            info(logger, "Gartelor.Lifecycle", "Config loaded successfully")
            tracker.startPeriodicSending()

            syncManager.setServerInterval(fetched.pollingIntervalSeconds)
            disabledFeatures = toFeatureSet(fetched.disabledFeatures)
            syncManager.disabledFeatures = disabledFeatures
            // An empty map counts as absent, so no compatibility check is scheduled.
            knownSdks = fetched.compatibilityCheck?.android?.takeIf { it.isNotEmpty() }

            val options = fetched.opportunisticIdCollection
            configState = options
            // An ALID persistence failure is only logged and the ALID is still used. Cancellation
            // is rethrown so the coroutine still stops.
            val resolvedAlid = if (fetched.alid.generate) {
                val storeLogger = identityStore.logger
                try {
                    AlidPersistence.from(identityStore.context, storeLogger).persist()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    warning(storeLogger, "Gartelor.Lifecycle", "ALID persistence failed: ${e.message}")
                }
                alid
            } else {
                null
            }

            val resolved = statusResolver.buildIdentifiers(config, options, resolvedAlid)
            applyIdentifiers(resolved)
            // With no identifiers at all, the status becomes NotAvailable without a backend call
            // and the host gets an InvalidState error. No session_start is sent in this case.
            if (resolved.isEmpty) {
                warning(logger, "Gartelor.Lifecycle",
                    "No device or partner identifiers available after applying collection settings")
                applyStatus(
                    SdkScreenState(GartelorStatus.NotAvailable(GartelorNotAvailableReason.UNKNOWN)),
                    false,
                    null,
                )
                Gartelor.invokeOnError(
                    GartelorError.InvalidState("Operation not allowed: No device or partner identifiers available"),
                )
            } else {
                // The first fetch reports network errors to the host and does not notify state
                // changes. It is skipped if another fetch already holds syncMutex.
                resolveStatus(true, false, false)
                sendSessionStart()
            }
        } finally {
            reinitializing.set(false)
            // Retries start only when the identifiers still need resolution and the SDK is not
            // Disabled.
            if (canSyncNow()) {
                flushJob = scope.launch { resolveWithRetries() }
            }
            knownSdks?.let { sdks ->
                pollingJob = scope.launch { runCompatibilityCheck(sdks) }
            }
        }
    }

    /** Re-resolves the identifiers with the backoff delays of [RETRY_DELAYS_MS]. */
    suspend fun resolveWithRetries() {
        // refreshOnResume returns true only while the identifiers are still incomplete, and the
        // loop stops at the first false. For example, if identifiers resolve after the 2 s wait,
        // the loop ends after three attempts.
        if (!refreshOnResume()) return
        for (delayMs in RETRY_DELAYS_MS) {
            delay(delayMs)
            if (!refreshOnResume()) return
        }
    }

    /**
     * Fetches fresh identifiers while they still need resolving. Returns true when a
     * later retry is still needed.
     */
    suspend fun refreshOnResume(): Boolean {
        val current = identifiers ?: return false
        val options = configState ?: return false
        // A Linked or Disabled SDK has nothing left to resolve, and initialize owns the
        // identifiers while it runs.
        if (reinitializing.get() || status.status is GartelorStatus.Disabled || status.status is GartelorStatus.Linked) {
            return false
        }
        if (!statusResolver.needsResolution(current, options)) return false

        // fillMissingIds can suspend, so the identity checks below catch initialize having swapped
        // either value in the meantime.
        val fresh = statusResolver.fillMissingIds(current, options)
        // Identifiers or config were replaced meanwhile.
        if (identifiers !== current || configState !== options) return false
        // Nothing new was found but resolution is still needed, so another retry is requested.
        if (fresh == current) return true
        applyIdentifiers(fresh)

        // The fetch is skipped while a screen is shown or external linking is pending. Otherwise
        // it runs after the new headers are stored, waits for any running fetch, notifies state
        // and keeps network errors to warnings.
        if (inAppScreens.currentScreen == null && !linkingInProgress.get()) {
            resolveStatus(false, true, true)
        }
        return statusResolver.needsResolution(fresh, options)
    }

    /**
     * Killswitch after a failed config fetch: reports it, disables the SDK and
     * stops polling and event sending.
     */
    suspend fun activateKillswitch(e: Throwable) {
        // Idempotent: a second config failure while already Disabled neither re-tracks nor
        // re-reports.
        if (status.status is GartelorStatus.Disabled) return
        // The disable event is queued before periodic sending is stopped below.
        trackSdkDisabled(e)
        error(logger, "Gartelor.Lifecycle", "Config fetch failed - killswitch activated: $e")
        applyStatus(SdkScreenState(GartelorStatus.Disabled), false, null)
        syncManager.stop()
        tracker.stopPeriodicSending()
        Gartelor.invokeOnError(GartelorError.SdkDisabled())
    }

    suspend fun trackSdkDisabled(e: Throwable) {
        try {
            // A failure to classify or enqueue is logged and swallowed, so the killswitch still
            // proceeds. Cancellation is rethrown.
            val category = errorCategory(e)
            tracker.addEvent("link_sdk_disabled", buildJsonObject {
                put("reason", "config_fetch_failed")
                put("error", category)
            })
        } catch (ce: CancellationException) {
            throw ce
        } catch (ex: Exception) {
            error(logger, "Gartelor.Lifecycle", "Failed to enqueue link_sdk_disabled: $ex")
        }
    }

    // --- Linking ---

    suspend fun startLinking(context: Context, placement: GartelorPlacementType) {
        if (status.status is GartelorStatus.Disabled) {
            Gartelor.invokeOnError(GartelorError.SdkDisabled())
            return
        }
        // An unknown or missing strategy falls back to system_browser. The configured value is
        // still reported as strategy_configured.
        val linkingStrategy = configSource.getLinkingStrategy()
        val route = when (linkingStrategy) {
            "system_browser", "webview", "app_or_webview" -> linkingStrategy
            else -> "system_browser"
        }

        // Reads status once, so the Eligible check and the linking URL come from the same
        // snapshot.
        val state = status
        val current = state.status
        if (current !is GartelorStatus.Eligible) {
            val msg = "startLinking requires status Eligible, current status is ${current::class.simpleName}"
            debug(logger, "Gartelor.Linking", msg)
            Gartelor.invokeOnError(GartelorError.InvalidState("Operation not allowed: $msg"))
            return
        }
        val linkingUrl = state.linkingUrl
        // Eligible without a URL is tracked as link_failed with reason unknown and reported
        // through onLinkFailed rather than onError.
        if (linkingUrl == null) {
            debug(logger, "Gartelor.Linking", "startLinking called but no linking URL is available")
            tracker.addEvent("link_failed", buildJsonObject { put("reason", "unknown") })
            Gartelor.invokeOnLinkFailed(
                GartelorError.LinkingError("Account linking failed: startLinking called but no linking URL is available"),
            )
            return
        }

        // A fresh click id for each attempt, placed in the URL and in the log lines.
        val clickId = UUID.randomUUID()
        val url = LinkingUrlBuilder.build(
            linkingUrl,
            clickId,
            PlacementLinkParams(placement, SdkConfigChecks.buildMetaPairs(config)),
            config.accountId,
        )
        val appOrWebview = route == "app_or_webview"

        // Try the known app packages first.
        var openedInApp = false
        // Each package, in browserLauncher's order, gets a VIEW intent targeted at it. The first
        // one that starts without a RuntimeException wins.
        if (appOrWebview) {
            val packagesLogger = browserLauncher.logger
            val uri = try {
                Uri.parse(url)
            } catch (e: Exception) {
                debug(packagesLogger, "Gartelor.Linking", "Could not parse the linking URL: $e")
                null
            }
            if (uri != null) {
                for (packageName in browserLauncher.packageNames) {
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    val packageIntent = intent.setPackage(packageName)
                    val failure = try {
                        safedk_Context_startActivity(context, packageIntent)
                        null
                    } catch (e: RuntimeException) {
                        e
                    }
                    if (failure == null) {
                        info(packagesLogger, "Gartelor.Linking", "Linking opened in $packageName")
                        openedInApp = true
                        break
                    }
                    debug(packagesLogger, "Gartelor.Linking", "$packageName did not take the linking URL ($failure)")
                }
            }
        }

        // Success in a known app marks external linking so the return is verified later. It is
        // tracked as route app with detail package.
        if (openedInApp) {
            info(logger, "Gartelor.Linking", "Opening the Freecash app (placement=$placement, clickId=$clickId)")
            linkingInProgress.set(true)
            trackLinkStarted(linkingStrategy, route, placement, 1, 1, true)
            return
        }

        // After normalisation only system_browser reaches here. linkingInProgress is set only if
        // some app actually took the URL.
        if (route != "webview" && !appOrWebview) {
            info(logger, "Gartelor.Linking", "Opening system browser (placement=$placement, clickId=$clickId)")
            trackLinkStarted(linkingStrategy, route, placement, 3, 0, null)
            tracker.addEvent("link_browser_opened", EmptyJsonHolder.EMPTY)
            linkingInProgress.set(openLinkingUrl(context, url))
            return
        }

        // Another in-SDK screen is already shown: the first one wins.
        if (inAppScreens.currentScreen != null) {
            debug(logger, "Gartelor.WebView",
                "${GartelorScreen.LINKING} requested while another in-app screen is already active - not shown")
            return
        }
        // A null Activity has already been reported to the host by resolveActivity.
        val activity = resolveActivity(context, GartelorScreen.LINKING) ?: return
        info(logger, "Gartelor.Linking", "Opening WebView (placement=$placement, clickId=$clickId)")
        // Tracked as route webview. For app_or_webview the detail records that no app took the
        // URL, with fc_app_installed false.
        trackLinkStarted(
            linkingStrategy,
            route,
            placement,
            2,
            if (appOrWebview) 2 else 0,
            if (appOrWebview) false else null,
        )
        // The callbacks, in order, are: shown, dismissed with a result (null mapped to Cancelled),
        // closed, a mid-session status sync launched on the scope, and a mark that linking went
        // outside the SDK.
        inAppScreens.present(
            activity,
            GartelorScreen.LINKING,
            url,
            filteredHeaders,
            { notifyScreenShown(GartelorScreen.LINKING) },
            { result ->
                onScreenDismissed(GartelorScreen.LINKING, result)
                handleLinkingResult(result ?: GartelorInAppScreenResult.Cancelled)
            },
            { onScreenClosed(GartelorScreen.LINKING) },
            { scope.launch { syncStatusDuringWebView() } },
            { linkingInProgress.set(true) },
        )
    }

    /**
     * Picks the Activity an in-SDK screen is shown over: the one in the caller's
     * [Context] chain, else the last resumed Activity the tracker saw. Reports an
     * error and returns null when neither is usable.
     */
    suspend fun resolveActivity(context: Context, screen: GartelorScreen): Activity? {
        // Unwraps ContextWrapper layers until an Activity is found. A Context chain without one
        // leaves fromContext null.
        var current: Context = context
        var fromContext: Activity? = null
        while (current is ContextWrapper) {
            if (current is Activity) {
                fromContext = current
                break
            }
            current = current.baseContext
        }

        // An Activity counts only if isUsableForOverlay accepts it. The tracked fallback is used
        // only while the tracker reports it resumed.
        var activity: Activity? = fromContext?.takeIf { it.isUsableForOverlay() }
        if (activity == null) {
            val reference = activityTracker.current
            val tracked = if (activityTracker.resumed && reference != null) {
                reference.get()?.takeIf { it.isUsableForOverlay() }
            } else {
                null
            }
            if (tracked != null) {
                warning(
                    activityTracker.logger,
                    "Gartelor.WebView",
                    "No usable Activity in the supplied Context - falling back to ${tracked.javaClass.name}. " +
                        "Pass the host Activity (Unity: UnityPlayer.currentActivity) to control where screens open.",
                )
                activity = tracked
            }
        }

        // Neither source worked: the host gets InvalidState and the caller receives null.
        if (activity == null) {
            val message = "$screen needs a foreground Activity: pass the host Activity as the context " +
                "(Unity: UnityPlayer.currentActivity)"
            error(logger, "Gartelor.WebView", message)
            Gartelor.invokeOnError(GartelorError.InvalidState("Operation not allowed: $message"))
        }
        return activity
    }

    /**
     * Opens an in-SDK screen when the status is one of [allowedStatuses] and
     * [urlProvider] yields a URL; otherwise only logs. [closedEvent] is tracked when
     * the screen goes away without its dismiss callback having run.
     */
    suspend fun openInAppScreen(
        context: Context,
        screen: GartelorScreen,
        allowedStatuses: Set<KClass<out GartelorStatus>>,
        urlProvider: (SdkScreenState) -> String?,
        openedEvent: Event,
        closedEvent: Event,
    ) {
        if (status.status is GartelorStatus.Disabled) {
            debug(logger, "Gartelor.WebView", "$screen requested but SDK is disabled - no-op")
            return
        }
        val state = status
        val current = state.status
        // Compares exact classes, so a subclass of an allowed status class is not accepted.
        if (current::class !in allowedStatuses) {
            val allowed = allowedStatuses.joinToString(transform = { it.simpleName.orEmpty() })
            debug(
                logger, "Gartelor.WebView",
                "$screen requires status in [$allowed], current status is ${current::class.simpleName} - no-op",
            )
            return
        }
        val url = urlProvider(state)
        if (url == null) {
            debug(logger, "Gartelor.WebView", "$screen requested but no URL is currently available - no-op")
            return
        }
        // First-shown wins: a request while another in-SDK screen is shown is dropped.
        if (inAppScreens.currentScreen != null) {
            debug(
                logger, "Gartelor.WebView",
                "$screen requested while another in-app screen is already active - not shown",
            )
            return
        }
        val activity = resolveActivity(context, screen) ?: return

        val clickId = UUID.randomUUID()
        // Screens other than linking carry no placement parameters.
        val screenUrl = LinkingUrlBuilder.build(url, clickId, LinkParams.NONE, config.accountId)
        // Tracked before presenting, so the finally block can pair it with a closed event even if
        // present throws or is cancelled.
        tracker.addEvent(openedEvent.name, openedEvent.payload())

        info(logger, "Gartelor.WebView", "Opening $screen WebView")
        // Set by the dismiss callback so the closed event is tracked exactly once.
        var closedEventTracked = false
        try {
            inAppScreens.present(
                activity,
                screen,
                screenUrl,
                filteredHeaders,
                { notifyScreenShown(screen) },
                { result ->
                    closedEventTracked = true
                    tracker.addEvent(closedEvent.name, closedEvent.payload())
                    onScreenDismissed(screen, result)
                },
                { onScreenClosed(screen) },
                { scope.launch { syncStatusDuringWebView() } },
                { linkingInProgress.set(true) },
            )
        } finally {
            if (!closedEventTracked) {
                // NonCancellable lets the closed event be queued even when this coroutine was
                // cancelled.
                withContext(NonCancellable) {
                    tracker.addEvent(closedEvent.name, closedEvent.payload())
                }
            }
        }
    }

    /**
     * Opens the linking URL in an app other than a browser, falling back to the
     * system browser. Returns whether anything could open it.
     */
    suspend fun openLinkingUrl(context: Context, url: String): Boolean {
        // The first attempt asks for a handler other than a browser on API 30 and above. Below
        // that the flag is 0, so this intent may already open a browser.
        val uri = Uri.parse(url)
        val appIntent = Intent(Intent.ACTION_VIEW, uri)
        appIntent.addCategory(Intent.CATEGORY_BROWSABLE)
        appIntent.flags = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER else 0) or
            Intent.FLAG_ACTIVITY_NEW_TASK
        val appFailure = try {
            safedk_Context_startActivity(context, appIntent)
            null
        } catch (e: RuntimeException) {
            e
        }
        if (appFailure == null) {
            return true
        }
        info(logger, "Gartelor.Linking", "Freecash app not available ($appFailure), falling back to system browser")

        // Fallback intent with no browser restriction.
        val browserIntent = Intent(Intent.ACTION_VIEW, uri)
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE)
        browserIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        val browserFailure = try {
            safedk_Context_startActivity(context, browserIntent)
            null
        } catch (e: RuntimeException) {
            e
        }
        if (browserFailure == null) {
            return true
        }

        // Both attempts threw: the failure is tracked and reported as a link failure, and false
        // leaves linkingInProgress unset.
        error(logger, "Gartelor.Linking", "No app could open the linking URL: $browserFailure")
        tracker.addEvent("link_failed", buildJsonObject { put("reason", "browser_open_failed") })
        Gartelor.invokeOnLinkFailed(
            GartelorError.LinkingError("Account linking failed: the linking URL could not be opened"),
        )
        return false
    }

    /** Reports the terminal result of the linking screen to the host. */
    suspend fun handleLinkingResult(result: GartelorInAppScreenResult) {
        // Results arriving after the scope is cancelled are dropped, and nothing is reported once
        // the link is already Linked.
        if (!scope.isActive) return
        if (status.status is GartelorStatus.Linked) return

        when (result) {
            is GartelorInAppScreenResult.Completed -> return
            is GartelorInAppScreenResult.Cancelled -> {
                tracker.addEvent("link_failed", buildJsonObject { put("reason", "user_cancelled") })
                Gartelor.invokeOnLinkCancelled()
            }
            is GartelorInAppScreenResult.Failed -> {
                tracker.addEvent("link_failed", buildJsonObject { put("reason", "load_failed") })
                Gartelor.invokeOnLinkFailed(
                    GartelorError.LinkingError("Account linking failed: ${result.reason}"),
                )
            }
        }
    }

    /**
     * Runs without cancellation so the host hears about a shown screen even if the calling
     * coroutine is cancelled.
     */
    suspend fun notifyScreenShown(screen: GartelorScreen): Result<Unit> =
        withContext(NonCancellable) {
            Gartelor.invokeOnScreenPresented(screen)
        }

    suspend fun onScreenDismissed(screen: GartelorScreen, result: GartelorInAppScreenResult?) {
        Gartelor.invokeOnScreenDismissed(screen, result ?: GartelorInAppScreenResult.Cancelled)
        // A link completed while the screen was shown is reported after the dismissal; pendingUrl
        // is cleared under the status lock.
        val linkedAt = withStatusLock { pendingUrl.also { pendingUrl = null } }
        if (linkedAt != null) Gartelor.invokeOnLinkCompleted(linkedAt)
    }

    /** Refreshes the status from the backend after an in-SDK screen was closed. */
    suspend fun onScreenClosed(screen: GartelorScreen) {
        // Applies the result with notification to the host. Unlike resolveStatus, it does not take
        // syncMutex.
        val result = statusFetcher.fetch()
        if (result.isSuccess) {
            val response = result.getOrThrow()
            val newState = toScreenState(response, statusMapper, ::logUnsupportedStatus)
            val linkUrl = response.linkUrl()
            applyStatus(newState, true, if (linkUrl != null) normalizeLinkingUrl(linkUrl) else null, response.p)
            info(logger, "Gartelor.WebView", "$screen closed, status refreshed: ${status.status}")
        }
        val e = result.exceptionOrNull()
        if (e != null) {
            // Network failures are logged as warnings and not passed to the host. All other
            // failures are errors and are reported.
            val networkError = e is ConnectionException
            logger.log(
                if (networkError) GartelorLogLevel.WARNING else GartelorLogLevel.ERROR,
                "Gartelor.WebView",
                "$screen closed, status refresh failed: $e",
            )
            if (!networkError) {
                Gartelor.invokeOnError(toGartelorError(e))
            }
        }
    }

    /**
     * Failures here are only logged, never passed to the host.
     */
    suspend fun syncStatusDuringWebView() {
        val result = statusFetcher.fetch()
        if (result.isSuccess) {
            val response = result.getOrThrow()
            val newState = toScreenState(response, statusMapper, ::logUnsupportedStatus)
            val linkUrl = response.linkUrl()
            applyStatus(newState, true, if (linkUrl != null) normalizeLinkingUrl(linkUrl) else null, response.p)
            info(logger, "Gartelor.WebView", "Status synced during WebView session")
        }
        val e = result.exceptionOrNull()
        if (e != null) {
            logger.log(
                if (e is ConnectionException) GartelorLogLevel.WARNING else GartelorLogLevel.ERROR,
                "Gartelor.WebView",
                "Status sync during WebView session failed: $e",
            )
        }
    }

    /** Checks the linked status after the user comes back from linking outside the SDK. */
    suspend fun verifyLinkedStatusAfterExternalLinking() {
        // Holding syncMutex makes a non-waiting resolveStatus skip while this runs and a waiting
        // one queue behind it.
        syncMutex.withLock {
            info(logger, "Gartelor.Linking", "Back from linking outside the SDK - verifying linked status")
            // Success, including the early success after the scope was cancelled, ends here. Only
            // a failed fetch is tracked as link_failed.
            val failure = fetchPostLinkingStatus().exceptionOrNull() ?: return
            tracker.addEvent("link_failed", buildJsonObject { put("reason", "state_fetch_failed") })
            if (failure !is ConnectionException) {
                Gartelor.invokeOnError(toGartelorError(failure))
            }
        }
    }

    suspend fun fetchPostLinkingStatus(): Result<Unit> {
        val result = statusFetcher.fetch()
        // A cancelled scope counts as success, so nothing is applied, tracked or reported after
        // shutdown.
        if (!scope.isActive) {
            return Result.success(Unit)
        }
        val e = result.exceptionOrNull()
        if (e != null) {
            logger.log(
                if (e is ConnectionException) GartelorLogLevel.WARNING else GartelorLogLevel.ERROR,
                "Gartelor.Linking",
                "Post-linking status fetch failed: $e",
            )
            return Result.failure(e)
        }
        val response = result.getOrThrow()
        val newState = toScreenState(response, statusMapper, ::logUnsupportedStatus)
        val linkUrl = response.linkUrl()
        applyStatus(newState, true, if (linkUrl != null) normalizeLinkingUrl(linkUrl) else null, response.p)
        info(logger, "Gartelor.Linking", "Post-linking status: ${status.status}")
        return Result.success(Unit)
    }

    // --- Telemetry ---

    suspend fun sendSessionStart() {
        val configuration = screenController.context.resources.configuration
        val orientation = if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"

        // Detected SDKs are computed once and cached.
        var detected = KnownSdks.detected
        if (detected == null) {
            val present = LinkedHashMap<String, String>()
            for ((name, className) in KnownSdks.classNames) {
                try {
                    Class.forName(className, false, SdkDetector::class.java.classLoader)
                } catch (t: Throwable) {
                    continue
                }
                present[name] = className
            }
            detected = present.keys.toList()
            KnownSdks.detected = detected
        }
        tracker.addEvent("session_start", SessionStartEvent(orientation, detected).payload)

        // link_url_preflight is sent only when buildMetaPairs yields entries.
        val preflight = SdkConfigChecks.buildMetaPairs(config).takeIf { it.isNotEmpty() }
        if (preflight != null) {
            tracker.addEvent(
                "link_url_preflight",
                buildJsonObject { for ((key, value) in preflight) put(key, value) },
            )
        }
    }

    suspend fun trackSessionChange(state: String?, orientation: String) {
        tracker.addEvent("session_change", buildJsonObject {
            put("state", state)
            put("orientation", orientation)
        })
    }

    /**
     * [route]: 1 app, 2 webview, 3 browser. [routeDetail]: 0 none, 1 package,
     * 2 no app fallback.
     */
    suspend fun trackLinkStarted(
        strategy: String?,
        fallbackStrategy: String,
        placement: GartelorPlacementType,
        route: Int,
        routeDetail: Int,
        fcAppInstalled: Boolean?,
    ) {
        // route must be 1 to 3 and routeDetail 0 to 2. Other values throw from inside the builder,
        // so the event is not queued. routeDetail 0 and a null fcAppInstalled are written as JSON
        // null.
        val placementString = placement.value
        tracker.addEvent("link_started", buildJsonObject {
            put("strategy_configured", strategy)
            put("strategy", fallbackStrategy)
            put("placement", placementString)
            put("route", when (route) {
                1 -> "app"
                2 -> "webview"
                3 -> "browser"
                else -> throw NullPointerException()
            })
            put("route_detail", when (routeDetail) {
                0 -> null
                1 -> "package"
                2 -> "no_app_fallback"
                else -> throw NullPointerException()
            })
            put("fc_app_installed", fcAppInstalled)
        })
    }

    /** Reports which of [knownSdks] are present, 30 seconds after start. */
    suspend fun runCompatibilityCheck(knownSdks: Map<String, String>) {
        // Waits 30 s, then gives up if the SDK became Disabled or is still NotInitialized.
        delay(30_000L)
        if (status.status is GartelorStatus.Disabled || status.status is GartelorStatus.NotInitialized) {
            return
        }
        val present = LinkedHashMap<String, String>()
        for ((name, className) in knownSdks) {
            try {
                Class.forName(className, false, SdkDetector::class.java.classLoader)
            } catch (t: Throwable) {
                continue
            }
            present[name] = className
        }
        // Sorted so the reported list does not depend on map order.
        val sdks = present.keys.toList().sorted()
        // Stops here if cancelled during the class scan, before anything is logged or queued.
        currentCoroutineContext().ensureActive()
        debug(logger, "Gartelor.Lifecycle",
            "Compatibility check: ${sdks.size} known SDK(s) present [${sdks.joinToString(", ")}]")
        tracker.addEvent("link_sdk_compatibility", LinkSdkCompatibility(sdks.map { LinkCompatibleSdksList(it, null) }).payload)
    }

    // --- Status ---

    /**
     * Stores [newState] under the status lock through [LinkStateUpdate], which drops an answer
     * older than the newest applied one ([p]) and notifies the host only of a real change (a
     * raw-reason drift goes to onRawReasonChanged). A refresh ([notifyState]) may report a
     * completed link.
     */
    suspend fun applyStatus(newState: SdkScreenState, notifyState: Boolean, linkingUrl: String?, p: String? = null) {
        // The normalized linking URL travels in the state that startLinking reads.
        val state = if (linkingUrl != null) newState.copy(linkingUrl = linkingUrl) else newState
        // LinkStateUpdate receives this controller so it can change status and pendingUrl while
        // the lock is held.
        withStatusLock { LinkStateUpdate(this, p, state, state.status, notifyState).invoke() }
    }

    /**
     * Fetches and applies the status. Network errors only log a warning unless
     * [reportNetworkErrors] is set; other errors are reported to the host.
     */
    suspend fun syncStatus(
        successMsg: String,
        errorMsg: String,
        reportNetworkErrors: Boolean,
        notifyState: Boolean,
    ) {
        val result = statusFetcher.fetch()
        if (result.isSuccess) {
            val response = result.getOrThrow()
            val newState = toScreenState(response, statusMapper, ::logUnsupportedStatus)
            val linkUrl = response.linkUrl()
            applyStatus(newState, notifyState, if (linkUrl != null) normalizeLinkingUrl(linkUrl) else null, response.p)
            info(logger, "Gartelor.Linking", "$successMsg: ${status.status}")
        }
        val e = result.exceptionOrNull()
        if (e != null) {
            // For example, a ConnectionException with reportNetworkErrors false is only a warning.
            // The same error with the flag true, or any other error, is logged as an error and
            // sent to onError.
            val warningOnly = e is ConnectionException && !reportNetworkErrors
            logger.log(
                if (warningOnly) GartelorLogLevel.WARNING else GartelorLogLevel.ERROR,
                "Gartelor.Linking",
                "$errorMsg: $e",
            )
            if (!warningOnly) {
                Gartelor.invokeOnError(toGartelorError(e))
            }
        }
    }

    /** Runs [block] under [statusMutex], not cancellable; calls must not nest. */
    suspend fun <T> withStatusLock(block: suspend () -> T): T {
        // A nested call inside block would wait on statusMutex it already holds. The marker in the
        // context makes it fail with IllegalStateException instead.
        check(currentCoroutineContext()[StatusLockMarker] == null) {
            "withStatusLock is not re-entrant"
        }
        // The caller's Job is passed to the mutex as lock owner.
        val owner = currentCoroutineContext()[Job]
        return statusMutex.withLock(owner) {
            // NonCancellable lets block finish once the lock is taken, so a status update is never
            // left half applied.
            withContext(NonCancellable + StatusLockMarker) { block() }
        }
    }

    /**
     * Fetches the status unless it is Blocked or Disabled. With [wait] the call
     * waits for a running fetch; otherwise it returns when one is running.
     */
    suspend fun resolveStatus(
        reportNetworkErrors: Boolean,
        notifyState: Boolean,
        wait: Boolean,
    ) {
        // With wait the call suspends until syncMutex is free. Without it the call returns at once
        // if a fetch or post-linking check holds the lock.
        if (wait) {
            syncMutex.lock()
        } else if (!syncMutex.tryLock()) {
            return
        }
        try {
            val current = status.status
            // Blocked and Disabled stop fetching here, and the finally block still releases the
            // lock.
            if (current is GartelorStatus.Blocked || current is GartelorStatus.Disabled) return

            syncStatus("Status resolved", "State fetch failed", reportNetworkErrors, notifyState)
        } finally {
            syncMutex.unlock()
        }
    }

    fun toFeatureSet(backendTokens: List<String>?): Set<GartelorFeature> {
        // A missing list keeps the host's configured set. Otherwise the backend list replaces it
        // entirely, so an empty list yields an empty set and re-enables every feature the host
        // disabled.
        if (backendTokens == null) return config.disabledFeatures
        val unknown = backendTokens.filter { GartelorFeature.fromString(it) == null }
        if (unknown.isNotEmpty()) {
            warning(
                logger, "Gartelor.Lifecycle",
                "Ignoring disabled feature(s) this SDK version does not know: $unknown",
            )
        }
        return backendTokens.mapNotNull { GartelorFeature.fromString(it) }.toSet()
    }

    // --- Header management ---

    fun applyIdentifiers(fetched: DeviceIdentifiers) {
        // Stores the identifiers, then rebuilds both the full headers for the HTTP client and the
        // filtered copy for screens from the current disabledFeatures.
        identifiers = fetched
        val merged = optionsMapper.invoke(fetched, disabledFeatures) as Map<String, String>
        headerStore.defaultHeaders = merged
        filteredHeaders = merged.filterTo(LinkedHashMap()) { it.key in ALLOWED_HEADERS }
    }

    /**
     * Same preconditions as refreshOnResume's early checks, without the status-fetch side effects.
     * initialize uses it to decide whether to start retries.
     */
    fun canSyncNow(): Boolean {
        val current = identifiers ?: return false
        val options = configState ?: return false
        return status.status !is GartelorStatus.Disabled && statusResolver.needsResolution(current, options)
    }

    // --- Shutdown ---

    /**
     * Stops the jobs, closes a shown in-SDK screen, unhooks the activity tracker,
     * flushes analytics and cancels the scope.
     */
    suspend fun shutDown() {
        info(logger, "Gartelor.Lifecycle", "Shutting down SDK instance")
        // Cancels the background jobs first so no retry or compatibility check runs during
        // teardown.
        pollingJob?.cancel()
        flushJob?.cancel()

        val presenter = inAppScreens
        val cancelled = GartelorInAppScreenResult.Cancelled
        // Stores the Cancelled result first, then completes through the view on its main thread.
        // When no view is attached, it runs the stored dismiss action.
        if (presenter.currentScreen != null) {
            presenter.pendingResult = cancelled
            val view = presenter.activeView
            if (view != null) {
                view.runOnMainThread { view.complete(cancelled) }
            } else {
                presenter.dismissAction?.invoke()
            }
        }

        // Same lock as in init. All tracker state is reset so a later controller can register
        // again.
        synchronized(activityTracker) {
            activityTracker.application?.unregisterActivityLifecycleCallbacks(activityTracker)
            activityTracker.application = null
            activityTracker.current = null
            activityTracker.resumed = false
            activityTracker.callbacks.clear()
        }

        syncManager.close()

        // The host hears a null progress only if progress was set.
        if (progressTracker.progress != null) {
            progressTracker.progress = null
            Gartelor.invokeOnProgressUpdated(null)
        }

        verbose(tracker.logger, "Gartelor.Tracking", "Flush requested")
        // Flushes queued events with reason timer before periodic sending stops.
        tracker.flush("timer")
        tracker.stopPeriodicSending()

        // The lifecycle job is cancelled on the main thread.
        withContext(Dispatchers.Main) {
            screenController.cancelAll()
        }

        // Cancelling the scope last also turns handleLinkingResult and fetchPostLinkingStatus into
        // no-ops for late callbacks.
        scope.cancel()
    }
}
