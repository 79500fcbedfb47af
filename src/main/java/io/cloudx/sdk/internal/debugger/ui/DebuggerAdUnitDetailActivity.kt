package io.cloudx.sdk.internal.debugger.ui

import android.os.SystemClock
import android.view.MotionEvent
import androidx.lifecycle.lifecycleScope
import com.safedk.android.analytics.brandsafety.DetectTouchUtils
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.DebuggerTestAdController
import io.cloudx.sdk.internal.debugger.DebuggerTestAdDriver
import io.cloudx.sdk.internal.debugger.formatLabel
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Details screen for one ad unit. The test ad section sits on top; below it the INFO, TIMEOUTS, and
 * FEATURES sections list the ad unit's configured values, read live from the current snapshot.
 *
 * The test ad driver renders its ad into [footer]; showable formats also get an explicit Show action.
 */
internal class DebuggerAdUnitDetailActivity : DebuggerListActivity() {

    /**
     * One controller lives for the whole activity. Every driver built in onSnapshot shares it, so
     * the status collected in onStart stays attached across snapshot updates.
     */
    private val controller = DebuggerTestAdController(SystemClock::uptimeMillis)
    private var driver: DebuggerTestAdDriver? = null
    private var statusJob: Job? = null

    /**
     * Read from the intent on every access rather than cached.
     */
    private val adUnitId: String?
        get() = intent.getStringExtra(EXTRA_AD_UNIT_ID)

    override fun screenTitle(snapshot: DebuggerSnapshot?): String =
        snapshot?.adUnits?.firstOrNull { it.id == adUnitId }?.name ?: "Ad Unit"

    override fun onSnapshot(snapshot: DebuggerSnapshot) {
        val unit = snapshot.adUnits.firstOrNull { it.id == adUnitId }
        // The driver renders its ad into this screen's footer.
        driver = replaceTestAdDriver(driver, unit) { DebuggerTestAdDriver(this, it, footer, controller) }
    }

    // Re-render whenever the controller state changes, so the status and result rows track the ad's
    // lifecycle. Collection runs only between onStart and onStop.
    override fun onStart() {
        super.onStart()
        // Each onStart launches a new collector. onStop cancels it, so repeated start/stop cycles
        // never stack collectors.
        statusJob = lifecycleScope.launch {
            controller.status.collect { rerender() }
        }
    }

    override fun onStop() {
        statusJob?.cancel()
        statusJob = null
        // The collector is cancelled before the platform's stop handling runs.
        super.onStop()
    }

    override fun onDestroy() {
        // The driver is destroyed before super.onDestroy, and the reference is cleared so it is
        // never reused.
        driver?.destroy()
        driver = null
        super.onDestroy()
    }

    // Observe touches without consuming them (see [DetectTouchUtils]).
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // The touch is reported before normal dispatch. The return value is super's, so touch
        // handling is unchanged.
        DetectTouchUtils.activityOnTouch(this, "io.cloudx.sdk", event)
        return super.dispatchTouchEvent(event)
    }

    override fun rows(snapshot: DebuggerSnapshot): List<DebuggerRow> {
        val unit = snapshot.adUnits.firstOrNull { it.id == adUnitId }
            ?: return listOf(DebuggerRow.Centered("Ad unit ${adUnitId} is no longer part of this session."))

        // The test ad rows appear only while a driver exists.
        return buildList {
            // Test ad rows always come first. With no driver, nothing is added.
            testAdRows()?.let { addAll(it) }
            add(section("INFO"))
            add(detail("ID", unit.id))
            add(detail("Name", unit.name))
            add(detail("Ad Format", unit.formatLabel()))
            add(section("TIMEOUTS"))
            add(detail("Bid Response Timeout", "${unit.bidResponseTimeoutMillis} ms"))
            add(detail("Adapter Load Timeout", "${unit.adapterLoadTimeoutMillis} ms"))
            add(detail("Bid Request Max Retries", unit.bidRequestMaxRetries.toString()))
            // Shown only when the unit has a show confirmation timeout.
            showConfirmationTimeoutMillisOrNull(unit)?.let { millis ->
                add(detail("Show Confirmation Timeout", "$millis ms"))
            }
            // Refresh settings exist only on ad-view units.
            (unit as? Config.AdUnit.AdView)?.let {
                add(detail("Refresh Rate", "${it.refreshRateMillis} ms"))
                add(detail("Auto Refresh Disabled", yesNo(it.autoRefreshDisabled)))
            }
            add(section("FEATURES"))
            // Without features for this unit the values are left unset.
            val features = snapshot.adUnitFeatures[unit.id]
            add(detail("Arbiter Enabled", yesNo(features?.arbiterEnabled)))
            // This row is omitted when buildPostBidEnabledRow returns null.
            buildPostBidEnabledRow(features?.postBidEnabled)?.let { add(it) }
            add(detail("Ad Cache Enabled", yesNo(features?.adCacheEnabled)))
            add(detail("Preload Enabled", yesNo(features?.preloadEnabled)))
            // With no feature entry or no TTL, this shows "Format default" rather than an unset
            // value.
            add(detail("Cache TTL", features?.cacheTtlMs?.let { "$it ms" } ?: "Format default"))
            add(detail("Max Concurrent Loads", features?.maxConcurrentLoads?.toString()))
        }
    }

    /**
     * The test ad rows: the section header, the Load action (plus Show on showable formats), the
     * result of the last load and the events log. Returns `null` when there is no driver.
     */
    private fun testAdRows(): List<DebuggerRow>? {
        val driver = this.driver ?: return null
        // Status is read once so every test ad row describes the same state.
        val status = controller.status.value

        return buildList {
            add(section("TEST AD"))

            val loadState = when (status.phase) {
                DebuggerTestAdController.Phase.Idle -> if (status.result == null) "Tap to load" else "Tap to load again"
                DebuggerTestAdController.Phase.Loading -> "Loading"
                // Loaded with awaitsShow false reads like Idle with a result, "Tap to load again".
                DebuggerTestAdController.Phase.Loaded -> if (status.awaitsShow) "Loaded" else "Tap to load again"
                DebuggerTestAdController.Phase.Showing -> "Showing"
            }
            val loadBehavior = when {
                // Native ads need a publisher layout, so the fill is reported but not rendered.
                !driver.isRenderable() ->
                    "Loads as the app would. Native ads need a publisher layout, so the fill is reported but not rendered."
                driver.isShowable() -> "Loads as the app would; Show puts the ad over this screen."
                else -> "Loads as the app would; the ad renders below the list."
            }
            // The row is tappable only while the controller allows a load.
            add(
                DebuggerRow.Detail(
                    title = "Load",
                    value = loadState,
                    signals = loadBehavior,
                    onTap = if (status.canLoad) { { driver.load() } } else null,
                ),
            )

            if (driver.isShowable()) {
                // The row is tappable only while the controller allows a show.
                val showState = when (status.phase) {
                    DebuggerTestAdController.Phase.Showing -> "Showing"
                    // "Ready" shows for any Loaded phase. Whether tapping works depends only on
                    // canShow.
                    DebuggerTestAdController.Phase.Loaded -> "Ready"
                    else -> "Not loaded"
                }
                add(
                    DebuggerRow.Detail(
                        title = "Show",
                        value = showState,
                        onTap = if (status.canShow) { { driver.show(this@DebuggerAdUnitDetailActivity) } } else null,
                    ),
                )
            }

            status.result?.let { result ->
                when (result) {
                    is DebuggerTestAdController.LoadResult.Filled -> {
                        add(detail("Winning Bidder", result.networkName, status = DebuggerRow.Status.Ok))
                        // Locale.US keeps the dot decimal separator whatever the device locale.
                        // For example, 0.5 becomes "0.5000".
                        add(detail("Price (USD)", String.format(Locale.US, "%.4f", result.revenue)))
                        add(detail("Load Latency", result.latencyMs?.let { "$it ms" }))
                        add(detail("Network Placement", result.networkPlacement))
                    }

                    is DebuggerTestAdController.LoadResult.Failed -> {
                        add(
                            DebuggerRow.Detail(
                                title = "Load Failed",
                                signals = result.error.formattedMessage,
                                tone = DebuggerRow.Tone.Error,
                                status = DebuggerRow.Status.Error,
                            ),
                        )
                        add(detail("Load Latency", result.latencyMs?.let { "$it ms" }))
                    }
                }
            }

            if (status.events.isNotEmpty()) {
                add(section("EVENTS (NEWEST FIRST)"))
                // Events are added in list order. The "newest first" header depends on
                // status.events already being ordered that way.
                status.events.forEach { line -> add(DebuggerRow.Detail(title = line)) }
            }
        }
    }

    companion object {
        /**
         * The starting intent must put the ad unit ID under this exact key. Otherwise no unit
         * matches and the screen shows the "no longer part of this session" row.
         */
        const val EXTRA_AD_UNIT_ID = "io.cloudx.sdk.debugger.AD_UNIT_ID"
    }
}
