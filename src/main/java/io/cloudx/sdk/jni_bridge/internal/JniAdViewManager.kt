package io.cloudx.sdk.jni_bridge.internal

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.annotation.UiThread
import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.jni_bridge.AdViewPosition
import io.cloudx.sdk.jni_bridge.AdViewVerticalPosition

/**
 * Shared infrastructure for banner / MREC ad management, backed by [CloudXAdView].
 *
 * Owns the root overlay layout, ad view map, layout positioning,
 * cutout inset handling, and pending queue logic.
 *
 * Every public method must be called on the **main thread**.
 */
internal class JniAdViewManager(
    private val isMrec: Boolean = false,
    private val sdkInt: Int = Build.VERSION.SDK_INT,
) {
    private val logger = CXLogger.forComponent("JniBannerManager")
    private val adFormatName = if (isMrec) "MREC" else "BANNER"

    /**
     * Maps ad unit ID -> CloudXAdView.
     */
    @VisibleForTesting
    internal val adViewMap = mutableMapOf<String, CloudXAdView>()

    /**
     * Tracks ad unit IDs where auto-refresh was manually disabled via [stopAutoRefresh].
     * If an ad gets loaded for an ad unit ID in this set, auto-refresh is stopped on it to respect the developer's setting.
     * This set is checked during [createAdView], [show] and [load],
     * and is cleaned up in [destroy].
     */
    private val disabledAutoRefreshAdUnitIds = mutableSetOf<String>()

    /** Stores placements set before the ad view is created, keyed by ad unit ID. */
    private val pendingPlacements = mutableMapOf<String, String>()

    /** Stores custom data set before the ad view is created, keyed by ad unit ID. */
    private val pendingCustomData = mutableMapOf<String, String>()

    /** Stores extra parameters set before the ad view is created, keyed by ad unit ID. */
    @VisibleForTesting
    internal val pendingExtraParameters = mutableMapOf<String, MutableMap<String, Any>>()

    /**
     * Created lazily on the first createAdView call and reused for every later ad view.
     */
    private lateinit var rootView: AdViewRootLayout

    private fun setRootView(activity: Activity): AdViewRootLayout {
        val layout = AdViewRootLayout(activity.applicationContext).apply {
            // Kept hidden until an ad view is added to it.
            visibility = View.GONE
            isClickable = false
        }
        rootView = layout
        return layout
    }

    /**
     * Ensures the root layout is added to a content view only once.
     */
    private var isContentViewAdded = false

    private fun addRootViewToContentView(activity: Activity) {
        activity.addContentView(rootView, LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        isContentViewAdded = true
    }

    /**
     * Rotation pivots on the view's centre, so a 90° or -90° turn leaves the visible strip (width
     * and height swapped) offset from the edge it is pinned to. For a 320x50 banner the rotated
     * strip sits (320 - 50) / 2 = 135 px in, so Left (90°) gets -135 + left cutout inset and Right
     * (-90°) gets +135 - right cutout inset. Returns true only when translationX actually changed.
     */
    private fun applyEdgeFlushTranslation(view: View): Boolean {
        val rotation = view.rotation
        val translation = when {
            rotation > 0f -> -((view.width - view.height) / 2f) + cutoutSafeInsetLeft(view)
            rotation < 0f -> (view.width - view.height) / 2f - cutoutSafeInsetRight(view)
            else -> 0f
        }
        // Unchanged values return early so callers can skip requestLayout; re-requesting layout on
        // every pass would keep the layout listener firing.
        if (view.translationX == translation) return false
        view.translationX = translation
        return true
    }

    @UiThread
    fun createHorizontalAdView(
        activity: Activity,
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        val pos = AdViewPosition.fromString(position)
        logger.i("createHorizontalAdView for $adFormatName called with position: $position")
        val layoutParams = FrameLayout.LayoutParams(
            WRAP_CONTENT, WRAP_CONTENT
        ).apply {
            gravity = when (pos) {
                AdViewPosition.TopLeft -> Gravity.TOP or Gravity.LEFT
                AdViewPosition.TopCenter -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
                AdViewPosition.TopRight -> Gravity.TOP or Gravity.RIGHT
                AdViewPosition.CenterLeft -> Gravity.CENTER_VERTICAL or Gravity.LEFT
                AdViewPosition.Centered -> Gravity.CENTER
                AdViewPosition.CenterRight -> Gravity.CENTER_VERTICAL or Gravity.RIGHT
                AdViewPosition.BottomLeft -> Gravity.BOTTOM or Gravity.LEFT
                AdViewPosition.BottomCenter -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                AdViewPosition.BottomRight -> Gravity.BOTTOM or Gravity.RIGHT
            }
        }
        // With zero rotation the edge-flush translation is always 0.
        createAdView(activity, adUnitId, listener, revenueListener, layoutParams, 0f)
    }

    @UiThread
    fun createVerticalAdView(
        activity: Activity,
        adUnitId: String,
        verticalPosition: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        logger.i("createVerticalAdView for $adFormatName called with verticalPosition: $verticalPosition")
        val vPos = AdViewVerticalPosition.fromString(verticalPosition)
        val layoutParams = FrameLayout.LayoutParams(
            WRAP_CONTENT, WRAP_CONTENT
        ).apply {
            gravity = when (vPos) {
                AdViewVerticalPosition.Left -> Gravity.CENTER_VERTICAL or Gravity.LEFT
                AdViewVerticalPosition.Right -> Gravity.CENTER_VERTICAL or Gravity.RIGHT
            }
        }
        // The sign chosen here selects the left or right edge branch in applyEdgeFlushTranslation.
        val rotation = when (vPos) {
            AdViewVerticalPosition.Left -> 90f
            AdViewVerticalPosition.Right -> -90f
        }
        createAdView(activity, adUnitId, listener, revenueListener, layoutParams, rotation)
    }

    /**
     * Creates and adds a [CloudXAdView] to the root layout with the given [layoutParams] and [rotation].
     */
    @UiThread
    private fun createAdView(
        activity: Activity,
        adUnitId: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener,
        layoutParams: FrameLayout.LayoutParams,
        rotation: Float
    ) {
        checkUiThread()
        if (!::rootView.isInitialized) {
            setRootView(activity)
        }
        if (!isContentViewAdded) {
            addRootViewToContentView(activity)
        }
        // check original auto refresh state before destroying
        val wasAutoRefreshDisabled = disabledAutoRefreshAdUnitIds.contains(adUnitId)

        // Check if ad view already exists and destroy it if so
        if (adViewMap.containsKey(adUnitId)) {
            destroy(adUnitId)
            // Restore the disabled state after destroy clears it
            if (wasAutoRefreshDisabled) {
                disabledAutoRefreshAdUnitIds.add(adUnitId)
            }
        }

        val cloudXAdView = if (isMrec) {
            CloudX.createMREC(activity, adUnitId)
        } else {
            CloudX.createBanner(activity, adUnitId)
        }
        cloudXAdView.setListener(listener)
        cloudXAdView.setRevenueListener(revenueListener)
        // Starts hidden; show() makes it visible and starts auto-refresh unless it was disabled.
        cloudXAdView.visibility = View.GONE
        cloudXAdView.rotation = rotation
        // ARGB colour: alpha 0x50 (about 31%) over white.
        cloudXAdView.setBackgroundColor(Color.parseColor("#50FFFFFF"))

        // Apply translationX during layout.
        cloudXAdView.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            applyEdgeFlushTranslation(view)
        }

        // Re-apply translationX when window insets change.
        cloudXAdView.setOnApplyWindowInsetsListener { view, insets ->
            onWindowInsetsChanged(view)
            // Insets are returned as received, not consumed here.
            insets
        }

        adViewMap[adUnitId] = cloudXAdView

        // Apply any pending placement that was set before the ad view was created.
        pendingPlacements.remove(adUnitId)?.let { placement ->
            logger.i("Applying pending $adFormatName placement for $adUnitId: $placement")
            cloudXAdView.setPlacement(placement)
        }

        // Apply any pending custom data that was set before the ad view was created.
        pendingCustomData.remove(adUnitId)?.let { customData ->
            logger.i("Applying pending $adFormatName custom data for $adUnitId")
            cloudXAdView.setCustomData(customData)
        }

        // Apply any pending extra parameters that were set before the ad view was created.
        pendingExtraParameters.remove(adUnitId)?.let { params ->
            for ((key, value) in params) {
                logger.i("Applying pending $adFormatName extra parameter for $adUnitId: $key=$value")
                cloudXAdView.setExtraParameter(key, value)
            }
        }

        // The first load runs whether or not auto-refresh is disabled for this unit;
        // stopAutoRefresh follows it.
        cloudXAdView.load()
        // Respect manual auto-refresh disable set via stopAutoRefresh(adUnitId).
        if (disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
            cloudXAdView.stopAutoRefresh()
        }

        // Each unit's ad view stays attached beside the others, at its own position.
        rootView.visibility = View.VISIBLE
        rootView.addView(cloudXAdView, layoutParams)
    }

    @VisibleForTesting
    internal fun onWindowInsetsChanged(view: View) {
        // Layout is requested only on a real change; otherwise each insets pass would trigger
        // another layout for nothing.
        if (applyEdgeFlushTranslation(view)) {
            view.requestLayout()
        }
    }

    @UiThread
    fun show(adUnitId: String) {
        checkUiThread()
        val cloudXAdView = adViewMap[adUnitId]
        if (cloudXAdView == null) {
            logger.w("Show called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }
        cloudXAdView.visibility = View.VISIBLE
        if (!disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
            cloudXAdView.startAutoRefresh()
        }
    }

    @UiThread
    fun load(adUnitId: String) {
        checkUiThread()
        val cloudXAdView = adViewMap[adUnitId]
        if (cloudXAdView == null) {
            logger.w("load called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }
        // A manual load is allowed only while auto-refresh is disabled for this unit. hide() stops
        // refreshing without adding to the disabled set, so a hidden view still counts as
        // auto-refreshing.
        if (disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
            cloudXAdView.load()
        } else if (cloudXAdView.visibility == View.GONE) {
            logger.w("You must stop auto-refresh if you want to manually load $adFormatName ads.")
        } else {
            logger.w(
                "Auto-refresh will resume when the $adFormatName ad is shown. " +
                        "You should only call load() if you explicitly pause auto-refresh."
            )
        }
    }

    @UiThread
    fun setPlacement(adUnitId: String, placement: String?) {
        checkUiThread()
        val cloudXAdView = adViewMap[adUnitId]
        if (cloudXAdView != null) {
            cloudXAdView.setPlacement(placement)
        } else {
            // View not yet created — store for later application in createAdView().
            if (placement != null) {
                logger.i("Queueing $adFormatName placement for $adUnitId: $placement")
                // A later value for the same unit replaces the queued one; null clears it.
                pendingPlacements[adUnitId] = placement
            } else {
                logger.i("Clearing pending $adFormatName placement for $adUnitId")
                pendingPlacements.remove(adUnitId)
            }
        }
    }

    @UiThread
    fun destroy(adUnitId: String) {
        checkUiThread()
        // Clean up persisted auto-refresh state
        disabledAutoRefreshAdUnitIds.remove(adUnitId)
        // Clean up any pending placement
        pendingPlacements.remove(adUnitId)
        // Clean up any pending custom data
        pendingCustomData.remove(adUnitId)
        // Clean up any pending extra parameters
        pendingExtraParameters.remove(adUnitId)
        // Pending state and the auto-refresh flag are cleared even when no view exists for the
        // unit.
        val cloudXAdView = adViewMap.remove(adUnitId)
        if (cloudXAdView != null) {
            rootView.removeView(cloudXAdView)
            // The root layout is hidden once it has no ad view left.
            if (rootView.childCount == 0) {
                rootView.visibility = View.GONE
            }
            cloudXAdView.destroy()
        }
    }

    @UiThread
    fun hide(adUnitId: String) {
        checkUiThread()
        val cloudXAdView = adViewMap[adUnitId]
        if (cloudXAdView == null) {
            logger.w("Hide called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }
        cloudXAdView.visibility = View.GONE
        // The unit is not added to disabledAutoRefreshAdUnitIds, so the next show() restarts
        // auto-refresh.
        cloudXAdView.stopAutoRefresh()
    }

    @UiThread
    fun startAutoRefresh(adUnitId: String) {
        checkUiThread()
        // Cleared even when no view exists yet, so a later createAdView will not stop
        // auto-refresh.
        disabledAutoRefreshAdUnitIds.remove(adUnitId)
        val cloudXAdView = adViewMap[adUnitId]
        if (cloudXAdView != null) {
            cloudXAdView.startAutoRefresh()
        } else {
            logger.w("startAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    @UiThread
    fun stopAutoRefresh(adUnitId: String) {
        checkUiThread()
        // Recorded even when no view exists yet; createAdView stops auto-refresh right after its
        // first load.
        disabledAutoRefreshAdUnitIds.add(adUnitId)
        val cloudXAdView = adViewMap[adUnitId]
        if (cloudXAdView != null) {
            cloudXAdView.stopAutoRefresh()
        } else {
            logger.w("stopAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    @UiThread
    fun setCustomData(adUnitId: String, customData: String?) {
        checkUiThread()
        val cloudXAdView = adViewMap[adUnitId]
        if (cloudXAdView != null) {
            cloudXAdView.setCustomData(customData)
        } else {
            if (customData != null) {
                logger.i("Queueing $adFormatName custom data for $adUnitId")
                pendingCustomData[adUnitId] = customData
            } else {
                logger.i("Clearing pending $adFormatName custom data for $adUnitId")
                pendingCustomData.remove(adUnitId)
            }
        }
    }

    @UiThread
    fun setExtraParameter(adUnitId: String, key: String, value: Any?) {
        checkUiThread()
        val cloudXAdView = adViewMap[adUnitId]
        if (cloudXAdView != null) {
            cloudXAdView.setExtraParameter(key, value)
        } else {
            if (value != null) {
                logger.i("Queueing $adFormatName extra parameter for $adUnitId: $key=$value")
                // Queued parameters merge per key; setting a key again overwrites its earlier
                // value.
                pendingExtraParameters.getOrPut(adUnitId) { mutableMapOf() }[key] = value
            } else {
                logger.i("Clearing pending $adFormatName extra parameter for $adUnitId: $key")
                pendingExtraParameters[adUnitId]?.remove(key)
                // An emptied parameter map is dropped so that no ad unit keeps an empty entry.
                if (pendingExtraParameters[adUnitId]?.isEmpty() == true) {
                    pendingExtraParameters.remove(adUnitId)
                }
            }
        }
    }

    // --- Insets ---

    private fun cutoutSafeInsetLeft(view: View): Int {
        // Display cutout insets exist only from API 28; below that no inset is applied.
        if (sdkInt < 28) return 0
        return view.rootWindowInsets?.displayCutout?.safeInsetLeft ?: 0
    }

    private fun cutoutSafeInsetRight(view: View): Int {
        if (sdkInt < 28) return 0
        return view.rootWindowInsets?.displayCutout?.safeInsetRight ?: 0
    }

    companion object {
        private fun checkUiThread() {
            // Throws IllegalStateException when called off the main thread.
            check(Looper.myLooper() == Looper.getMainLooper()) {
                "Must be called on the Android main thread."
            }
        }
    }
}
