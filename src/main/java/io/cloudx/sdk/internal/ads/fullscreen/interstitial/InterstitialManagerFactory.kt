/*
 * Builds the objects that load and serve interstitial ads for one ad unit. buildAuctionCoordinator
 * and buildAdLoader produce a CXAdLoader whose loaded ads wrap an adapter that is created only
 * when the wrapper asks for it. createAdLoader puts a LoadPlanRouter in front of that loader so
 * that an orchestrator can take over under a load plan. createInterstitialManager chains these
 * steps, registers a preload loader with the per-ad-unit coordinator and returns an
 * InterstitialManager. Each preload rebuilds the whole chain with empty publisher extras and keeps
 * a fill only when its bid deadline still leaves time.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.content.Context

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.WaterfallRequestStartCoordinator
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.PreloadLoader
import io.cloudx.sdk.internal.ads.coordinator.PreloadOutcome
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdFreshness
import io.cloudx.sdk.internal.ads.fullscreen.PreloadDepositDecision
import io.cloudx.sdk.internal.ads.fullscreen.preloadDepositDecision
import io.cloudx.sdk.internal.bid.AuctionConfigSignalSink
import io.cloudx.sdk.internal.bid.createBidApi
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.mediator.LoadPlanRouter
import io.cloudx.sdk.internal.mediator.MediatorAdLifecycleTracker
import io.cloudx.sdk.internal.mediator.MediatorFactories
import io.cloudx.sdk.internal.mediator.MediatorFullscreenWrapperFactory
import io.cloudx.sdk.internal.mediator.OrchestrationOutcome
import io.cloudx.sdk.internal.mediator.OrchestratorAdLoader
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.CXResult

import unnamed.Errors

/**
 * Holds the SDK-wide services shared by every interstitial ad unit. Each build method call
 * constructs new per-unit coordinators, loaders and trackers from them, so two ad units, or a
 * manager and its preloads, never share an auction coordinator built here.
 */
internal class InterstitialManagerFactory(
    context: Context,
    private val appKey: String,
    private val configStore: ConfigStore,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    mediatorFactories: MediatorFactories = MediatorFactories.empty(),
    private val bidTokenRefiller: BidTokenRefiller?,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    private val waterfallStartCoordinator: WaterfallRequestStartCoordinator? = null,
    private val currentAdapterReady: (AdNetwork) -> Boolean = { true },
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
    private val neftaServiceProvider: () -> CXNeftaService? = { null },
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry? = null,
    internal val timeProvider: TimeProviderService = TimeProviderService(),
    private val configSignalSink: AuctionConfigSignalSink = AuctionConfigSignalSink.none,
) {
    // Keeping only the application context stops this factory, and the adapters and renderers it
    // creates, from holding on to an Activity that was passed in.
    private val appContext: Context = context.applicationContext
    // A single wrapper factory serves every orchestrator loader this factory builds, across all ad
    // units.
    private val mediatorWrapperFactory = MediatorFullscreenWrapperFactory(appContext, mediatorFactories)

    // A new bid API bound to this ad unit is created on every call. The snapshot provider is a
    // lambda, so AuctionLoadSnapshot is read from configStore each time it is invoked rather than
    // once at build time.
    internal fun buildAuctionCoordinator(
        adUnit: Config.AdUnit,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
    ): AuctionCoordinator = AuctionCoordinator(
        appKey = appKey,
        adUnitId = adUnit.id,
        adUnitName = adUnit.name,
        adType = adType,
        bidSignalsProvider = bidSignalsProvider,
        pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
        neftaServiceProvider = neftaServiceProvider,
        bidApi = createBidApi(appContext, configStore, adUnit, eventTelemetryTracker, configSignalSink),
        eventTelemetryTracker = eventTelemetryTracker,
        metricsTelemetryTracker = metricsTelemetryTracker,
        bidTokenRefiller = bidTokenRefiller,
        loadSnapshotProvider = { AuctionLoadSnapshot.from(configStore, adUnit.id, adType) },
    )

    // createLoadedAd runs once per winning bid. Only bids from AdNetwork.CloudX are marked
    // transferable. Freshness is measured from the bid's effective TTL and its elapsed-realtime
    // receive time. When the bid context carries no start gate, a new gate is used. The adapter is
    // built lazily through createInterstitialAdapter, and a null from createAdapter becomes an
    // IllegalStateException through error().
    internal fun buildAdLoader(
        adUnit: Config.AdUnit.Interstitial,
        adType: AdType,
        auctionCoordinator: AuctionCoordinator,
    ): CXAdLoader<InterstitialWrapper> = CXAdLoader(
        adUnitId = adUnit.id,
        adUnitName = adUnit.name,
        auctionCoordinator = auctionCoordinator,
        adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
        eventTelemetryTracker = eventTelemetryTracker,
        metricsTelemetryTracker = metricsTelemetryTracker,
        adType = adType,
        sessionMetricsTracker = sessionMetricsTracker,
        createLoadedAd = { bidContext ->
            val cloudXAd = bidContext.toCloudXAd(CloudXAdFormat.INTERSTITIAL)
            val adLifecycleTracker = AdLifecycleTracker(
                trackingContext = bidContext.toAdLifecycleTrackingContext(),
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
                realizedPriceFeed = realizedPriceFeed,
            )
            val wrapper = InterstitialAdapterWrapper(
                ad = cloudXAd,
                adLifecycleTracker = adLifecycleTracker,
                bidPayload = bidContext.bidPayload,
                transferable = bidContext.bid.adNetwork == AdNetwork.CloudX,
                freshness = FullscreenAdFreshness(
                    effectiveTtl = bidContext.bid.effectiveTtl,
                    bidReceivedAt = bidContext.bidReceivedAtElapsedRealtime,
                    timeProvider = timeProvider,
                ),
                networkRequestStartGate = bidContext.networkRequestStartGate
                    ?: NetworkRequestStartGate(),
                createInterstitialAdapter = { onAdapterEvent ->
                    createAdapter(bidContext, bidContext.adUnitName, onAdapterEvent) ?: error("No adapter for the bid")
                },
            )
            LoadedAd(
                wrapper = wrapper,
                ad = cloudXAd,
            )
        },
        // Reads the config revision the bidder was initialised with.
        configRevisionProvider = { network ->
            configStore.initial.config.bidders[network]?.initData?.getString("configRevision")
        },
        currentAdapterReady = currentAdapterReady,
        waterfallStartCoordinator = waterfallStartCoordinator,
        awaitAdapterInitConcluded = awaitAdapterInitConcluded,
    )

    // The same snapshot provider goes to the router and to every orchestrator it builds, so both
    // read the live config for this unit. The router starts from adUnit.loadPlan and calls
    // orchestratorFor with a plan to get an OrchestratorAdLoader that shares cxAdLoader.
    internal fun createAdLoader(
        adUnit: Config.AdUnit.Interstitial,
        cxAdLoader: CXAdLoader<InterstitialWrapper>,
    ): AdLoader<InterstitialWrapper> {
        val auctionLoadSnapshotProvider = {
            AuctionLoadSnapshot.from(configStore, adUnit.id, AdType.Interstitial)
        }

        // The orchestrator is handed this factory's createMediatorAdLifecycleTracker as a function
        // reference, which is why that method is internal rather than private.
        return LoadPlanRouter(
            cxAdLoader = cxAdLoader,
            loadSnapshotProvider = auctionLoadSnapshotProvider,
            orchestratorFor = { plan ->
                OrchestratorAdLoader(
                    adUnitId = adUnit.id,
                    adUnitName = adUnit.name,
                    adType = AdType.Interstitial,
                    loadPlan = plan,
                    cxAdLoader = cxAdLoader,
                    wrapperFactory = { attempt, tracker ->
                        mediatorWrapperFactory.createInterstitial(adUnit.id, attempt, tracker)
                    },
                    createMediatorAdLifecycleTracker = ::createMediatorAdLifecycleTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    timeProvider = timeProvider,
                    loadSnapshot = auctionLoadSnapshotProvider,
                )
            },
            initialPlan = adUnit.loadPlan,
        )
    }

    // The interstitial ad type is fixed here, and the orchestrator impression registry may be null
    // when none was supplied to the factory.
    internal fun createMediatorAdLifecycleTracker(
        attemptContext: TelemetryAuctionContext,
        mediatorAttemptPayload: String,
        orchestrationOutcome: OrchestrationOutcome,
    ): MediatorAdLifecycleTracker =
        MediatorAdLifecycleTracker(
            mediatorAttemptContext = attemptContext,
            adType = AdType.Interstitial,
            sessionMetricsTracker = sessionMetricsTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            impressionRegistry = orchestratorImpressionRegistry,
            mediatorAttemptPayload = mediatorAttemptPayload,
            orchestrationOutcome = orchestrationOutcome,
        )

    // Used only for the manager's own loader. It fixes the ad type to Interstitial and pairs a
    // fresh auction coordinator carrying the publisher's extras with a fresh CXAdLoader.
    private fun createCXAdLoader(
        adUnit: Config.AdUnit.Interstitial,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
    ): CXAdLoader<InterstitialWrapper> {
        val adType = AdType.Interstitial
        return buildAdLoader(
            adUnit = adUnit,
            adType = adType,
            auctionCoordinator = buildAuctionCoordinator(adUnit, adType, pubBidRequestExtrasProvider),
        )
    }

    // The creation path is chosen by the winning bid's network. CloudX bids are rendered by the
    // SDK's own interstitial renderer from the bid markup, and every other network goes through
    // the adapter factory registered for it. A null result means no adapter could be built.
    private fun createAdapter(
        bidContext: BidContext,
        adUnitName: String?,
        listener: CloudXInterstitialAdapterListener,
    ): CloudXInterstitialAdapter? {
        return when (bidContext.bid.adNetwork) {
            AdNetwork.CloudX -> {
                // The renderer gets the bid's TTL and receive time, the winning bid id and
                // advertiser domains, and a telemetry context built from the bid, the auction id
                // and payload, and the ad type name.
                adapterFactories.renderer.interstitial.create(
                    context = appContext,
                    adm = bidContext.bid.adm,
                    adListener = listener,
                    creativeType = bidContext.bid.creativeType ?: run {
                        // The report is made before bailing out, so a CloudX bid without a
                        // creative type is recorded even though the load then fails in
                        // createLoadedAd.
                        Errors.report("CloudX bid missing creativeType -- should be filtered in jsonToBidResponse")
                        // This return exits createAdapter itself, not just the run block, so the
                        // renderer is never called without a creative type.
                        return null
                    },
                    playerConfig = bidContext.bid.playerConfig,
                    bidTtl = bidContext.bid.effectiveTtl,
                    bidReceivedAtMs = bidContext.bidReceivedAtElapsedRealtime,
                    rendererTelemetry = MetricsRendererTelemetry(
                        tracker = metricsTelemetryTracker,
                        context = buildRendererTelemetryContext(
                            bid = bidContext.bid,
                            auctionId = bidContext.auctionId,
                            adType = AdType.Interstitial.name,
                            auctionPayload = bidContext.auctionPayload,
                        ),
                    ),
                    winningBidId = bidContext.bid.id,
                    bidAdvDomains = bidContext.bid.adomain,
                )
            }

            else -> {
                // Network adapters receive the bid's markup and adapter extras, but local extras
                // are always empty here. The log tag is the network's string form followed by
                // "InterstitialAdapter".
                val adapterParams = io.cloudx.sdk.internal.adapter.AdapterParamsFactory.createInterstitialParams(
                    context = appContext,
                    adUnitId = bidContext.adUnitId,
                    adm = bidContext.bid.adm,
                    adapterExtras = bidContext.bid.adapterExtras,
                    localExtras = emptyMap(),
                    adapterListener = listener,
                    logTag = "${bidContext.bid.adNetwork}InterstitialAdapter",
                )
                // Assumes a factory is registered for every non-CloudX network that can win a bid.
                // With the !! operator, a missing entry throws a NullPointerException instead of
                // returning null.
                adapterFactories.interstitials[bidContext.bid.adNetwork]!!.create(adapterParams)
            }
        }
    }

    // Public entry point, called once per interstitial ad unit the publisher creates. It returns
    // the manager built on the routed loader, after the preload loader for the same unit id has
    // been registered.
    fun createInterstitialManager(
        adUnit: Config.AdUnit.Interstitial,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
    ): CloudXInterstitialAd {
        // The manager's loader carries the publisher's extras provider. Preloads registered below
        // build their own coordinator and loader, so the two never share auction state.
        val adLoader = createAdLoader(adUnit, createCXAdLoader(adUnit, pubBidRequestExtrasProvider))
        // Live settings are read through configStore with prerendering on load enabled, and they
        // use the same extras provider as the loader.
        val adUnitLiveSettings = AdUnitLiveSettings.reader(
            configStore = configStore,
            adUnit = adUnit,
            prerenderOnLoad = true,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
        )
        // Registration happens on every call, keyed only by adUnit.id. Creating a second manager
        // for the same unit therefore calls setPreloadLoader again on the same coordinator.
        registerPreloadLoader(adUnit, AdType.Interstitial)
        return InterstitialManager(
            adUnitId = adUnit.id,
            adLoader = adLoader,
            liveSettings = adUnitLiveSettings,
            notifyLoadFillSourceObservers = BroadcastFillSourceNotifier(appContext),
        )
    }

    /**
     * Registers a preload loader for [adUnit] in the per-ad-unit coordinator. Each
     * preload builds its own auction coordinator and CXAdLoader, routes them through
     * [createAdLoader] and, on success, hands the fill back as a `FillEntry.Loaded`.
     */
    private fun registerPreloadLoader(
        adUnit: Config.AdUnit.Interstitial,
        adType: AdType,
    ) {
        // The coordinator is looked up by ad unit id. The anonymous PreloadLoader captures this
        // factory, so preloads keep using its services for as long as the coordinator holds the
        // loader.
        AdUnitCoordinators.forAdUnit(adUnit.id).setPreloadLoader(object : PreloadLoader {
            // Each call goes through the full build and route chain again and reports only Loaded
            // or Failed. A loader failure is passed on as Failed without releasing anything.
            override suspend fun load(): PreloadOutcome {
                // Preloads carry no publisher bid request extras.
                val preloadCoordinator = buildAuctionCoordinator(
                    adUnit = adUnit,
                    adType = adType,
                    pubBidRequestExtrasProvider = { emptyMap() },
                )
                // This loader is bound to the preload coordinator, so telemetry and snapshots from
                // a preload stay apart from those of the manager's loader.
                val preloadCxLoader = buildAdLoader(
                    adUnit = adUnit,
                    adType = adType,
                    auctionCoordinator = preloadCoordinator,
                )
                // Routing through createAdapter's sibling createAdLoader means a preload follows
                // the same load plan, CXAdLoader or orchestrator, as a normal load.
                val preloadLoader = createAdLoader(adUnit, preloadCxLoader)
                return when (val result = preloadLoader.load()) {
                    is CXResult.Success -> {
                        // When the load succeeds, the wrapper now holds a live ad. Every branch
                        // below either hands it on inside FillEntry.Loaded or releases it through
                        // preloadLoader.
                        val loadedAd = result.value
                        // A successful load without auction telemetry has no snapshot to build an
                        // entry from, so it is released and counts as a failed preload.
                        val snap = loadedAd.telemetry?.auction
                            ?: return PreloadOutcome.Failed.also { preloadLoader.release(loadedAd) }
                        // Only a fill whose bid deadline still leaves time is deposited;
                        // anything else is tracked as expired and released.
                        val remainingMs = loadedAd.wrapper.deadline?.remainingMs()
                        // remainingMs is null when the wrapper has no deadline, and
                        // preloadDepositDecision decides that case as well. On Deposit, the
                        // decision supplies the entry's ttlMs and bid deadline binding, createdAt
                        // is taken from the same time provider used for freshness, and trackExpiry
                        // is left null.
                        when (val decision = preloadDepositDecision(remainingMs)) {
                            is PreloadDepositDecision.Deposit -> PreloadOutcome.Loaded(
                                FillEntry.Loaded(
                                    wrapper = loadedAd.wrapper,
                                    auctionContext = snap,
                                    auctionPayload = loadedAd.telemetry.auctionPayload,
                                    bidPayload = loadedAd.wrapper.bidPayload,
                                    auctionId = snap.auctionId,
                                    createdAt = timeProvider.elapsedRealtime(),
                                    ttlMs = decision.ttlMs,
                                    trackExpiry = null,
                                    source = "preload",
                                    bidDeadlineBinding = decision.bidDeadlineBinding,
                                    winningBidderWireName = preloadLoader.lastAuctionSnapshot.winningBidderWireName,
                                    mediatorAttemptPayload = loadedAd.telemetry.mediatorAttemptPayload,
                                    fillOrigin = loadedAd.telemetry.origin,
                                    adType = adType,
                                    adOrigin = loadedAd.origin,
                                ),
                            )
                            else -> {
                                // The expiry is recorded against the preload loader with the
                                // LoadPastDeadline source before the ad is released, so the
                                // telemetry still refers to a loaded ad.
                                preloadLoader.trackExpiry(
                                    loadedAd.telemetry,
                                    TelemetryMetric.AdExpired.Source.LoadPastDeadline,
                                )
                                // Releasing the ad frees the wrapper this preload produced,
                                // because no FillEntry will own it.
                                preloadLoader.release(loadedAd)
                                // Past-deadline fills are reported the same way as load failures,
                                // so the coordinator cannot tell them apart from the outcome
                                // alone.
                                PreloadOutcome.Failed
                            }
                        }
                    }
                    is CXResult.Failure -> PreloadOutcome.Failed
                }
            }
        })
    }

}
