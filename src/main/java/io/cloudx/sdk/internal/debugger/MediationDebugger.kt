package io.cloudx.sdk.internal.debugger

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.annotation.VisibleForTesting

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils
import com.safedk.android.utils.Logger

import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.debugger.ui.DebuggerActivity
import io.cloudx.sdk.internal.initialization.AdapterMetadataResolver
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.privacy.GPPProvider
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.privacy.TCFProvider
import io.cloudx.sdk.internal.util.createIabSharedPreferences
import io.cloudx.sdk.internal.util.withIOContext

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update

/**
 * Public facade over the mediation-debugger subsystem: snapshots, UI launch,
 * change aggregation and test mode.
 */
object MediationDebugger {

    private val logger = CXLogger.forComponent("MediationDebugger")
    private val builder = DebuggerSnapshotBuilder(BuildInfoProvider())

    /**
     * With no SDK instance yet, this is treated as Uninitialized, so hasSession() is false and
     * snapshot() returns null.
     */
    private val currentState: InitializationState
        get() = CXSdk.instanceOrNull?.initState?.value ?: InitializationState.Uninitialized

    /** Live changes across init state, manual privacy, IAB preferences, and local test-mode mutations. */
    fun changes(context: Context): Flow<Unit> =
        merge(
            sessionChanges(),
            ManualPrivacyState.changes,
            iabPreferenceChanges(createIabSharedPreferences(context.applicationContext), CMP_ROW_KEYS),
            localRevision.map { },
        )

    /**
     * This uses the same condition snapshot() uses to return a non-null result.
     */
    fun hasSession(): Boolean = currentState is InitializationState.Initialized

    /**
     * Requests debugger test mode and bumps the local revision so observers re-snapshot.
     */
    suspend fun requestTestMode(context: Context) {
        logger.i("requestTestMode()")
        val appContext = context.applicationContext
        withIOContext { DebuggerTestModeStore.instance(appContext).request() }
        // StateFlow emits only on a changed value, so incrementing guarantees an emission. It runs
        // after the store write completes, so observers re-snapshot and see the new request.
        localRevision.update { it + 1 }
    }

    /** Opens the mediation-debugger screen. */
    fun show(context: Context) {
        logger.i("showMediationDebugger()")
        val intent = Intent(context, DebuggerActivity::class.java)
        // Starting an activity from a non-Activity context such as the application context
        // requires FLAG_ACTIVITY_NEW_TASK, or Android throws.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivityWithBrandSafety(context, intent)
    }

    /** Starts the activity after reporting the intent to SafeDK brand-safety tracking. */
    @JvmStatic
    fun startActivityWithBrandSafety(context: Context, intent: Intent?) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
        // A null intent is logged and then ignored. Nothing is reported or started.
        if (intent == null) {
            return
        }
        // The intent is reported before the activity starts.
        BrandSafetyUtils.detectAdClick(intent, "io.cloudx.sdk")
        context.startActivity(intent)
    }

    /** Builds a snapshot of the current session, or null if no active session. */
    internal suspend fun snapshot(context: Context): DebuggerSnapshot? = withIOContext {
        // Any state other than Initialized yields null before adapters, app info or privacy
        // providers are read.
        val sdkContext = (currentState as? InitializationState.Initialized)?.sdkContext
            ?: return@withIOContext null

        val adapters = AdapterMetadataResolver.getInstance().resolve()
        // A failure to read app info does not abort the snapshot; it is built with appInfo = null.
        val appInfo = try {
            AppInfoProvider.instance(context.applicationContext).getAppInfo()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.w("App info unavailable", e)
            null
        }

        val appContext = context.applicationContext
        val forceDebugStore = DebuggerTestModeStore.instance(appContext)
        val tcfProvider = TCFProvider.instance(appContext)
        val gppProvider = GPPProvider.instance(appContext)

        // Only the presence of the TC and GPP strings goes into the snapshot, never their
        // contents.
        builder.build(
            config = sdkContext.config,
            adapterReadiness = sdkContext.adapterReadiness,
            adapterFactories = sdkContext.adapterFactories,
            pluginVersion = sdkContext.pluginVersion,
            adapters = adapters,
            appInfo = appInfo,
            cmpSdkId = tcfProvider.cmpSdkId(),
            hasTcString = tcfProvider.tcString() != null,
            hasGppString = gppProvider.gppString() != null,
            gppSid = gppProvider.gppSid(),
            hasUserConsent = ManualPrivacyState.hasUserConsent,
            isDoNotSell = ManualPrivacyState.isDoNotSell,
            verboseLogging = CXLogger.minLogLevel == CloudXLogLevel.VERBOSE,
            forceDebugTestModeOnNextLaunch = forceDebugStore.peek(),
        )
    }

    /** Bumped by requestTestMode() so local-only mutations trigger a re-snapshot via changes(). */
    private val localRevision = MutableStateFlow(0)

    /**
     * Emits whenever the SDK init state changes. For an initialized session, also emits on
     * every adapter-readiness revision.
     */
    private fun sessionChanges(): Flow<Unit> =
        CXSdk.instanceOrNull?.initState?.flatMapLatest { stateWrapper ->
            when (stateWrapper) {
                is InitializationState.Initialized -> stateWrapper.sdkContext.adapterReadiness.revision.map { }
                else -> flowOf(Unit)
            }
        } ?: flowOf(Unit)

    /**
     * Names of the IAB CMP keys (TCF v2 + GPP) that
     * [io.cloudx.sdk.internal.privacy.TCFProvider] and [io.cloudx.sdk.internal.privacy.GPPProvider]
     * read. Watched on the IAB shared preferences file so the snapshot rebuilds when a CMP
     * writes the consent strings after the SDK has already loaded.
     */
    @VisibleForTesting
    internal val CMP_ROW_KEYS = setOf(
        "IABTCF_CmpSdkID",
        "IABTCF_TCString",
        "IABGPP_HDR_GppString",
        "IABGPP_GppSID",
    )
}
