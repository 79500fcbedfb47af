/*
 * Builds one banner-style ad view manager per ad unit. An auction-backed loader turns each winning
 * bid into an adapter wrapper, and a load-plan router can route loads to a mediation orchestrator
 * instead. The resulting AdViewManager drives refresh and fill transfer from config that is read
 * again while it runs. createAdViewManager does the wiring. createAdapter is not called during
 * wiring: each wrapper calls it later through its createBannerAdapter lambda, once it has a
 * listener, to pick the concrete adapter for the bid it holds. Most settings are read from
 * configStore.current when a lambda runs, with the captured adUnit serving as the fixed initial
 * values.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context
import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.size
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.WaterfallRequestStartCoordinator
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.nativead.CloudXRendererNativeAdapter
import io.cloudx.sdk.internal.ads.nativead.CloudXRendererNativeAdapterFactory
import io.cloudx.sdk.internal.bid.AuctionConfigSignalSink
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.bid.OpenRtbMarkupType
import io.cloudx.sdk.internal.bid.createBidApi
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.mediator.LoadPlanRouter
import io.cloudx.sdk.internal.mediator.MediatorAdLifecycleTracker
import io.cloudx.sdk.internal.mediator.MediatorAdViewWrapperFactory
import io.cloudx.sdk.internal.mediator.MediatorFactories
import io.cloudx.sdk.internal.mediator.OrchestratorAdLoader
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds dependencies shared by every manager this factory creates. Optional ones default to null,
 * a no-op sink or empty mediator factories, and currentAdapterReady defaults to reporting every
 * network as ready.
 */
internal class AdViewManagerFactory(
    private val appKey: String,
    private val configStore: ConfigStore,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    private val bidTokenRefiller: BidTokenRefiller?,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    private val waterfallStartCoordinator: WaterfallRequestStartCoordinator? = null,
    private val currentAdapterReady: (AdNetwork) -> Boolean = { _ -> true },
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
    private val configSignalSink: AuctionConfigSignalSink = AuctionConfigSignalSink.none,
    private val mediatorFactories: MediatorFactories = MediatorFactories.empty(),
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry? = null,
) {

    // Each call builds its own loader, auction coordinator, router and manager; only the
    // constructor dependencies are shared between calls. The placement, custom data and extras
    // providers are invoked when a load happens, not here, so each ad picks up the values current
    // at that moment.
    fun createAdViewManager(
        context: Context,
        adUnit: Config.AdUnit.AdView,
        adType: AdType,
        adViewContainer: CXAdViewContainer,
        bannerVisibility: StateFlow<Boolean>,
        placementProvider: () -> String,
        customDataProvider: () -> String,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
        adaptiveRequestProvider: () -> AdaptiveBannerRequest? = { null },
        allowFillTransfer: Boolean = true,
    ): AdViewManager {
        // Kept in milliseconds and divided by 1000 only when handed to the manager, so 30000
        // becomes a refresh time of 30 seconds.
        val refreshMs = adUnit.refreshRateMillis
        // The manager gets both static initial values from adUnit and function references into
        // these live settings, so refresh time and auto-refresh can change after creation.
        val liveSettings = AdViewLiveSettings(configStore, adUnit)
        // Computed once per manager and reused both for CloudX and network adapters and for
        // mediated wrappers, so every path renders at the same slot size.
        val adViewSize: CloudXAdViewSize = adType.size()

        // For each winning bid, createLoadedAd builds a wrapper but no adapter yet. The adapter is
        // created only when the wrapper invokes createBannerAdapter with its listener. The
        // display-events flag becomes the wrapper's transferable value, so native-in-banner fills
        // are not transferable. For example, a CloudX NATIVE creative fails the first clause, and
        // a non-CloudX bid with Native markup fails the second. Refresh suspension while displayed
        // is set only for CloudX VAST creatives. When the bid context carries no start gate, a
        // fresh NetworkRequestStartGate is used. The config revision is read from
        // configStore.initial, so it keeps the startup value even after live updates.
        val adLoader = CXAdLoader<AdViewWrapper>(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            createLoadedAd = { bidContext ->
                val placementValue = placementProvider()
                val customDataValue = customDataProvider()

                val adapterBid = bidContext.bid
                // False for native-in-banner fills (CloudX native creative or network native markup).
                val displayEventsEnabled =
                    (adapterBid.adNetwork != AdNetwork.CloudX || adapterBid.creativeType != CreativeType.NATIVE) &&
                        (adapterBid.adNetwork == AdNetwork.CloudX || adapterBid.mtype != OpenRtbMarkupType.Native)
                val isVideoAd = bidContext.bid.adNetwork == AdNetwork.CloudX &&
                    bidContext.bid.creativeType == CreativeType.VAST
                val cloudXAd =
                    bidContext.toCloudXAd(adType.toCloudXAdFormat(), placementValue)
                val adLifecycleTracker = AdLifecycleTracker(
                    trackingContext = bidContext.toAdLifecycleTrackingContext(),
                    sessionMetricsTracker = sessionMetricsTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    realizedPriceFeed = realizedPriceFeed,
                )

                val adViewAdapterWrapper = AdViewAdapterWrapper(
                    ad = cloudXAd,
                    customData = customDataValue,
                    adLifecycleTracker = adLifecycleTracker,
                    bidPayload = bidContext.bidPayload,
                    adViewContainer = adViewContainer,
                    suspendsRefreshWhileDisplayed = isVideoAd,
                    transferable = displayEventsEnabled,
                    networkRequestStartGate = bidContext.networkRequestStartGate
                        ?: NetworkRequestStartGate(),
                    createBannerAdapter = { listener ->
                        createAdapter(
                            context = context,
                            bidContext = bidContext,
                            adViewSize = adViewSize,
                            adType = adType,
                            adUnitName = adUnit.name,
                            listener = listener,
                        )
                    },
                    ttl = adapterBid.effectiveTtl,
                    bidReceivedAtElapsedRealtime = bidContext.bidReceivedAtElapsedRealtime,
                )

                LoadedAd(adViewAdapterWrapper, cloudXAd)
            },
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType,
            sessionMetricsTracker = sessionMetricsTracker,
            auctionCoordinator = AuctionCoordinator(
                appKey = appKey,
                adUnitId = adUnit.id,
                adUnitName = adUnit.name,
                adType = adType,
                bidSignalsProvider = bidSignalsProvider,
                pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
                bidApi = createBidApi(context, configStore, adUnit, eventTelemetryTracker, configSignalSink),
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
                bidTokenRefiller = bidTokenRefiller,
                adaptiveRequest = adaptiveRequestProvider,
                loadSnapshotProvider = { AuctionLoadSnapshot.from(configStore, adUnit.id, adType) },
            ),
            optimisticLoadingEnabledProvider = {
                configStore.current.config.deviceConfig.optimisticLoadingEnabled
            },
            configRevisionProvider = { network ->
                configStore.initial.config.bidders[network]?.initData?.getString("configRevision")
            },
            currentAdapterReady = currentAdapterReady,
            waterfallStartCoordinator = waterfallStartCoordinator,
            awaitAdapterInitConcluded = awaitAdapterInitConcluded,
        )

        // Routes loads between the default loader and an orchestrator built for the unit's load plan.
        val mediatedAttemptFactory = MediatorAdViewWrapperFactory(
            activityContext = context,
            mediatorFactories = mediatorFactories,
        )
        // The router receives the default loader, a snapshot supplier, a builder for an
        // orchestrator given a plan, and the unit's load plan as captured at creation. Each
        // orchestrator reuses the same adLoader as its CloudX loader, and builds mediated wrappers
        // with the placement and custom data read when the wrapper is made. It also gets its own
        // mediator lifecycle trackers, which share the optional impression registry. Each snapshot
        // lambda rebuilds AuctionLoadSnapshot from the store on every call instead of caching it.
        val loadPlanRouter = LoadPlanRouter(
            adLoader,
            { AuctionLoadSnapshot.from(configStore, adUnit.id, adType) },
            { plan ->
                OrchestratorAdLoader(
                    adUnitId = adUnit.id,
                    adUnitName = adUnit.name,
                    adType = adType,
                    loadPlan = plan,
                    cxAdLoader = adLoader,
                    wrapperFactory = { attempt, tracker ->
                        mediatedAttemptFactory.create(
                            adUnit.id,
                            adViewSize,
                            attempt,
                            tracker,
                            adViewContainer,
                            placementProvider(),
                            customDataProvider(),
                        )
                    },
                    createMediatorAdLifecycleTracker = { auctionContext, cmSessionId, outcome ->
                        MediatorAdLifecycleTracker(
                            auctionContext,
                            adType,
                            sessionMetricsTracker,
                            eventTelemetryTracker,
                            metricsTelemetryTracker,
                            orchestratorImpressionRegistry,
                            cmSessionId,
                            outcome,
                        )
                    },
                    eventTelemetryTracker = eventTelemetryTracker,
                    timeProvider = TimeProviderService(),
                    loadSnapshot = { AuctionLoadSnapshot.from(configStore, adUnit.id, adType) },
                )
            },
            adUnit.loadPlan,
        )

        // The manager gets both fixed values and suppliers for refresh, auto-refresh and fill
        // transfer, and reads optimistic loading from the current device config each time. The
        // transfer supplier looks up the unit in the current config and falls back to the captured
        // adUnit when it is absent. For example, with allowFillTransfer true, a plan that appears
        // in a later config turns transfer off without rebuilding the manager.
        return AdViewManager(
            adUnitId = adUnit.id,
            adType = adType,
            loadRouter = loadPlanRouter,
            bannerVisibility = bannerVisibility,
            refreshTimeSeconds = refreshMs / 1000,
            refreshTimeSecondsFlow = liveSettings::refreshSeconds,
            autoRefreshDisabled = adUnit.autoRefreshDisabled,
            autoRefreshDisabledFlow = liveSettings::autoRefreshDisabled,
            metricsTracker = metricsTelemetryTracker,
            optimisticLoadingEnabledProvider = {
                configStore.current.config.deviceConfig.optimisticLoadingEnabled
            },
            isTransferFillEnabled = allowFillTransfer,
            // Fill transfer applies only while the unit has no persisted load plan.
            isTransferFillEnabledSupplier = {
                allowFillTransfer &&
                    (configStore.current.config.adUnits[adUnit.id] ?: adUnit).loadPlan == null
            },
            fillSourceNotifier = BroadcastFillSourceNotifier(context),
            liveSettings = AdUnitLiveSettings.reader(configStore, adUnit, false, pubBidRequestExtrasProvider),
            filledView = adViewContainer,
        )
    }

    // Picks the concrete adapter for one bid. A CloudX native creative goes to a native bridge,
    // other CloudX creatives go to the renderer, and network bids go to a native bridge or a
    // banner adapter depending on their markup type. Every rejection path throws, so the wrapper
    // that invoked it sees the failure rather than a null adapter.
    @VisibleForTesting
    internal fun createAdapter(
        context: Context,
        bidContext: BidContext,
        adViewSize: CloudXAdViewSize,
        adType: AdType,
        adUnitName: String,
        listener: CloudXAdViewAdapterListener,
    ): CloudXAdViewAdapter {
        val bid = bidContext.bid

        // The branch depends only on the bid's network. For non-CloudX bids, the markup type then
        // picks between the native-ad factory map and the banner factory map.
        return when (bid.adNetwork) {

            AdNetwork.CloudX -> {
                val creativeType = bid.creativeType
                if (creativeType == null) {
                    // error throws IllegalStateException, so a CloudX bid without a creative type
                    // never reaches either renderer path.
                    error("CloudX bid missing creativeType -- should be filtered in jsonToBidResponse")
                }

                // Native-in-banner path.
                if (creativeType == CreativeType.NATIVE) {
                    // The same telemetry context and telemetry object are used for parse errors
                    // here and for the native factory below, so all events from this fill carry
                    // the same bid and auction data.
                    val telemetryContext = buildRendererTelemetryContext(
                        bid, auctionId = bidContext.auctionId,
                        adType = adType.name,
                        auctionPayload = bidContext.auctionPayload,
                    )
                    val telemetry = MetricsRendererTelemetry(metricsTelemetryTracker, telemetryContext)
                    // Parse failures are tracked and then rethrown unchanged. An exception with a
                    // cause is reported as parse_failure, and one without a cause as
                    // no_renderable_asset.
                    val assets = try {
                        CloudXRendererNativeAdapter.parseAndValidateAdm(bid.adm)
                    } catch (e: IllegalStateException) {
                        telemetry.track(
                            "renderer_native_parse_error",
                            if (e.cause != null) "parse_failure" else "no_renderable_asset",
                        )
                        throw e
                    }
                    // True only when the URL is non-blank and RendererClickUrlPolicy turns it into
                    // a non-null image URL; a null or blank URL is never passed to the policy.
                    val mainImageValid = assets.mainImageUrl
                        ?.takeIf { it.isNotBlank() }
                        ?.let { RendererClickUrlPolicy.toImageUrl(it) } != null
                    // A title or call-to-action counts in any size, but body text counts only
                    // outside the standard size. For example, a standard-slot bid with only a body
                    // and an image has no text and no usable image, so it is rejected. The same
                    // bid in a larger slot renders.
                    val hasText = assets.title?.isNotBlank() == true
                        || assets.callToAction?.isNotBlank() == true
                        || run {
                            // The standard size suppresses body text.
                            if (adViewSize == CloudXAdViewSize.standard) {
                                false
                            } else {
                                assets.body?.isNotBlank() == true
                            }
                        }
                    // Images never count in the standard size, whatever the URL, so a standard
                    // slot needs a title or call-to-action.
                    val hasUsableImage = adViewSize != CloudXAdViewSize.standard && mainImageValid
                    // Rejects before any adapter params are built. The failure is tracked under
                    // not_renderable_in_slot and then thrown with the slot size in the message.
                    if (!hasText && !hasUsableImage) {
                        telemetry.track(
                            "renderer_native_parse_error",
                            "not_renderable_in_slot",
                        )
                        error("CloudX native bid is not renderable in a $adViewSize slot")
                    }

                    // The placement id is the ad unit id, placement extras are always empty, and
                    // the class name is a fixed label rather than one derived from the network.
                    // This path passes the given context, while the network native path passes the
                    // application context.
                    val adapterParams = AdapterParamsFactory.createAdViewParams(
                        context = context,
                        placementId = bidContext.adUnitId,
                        adm = bid.adm,
                        extras = bid.adapterExtras,
                        placementExtras = emptyMap(),
                        adViewSize = adViewSize,
                        listener = listener,
                        adNetworkClassName = "CloudXRendererNativeInBanner",
                    )
                    // The bridge wraps a native-ad factory so that it can be returned where a
                    // CloudXAdViewAdapter is expected. It receives the same telemetry as the
                    // validation above.
                    val nativeFactory = CloudXRendererNativeAdapterFactory(telemetry)
                    return NativeAdViewBridge(adapterParams, nativeFactory)
                }

                // CloudX renderer path.
                val telemetryContext = buildRendererTelemetryContext(
                    bid, auctionId = bidContext.auctionId,
                    adType = adType.name,
                    auctionPayload = bidContext.auctionPayload,
                )
                // Every CloudX creative type except NATIVE lands here. The OMID and mute flags are
                // read from the current device config each time an adapter is created, so a config
                // update affects the next ad, not ones already built.
                adapterFactories.renderer.banner.create(
                    context,
                    bid.adm,
                    listener,
                    creativeType,
                    bid.playerConfig,
                    adViewSize,
                    telemetry = MetricsRendererTelemetry(metricsTelemetryTracker, telemetryContext),
                    bidId = bid.id,
                    adomain = bid.adomain,
                    omidInlineVideoEnabled =
                        configStore.current.config.deviceConfig.omidInlineVideoEnabled,
                    inlineVideoMuteEnabled =
                        configStore.current.config.deviceConfig.inlineVideoMuteEnabled,
                )
            }

            else -> {
                // Only non-CloudX bids reach this check. A bid whose markup type is Native is
                // rendered inside the banner through the network's native-ad factory, never
                // through its banner factory.
                if (bid.mtype == OpenRtbMarkupType.Native) {
                    // Native markup from a network: render through its registered native factory inside the banner.
                    val factory = adapterFactories.nativeAds[bid.adNetwork]
                    if (factory != null) {
                        // This path alone passes the application context. The class name is the
                        // network name plus BannerAdapter, the same as on the direct path.
                        val params = AdapterParamsFactory.createAdViewParams(
                            context = context.applicationContext,
                            placementId = bidContext.adUnitId,
                            adm = bid.adm,
                            extras = bid.adapterExtras,
                            placementExtras = emptyMap(),
                            adViewSize = adViewSize,
                            listener = listener,
                            adNetworkClassName = bid.adNetwork.networkName + "BannerAdapter",
                        )
                        NativeAdViewBridge(params, factory)
                    } else {
                        // Without a native factory for the bid's network, the bid fails with an
                        // IllegalStateException naming the raw network name. There is no fallback
                        // to the banner factory.
                        error("No native ad factory registered for '${bid.networkNameRaw}' — required for native-in-banner routing")
                    }
                } else {
                    // Direct network adapter
                    val params = AdapterParamsFactory.createAdViewParams(
                        context = context,
                        placementId = bidContext.adUnitId,
                        adm = bid.adm,
                        extras = bid.adapterExtras,
                        placementExtras = emptyMap(),
                        adViewSize = adViewSize,
                        listener = listener,
                        adNetworkClassName = bid.adNetwork.networkName + "BannerAdapter",
                    )
                    // The map lookup is forced with !!, so a network that has no registered banner
                    // factory fails here with a NullPointerException instead of an
                    // IllegalStateException.
                    adapterFactories.banners[bid.adNetwork]!!.create(params)
                }
            }
        }
    }
}
