/*
 * The app's banner or MREC view; it also serves as the container its ad unit's manager draws into.
 * It stores the listeners, placement, custom data, extras and auto-refresh choice set by the app.
 * The first load waits for the SDK's factories, creates a single AdViewManager and gives it those
 * values, this view and a visibility flow. The manager then adds and removes ad views through
 * onAdd and onRemove, and follows visibility from attach, detach and visibility changes.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context
import android.view.Gravity
import android.view.View
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdManagerFactories
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.size
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.ads.AdRequestSettings
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The app's banner or MREC view. It holds what the app sets, and on the first load waits for the
 * SDK's init and builds its ad unit's manager, which puts each loaded banner into this view.
 */
internal class CXAdView(context: Context, private val adUnitId: String, private val adType: AdType) :
    CloudXAdView(context), CXAdViewContainer {
    private val logger = CXLogger.forAdUnit("CXAdView", adUnitId)
    private val scope = ThreadUtils.createMainScope("CXAdView")
    /**
     * True only while the view is attached and shown; the manager's refresh timer counts time only
     * while this is true.
     */
    private val visible = MutableStateFlow(false)
    private val settings = AdRequestSettings()
    private var listener: CloudXAdViewListener? = null
    private var revenueListener: CloudXAdRevenueListener? = null
    private var autoRefresh = true
    private var manager: AdViewManager? = null
    private var destroyed = false

    /**
     * Stored here and forwarded to a manager if one exists, so a listener set before or after the
     * first load reaches it.
     */
    override fun setListener(listener: CloudXAdViewListener?) {
        this.listener = listener
        manager?.listener = listener
    }

    override fun setRevenueListener(listener: CloudXAdRevenueListener?) {
        revenueListener = listener
        manager?.revenueListener = listener
    }

    /**
     * The manager gets lambdas that read these settings, so values set after it is created are
     * seen the next time those lambdas run.
     */
    override fun setPlacement(placement: String?) {
        settings.placement = placement
    }

    override fun setCustomData(customData: String?) {
        settings.customData = customData
    }

    override fun setExtraParameter(key: String, value: Any?) = settings.setExtraParameter(key, value)

    override fun load() {
        scope.launch {
            val current = manager ?: createManager() ?: return@launch
            // A stopped auto-refresh is applied before load, so the manager runs a single load
            // instead of a refresh loop.
            if (!autoRefresh) current.stopAutoRefresh()
            current.load()
        }
    }

    private suspend fun createManager(): AdViewManager? {
        val factories = AdManagerFactories.await(context)
        val adUnit = factories?.adUnit<Config.AdUnit.AdView>(adUnitId)
        // A missing SDK init or a unit that is not an AdView gives a warning and onAdLoadFailed,
        // and no manager.
        if (factories == null || adUnit == null) {
            val message = if (factories == null) "The SDK is not initialized" else "Ad unit $adUnitId is not a ${adType.name} unit of the config"
            logger.w(message)
            listener?.onAdLoadFailed(adUnitId, CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toCloudXError(message))
            return null
        }
        // Both checks follow the suspending wait: destroy may have run during it, or another load
        // may have created the manager meanwhile.
        if (destroyed) return null
        manager?.let { return it }
        // A null placement or custom data value is passed on as an empty string.
        return factories.adView.createAdViewManager(
            context, adUnit, adType, this, visible, { settings.placement.orEmpty() }, { settings.customData.orEmpty() }, settings::extras,
        ).also {
            it.listener = listener
            it.revenueListener = revenueListener
            manager = it
        }
    }

    override fun startAutoRefresh() {
        autoRefresh = true
        manager?.startAutoRefresh()
    }

    override fun stopAutoRefresh() {
        autoRefresh = false
        manager?.stopAutoRefresh()
    }

    override fun onAdd(view: View) {
        (view.parent as? android.view.ViewGroup)?.removeView(view)
        val size = adType.size()
        val density = resources.displayMetrics.density
        // The ad type's size in dp is converted to pixels and truncated, then centered: for
        // example, 320×50 at density 2.625 gives 840×131.
        addView(view, LayoutParams((size.w * density).toInt(), (size.h * density).toInt(), Gravity.CENTER))
    }

    override fun onRemove(view: View) {
        removeView(view)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // A view that is shown but not attached counts as not visible.
        visible.value = isAttachedToWindow && isShown
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        visible.value = isShown
    }

    override fun onDetachedFromWindow() {
        visible.value = false
        super.onDetachedFromWindow()
    }

    override fun destroy() {
        // A createManager call still suspended sees this flag and returns null.
        destroyed = true
        scope.cancel()
        manager?.destroy()
        manager = null
    }
}
