/*
 * Loads native ads and draws them into the app's view. CXNativeAdLoader keeps placement, custom
 * data, extras and listeners, waits for SDK initialization, builds one NativeManager and asks it
 * to load. NativeManager runs one publisher load at a time through the unit's coordinator and
 * keeps a single current ad. It forwards that ad's wrapper events to the listeners and the quality
 * gate until a later successful load or destroy replaces it. For CloudX's own native bids,
 * CloudXRendererNativeAdapter parses the OpenRTB markup into NativeAssets and hands a
 * CloudXRendererNativeAd to the wrapper's listener. That ad fills the view and reports its
 * impression and clicks.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewTreeObserver
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdLoader
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.adapter.CloudXAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdManagerFactories
import io.cloudx.sdk.internal.ads.AdWrapper
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.ads.AdRequestSettings
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

internal interface NativeWrapper : AdWrapper, TransferableFillWrapper {
    val event: SharedFlow<NativeWrapperEvent>
    val loadedAtUptimeMs: Long
    val loadedNativeAd: CloudXNativeAd?
    val isPartnerClosed: Boolean
    val isPartnerExpired: Boolean
}

internal sealed class NativeWrapperEvent {
    abstract val ad: CloudXAd

    data class NativeAdLoaded(override val ad: CloudXAd) : NativeWrapperEvent()
    data class Error(override val ad: CloudXAd, val error: CloudXError) : NativeWrapperEvent()
    data class Closed(override val ad: CloudXAd) : NativeWrapperEvent()
    data class Click(override val ad: CloudXAd) : NativeWrapperEvent()
    data class Impression(override val ad: CloudXAd) : NativeWrapperEvent()
    data class RevenuePaid(override val ad: CloudXAd) : NativeWrapperEvent()
    data class Expired(override val ad: CloudXAd) : NativeWrapperEvent()
}

/** A native ad unit's manager: loads one native ad at a time and reports what it does. */
internal class NativeManager(
    private val adUnitId: String,
    private val loadPlanRouter: AdLoader<NativeAdapterWrapper>,
    private val fillSourceNotifier: BroadcastFillSourceNotifier,
    private val sourceSettings: () -> AdUnitLiveSettings,
) {
    private val logger: CloudXLogger = CXLogger.forAdUnit("NativeManager", adUnitId)
    private val scope = ThreadUtils.createMainScope("NativeManager")
    private val coordinator = AdUnitCoordinators.forAdUnit(adUnitId)
    /**
     * Only a later successful load or destroyCurrent replaces or clears this; a failed load leaves
     * the previous ad in place.
     */
    private var current: LoadedAd<NativeAdapterWrapper>? = null
    /**
     * Collects the current ad's events. It is cancelled before the ad is replaced, so the old ad's
     * events stop being forwarded.
     */
    private var eventsJob: Job? = null

    /**
     * Both listeners are read at each event, so a newly set one applies to the events that follow.
     */
    var listener: CloudXNativeAdListener? = null
    var revenueListener: CloudXAdRevenueListener? = null

    /** Loads a native ad; once loaded, [render] draws it into the app's view. */
    suspend fun load(render: (CloudXNativeAd) -> Unit) {
        // With no token, another publisher load is running, so this one only logs and returns. The
        // finally releases a granted token on every path, including the early return for missing
        // assets.
        val token = coordinator.tryBeginPublisherLoad(1) ?: return logger.w("A native load is already running")
        try {
            // On failure the listener hears of it, and the current ad and its event collection
            // stay as they were.
            when (val result = loadPlanRouter.load()) {
                is CXResult.Failure -> listener?.onAdLoadFailed(adUnitId, result.error)
                is CXResult.Success -> {
                    // The previous ad is released only once a new one has arrived, and before the
                    // new one becomes current.
                    destroyCurrent()
                    val loaded = result.value
                    current = loaded
                    fillSourceNotifier.notifyFillSource(adUnitId, "auction")
                    // Collection starts before the asset check, so a fill without a native ad
                    // stays current with its events forwarded until the next successful load or
                    // destroy.
                    eventsJob = scope.launch { loaded.wrapper.event.collect { onEvent(loaded, it) } }
                    val nativeAd = loaded.wrapper.loadedNativeAd
                    // A wrapper with no native ad is reported as a failed load with a
                    // missing-assets error, and render is never called.
                    if (nativeAd == null) {
                        listener?.onAdLoadFailed(adUnitId, CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS.toCloudXError())
                        return
                    }
                    // The listener hears of the load before the view is filled.
                    listener?.onAdLoaded(loaded.ad)
                    render(nativeAd)
                }
            }
        } finally {
            token.finish()
        }
    }

    private fun onEvent(loaded: LoadedAd<NativeAdapterWrapper>, event: NativeWrapperEvent) {
        // The events carry the ad reported to the listener, while loaded.wrapper is what the
        // quality gate is told about. Error, Expired and NativeAdLoaded are ignored here.
        when (event) {
            is NativeWrapperEvent.Impression -> {
                // An impression is reported to the listener as displayed, then passed to the
                // quality gate.
                listener?.onAdDisplayed(event.ad)
                AdQualityGateHolder.notifyDisplayed(loaded.wrapper)
            }
            is NativeWrapperEvent.RevenuePaid -> AdRevenueDispatcher.dispatch(event.ad, revenueListener)
            is NativeWrapperEvent.Click -> {
                listener?.onAdClicked(event.ad)
                AdQualityGateHolder.notifyClicked(loaded.wrapper)
            }
            is NativeWrapperEvent.Closed -> listener?.onAdHidden(event.ad)
            is NativeWrapperEvent.Error, is NativeWrapperEvent.Expired, is NativeWrapperEvent.NativeAdLoaded -> Unit
        }
    }

    /**
     * Order matters: event collection stops first, then the gate is told and the wrapper
     * destroyed, then current is cleared. With nothing loaded, only a null job is touched.
     */
    private fun destroyCurrent() {
        eventsJob?.cancel()
        current?.let {
            AdQualityGateHolder.notifyDestroyed(it.wrapper)
            it.wrapper.destroy()
        }
        current = null
    }

    /**
     * The current ad is released before the scope is cancelled, and the scope owns its event
     * collection.
     */
    fun destroy() {
        destroyCurrent()
        scope.cancel()
    }
}

/** The app's native ad loader; its manager is built once the SDK is initialized. */
internal class CXNativeAdLoader(context: Context, private val adUnitId: String) : CloudXNativeAdLoader {
    /**
     * Falls back to the given context when applicationContext is null.
     */
    private val appContext = context.applicationContext ?: context
    private val scope = ThreadUtils.createMainScope("CXNativeAdLoader")
    /**
     * Holds placement, custom data and extras. The manager reads them through suppliers, so
     * changes made after it is built still reach later requests.
     */
    private val settings = AdRequestSettings()
    private var listener: CloudXNativeAdListener? = null
    private var revenueListener: CloudXAdRevenueListener? = null
    private var manager: NativeManager? = null

    /**
     * The listener is kept for a manager built later and also pushed to an existing one at once.
     */
    override fun setListener(listener: CloudXNativeAdListener?) {
        this.listener = listener
        manager?.listener = listener
    }

    override fun setRevenueListener(listener: CloudXAdRevenueListener?) {
        revenueListener = listener
        manager?.revenueListener = listener
    }

    override fun setPlacement(placement: String?) {
        settings.placement = placement
    }

    override fun setCustomData(customData: String?) {
        settings.customData = customData
    }

    override fun setExtraParameter(key: String, value: Any?) = settings.setExtraParameter(key, value)

    /**
     * Each call launches its own load. A second one while the first runs is refused by the
     * manager's coordinator token.
     */
    override fun loadAd(nativeAdView: CloudXNativeAdView) {
        scope.launch { loadInternal(nativeAdView) }
    }

    private suspend fun loadInternal(nativeAdView: CloudXNativeAdView) {
        // The manager is built at most once and reused by every later load.
        val current = manager ?: run {
            val factories = AdManagerFactories.await(appContext)
            // If the SDK never initialized (factories null) or has no native unit with this id,
            // the load is reported failed and nothing is built. The trailing ?: Unit keeps the
            // return a Unit when no listener is set.
            val adUnit = factories?.adUnit<Config.AdUnit.Native>(adUnitId) ?: return listener?.onAdLoadFailed(
                adUnitId, CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toCloudXError("No native ad unit $adUnitId in an initialized SDK"),
            ) ?: Unit
            // manager is checked again after the await, so a load that suspended alongside another
            // reuses the manager the other stored. Placement and custom data turn null into an
            // empty string, and the last supplier always yields an empty map.
            manager ?: factories.native.createNativeManager(
                adUnit, { settings.placement.orEmpty() }, { settings.customData.orEmpty() }, settings::extras, { emptyMap() },
            ).also { manager = it }
        }
        // Listeners are copied on every load, so ones set before the manager existed still apply.
        current.listener = listener
        current.revenueListener = revenueListener
        // Only a CloudXRendererNativeAd draws into the given view. Any other native ad only logs a
        // warning, although onAdLoaded was already reported.
        current.load { nativeAd ->
            (nativeAd as? CloudXRendererNativeAd)?.render(nativeAdView)
                ?: logger.w("The network's native ad draws itself; nothing to render into the view")
        }
    }

    private val logger = CXLogger.forAdUnit("CXNativeAdLoader", adUnitId)

    /**
     * Cancelling the scope first stops a pending load. Later loadAd calls launch into the
     * cancelled scope and so do nothing.
     */
    override fun destroy() {
        scope.cancel()
        manager?.destroy()
        manager = null
    }
}

/** A CloudX native creative's assets, from its OpenRTB native markup. */
internal data class NativeAssets(
    val title: String?,
    val body: String?,
    val callToAction: String?,
    val mainImageUrl: String?,
    val clickUrl: String?,
)

/** A loaded CloudX native creative: draws into the app's view, counts its impression once shown and its clicks. */
internal class CloudXRendererNativeAd(
    val assets: NativeAssets,
    private val context: Context,
    private val listener: CloudXNativeAdAdapterListener,
) : CloudXNativeAd {
    /**
     * Set by the adapter's destroy. It is checked before each impression and click, so neither is
     * reported afterwards.
     */
    @Volatile
    var destroyed = false

    /**
     * Missing assets become empty text. Only the call-to-action view opens the click URL.
     */
    fun render(view: CloudXNativeAdView) {
        view.titleView.text = assets.title.orEmpty()
        view.bodyView.text = assets.body.orEmpty()
        view.callToActionView.text = assets.callToAction.orEmpty()
        view.callToActionView.setOnClickListener { openClick() }
        // Once the ad is destroyed or the view is shown, the listener removes itself, if the
        // observer is still alive, and reports the impression unless destroyed. Returning true
        // never cancels the draw. Example: a view hidden at post time gets this listener, and its
        // first pre-draw while shown reports one impression.
        val shown = object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (destroyed || view.isShown) {
                    if (view.viewTreeObserver.isAlive) view.viewTreeObserver.removeOnPreDrawListener(this)
                    if (!destroyed) listener.onAdImpression()
                }
                return true
            }
        }
        // Counted on the next frame if the view is shown then, else on the first frame that shows it.
        view.post { if (destroyed || view.isShown) shown.onPreDraw() else view.viewTreeObserver.addOnPreDrawListener(shown) }
    }

    /**
     * Clicks after destroy, with no click URL, or with a URL the policy turns to null do nothing.
     */
    private fun openClick() {
        if (destroyed) return
        val url = assets.clickUrl?.let { RendererClickUrlPolicy.toExternalUrl(it) } ?: return
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK is required when the context is not an activity. A failed
            // start is swallowed by runCatching, and onAdClicked still follows.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        listener.onAdClicked()
    }
}

/** Shows CloudX native bids: parses the markup and hands the loaded ad to the wrapper. */
internal class CloudXRendererNativeAdapter(
    private val context: Context,
    private val adm: String,
    private val adapterListener: CloudXNativeAdAdapterListener,
    private val logger: CloudXLogger,
    private val telemetry: RendererTelemetry,
) : CloudXNativeAdAdapter() {
    /**
     * Kept so destroy can mark the ad destroyed.
     */
    private var nativeAd: CloudXRendererNativeAd? = null

    override fun load(params: CloudXAdapterLoadParams) {
        val assets = try {
            parseAndValidateAdm(adm)
        } catch (e: IllegalStateException) {
            // The cause decides the reason: one with a cause means the markup was not JSON; one
            // without means nothing drawable was found.
            telemetry.track("renderer_native_parse_error", if (e.cause != null) "parse_failure" else "no_renderable_asset")
            logger.w("CloudX native markup rejected: ${e.message}")
            return adapterListener.onAdError(CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS.toCloudXError(e.message, e.cause))
        }
        // The ad is stored before the listener hears of it, so a destroy during that callback
        // still marks it.
        CloudXRendererNativeAd(assets, context, adapterListener).also {
            nativeAd = it
            adapterListener.onNativeAdLoaded(it)
        }
    }

    /**
     * Marking the ad stops its pending impression and its clicks. Dropping it leaves nothing more
     * to mark on a second destroy.
     */
    override fun destroy() {
        nativeAd?.destroyed = true
        nativeAd = null
    }

    companion object {
        /** The OpenRTB native markup's assets; throws when it does not parse (with a cause) or holds nothing to draw. */
        fun parseAndValidateAdm(adm: String): NativeAssets {
            val native = try {
                // Markup wrapped in a "native" object is unwrapped; otherwise the top-level object
                // is read as the native object.
                JSONObject(adm).let { it.optJSONObject("native") ?: it }
            } catch (e: org.json.JSONException) {
                throw IllegalStateException("Native markup is not JSON", e)
            }
            val assets = native.optJSONArray("assets")
            var title: String? = null
            var body: String? = null
            var cta: String? = null
            var image: String? = null
            // A missing assets array gives zero passes, and the loop runs only when assets is
            // non-null, so the !! below cannot throw. A later asset of the same kind overwrites an
            // earlier one, and empty strings count as absent.
            for (i in 0 until (assets?.length() ?: 0)) {
                val asset = assets!!.getJSONObject(i)
                asset.optJSONObject("title")?.let { title = it.optString("text").ifEmpty { null } }
                // Only an image whose type is 3, or that has no type, becomes the main image. Data
                // of type 2 becomes the body and type 12 the call to action.
                asset.optJSONObject("img")?.let { if (it.optInt("type", 3) == 3) image = it.optString("url").ifEmpty { null } }
                asset.optJSONObject("data")?.let {
                    when (it.optInt("type")) {
                        2 -> body = it.optString("value").ifEmpty { null }
                        12 -> cta = it.optString("value").ifEmpty { null }
                    }
                }
            }
            // Example: markup with only a link and no assets throws here without a cause, so load
            // records no_renderable_asset.
            if (title == null && body == null && cta == null && image == null) throw IllegalStateException("Native markup has no asset")
            // The click URL comes from native.link.url; an empty one becomes null.
            return NativeAssets(title, body, cta, image, native.optJSONObject("link")?.optString("url")?.ifEmpty { null })
        }
    }
}

/** Makes [CloudXRendererNativeAdapter]s for native-in-banner slots. */
internal class CloudXRendererNativeAdapterFactory(private val telemetry: RendererTelemetry) :
    CloudXAdapterFactory<CloudXAdapterParams<CloudXNativeAdAdapterListener>, CloudXNativeAdAdapter> {
    /**
     * Each call builds a new adapter from the params' context, markup, listener and logger,
     * sharing this factory's telemetry.
     */
    override fun create(params: CloudXAdapterParams<CloudXNativeAdAdapterListener>): CloudXNativeAdAdapter =
        CloudXRendererNativeAdapter(params.context, params.adm, params.listener, params.logger, telemetry)
}
