/*
 * Builds App Open ad managers and their preload hooks from SDK config. createAppOpenManager chains
 * three builders: buildAuctionCoordinator runs bid requests, buildAdLoader turns each winning bid
 * into an AppOpenAdapterWrapper, and createAdLoader puts a LoadPlanRouter in front that can hand a
 * plan to an OrchestratorAdLoader for mediator attempts. Each wrapper gets a factory lambda that
 * picks its adapter: a native App Open adapter when the network registers one, otherwise an
 * interstitial adapter adapted to App Open. registerPreloadLoader repeats the same chain with
 * empty publisher extras inside a closure stored on the per-ad-unit AdUnitCoordinators entry.
 * Preloads therefore share this factory's trackers, time provider and app context, but build their
 * own coordinators.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.content.Context

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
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
import io.cloudx.sdk.internal.initialization.supportsAppOpen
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

/**
 * Entrypoint for building App Open managers.
 *
 * The only supported creation path is [createAppOpenManager]. It wires the auction coordinator,
 * the ad loader chain and the placement-cycle preload loader for an ad unit.
 */
internal class AppOpenManagerFactory(
    context: Context,
    private val appKey: String,
    private val configStore: ConfigStore,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    mediatorFactories: MediatorFactories = MediatorFactories.empty(),
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry? = null,
    private val bidTokenRefiller: BidTokenRefiller?,
    /**
     * Optional realized price feed handed to each [AdLifecycleTracker]. Null when none is configured.
     */
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
    /**
     * Lazy accessor for the Nefta service, read by the auction coordinator.
     */
    private val neftaServiceProvider: () -> CXNeftaService? = { null },
    private val timeProvider: TimeProviderService = TimeProviderService(),
    /**
     * Forwarded into the bid API of every auction coordinator built here.
     */
    private val configSignalSink: AuctionConfigSignalSink = AuctionConfigSignalSink.none,
) {
    // Every use below (bid API, adapter params, renderer, fill notifier) takes this application
    // context, so nothing built here keeps a reference to the Context passed in, which could be an
    // Activity.
    private val appContext = context.applicationContext
    // A single mediator wrapper factory serves every ad unit built by this factory; createAdLoader
    // reaches it through orchestratorFor whenever a mediator plan is run.
    private val mediatorWrapperFactory = MediatorFullscreenWrapperFactory(
        context = appContext,
        mediatorFactories = mediatorFactories,
    )

    // Builds the auction-driven loader. For each winning BidContext, createLoadedAd makes a
    // CloudXAd tagged APP_OPEN, a fresh AdLifecycleTracker, and an AppOpenAdapterWrapper.
    // isMegaBid is true only when the winning network is CloudX. Freshness is judged from the
    // bid's effectiveTtl and its elapsed-realtime receive time, using the factory-wide
    // timeProvider. The trailing lambda receives the wrapper's listener and defers adapter choice
    // to createAdapter.
    internal fun buildAdLoader(
        adUnit: Config.AdUnit.AppOpen,
        adType: AdType,
        auctionCoordinator: AuctionCoordinator,
    ): CXAdLoader<AppOpenWrapper> {
        // The same suspend function held by the factory is passed to every loader, so each one
        // waits on the shared adapter-initialization outcome per network.
        val awaitInit = awaitAdapterInitConcluded
        // adapterLoadTimeoutMillis comes from the ad unit config, so each ad unit can set its own
        // adapter load timeout.
        return CXAdLoader(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = auctionCoordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType,
            sessionMetricsTracker = sessionMetricsTracker,
            createLoadedAd = { bidContext ->
                val cloudXAd = bidContext.toCloudXAd(CloudXAdFormat.APP_OPEN)

                val adLifecycleTracker = AdLifecycleTracker(
                    trackingContext = bidContext.toAdLifecycleTrackingContext(),
                    sessionMetricsTracker = sessionMetricsTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    realizedPriceFeed = realizedPriceFeed,
                )

                val wrapper = AppOpenAdapterWrapper(
                    ad = cloudXAd,
                    adLifecycleTracker = adLifecycleTracker,
                    bidPayload = bidContext.bidPayload,
                    isMegaBid = bidContext.bid.adNetwork == AdNetwork.CloudX,
                    freshness = FullscreenAdFreshness(
                        effectiveTtl = bidContext.bid.effectiveTtl,
                        bidReceivedAt = bidContext.bidReceivedAtElapsedRealtime,
                        timeProvider = timeProvider,
                    ),
                ) { listener ->
                    createAdapter(
                        bidContext = bidContext,
                        adUnitName = bidContext.adUnitName,
                        listener = listener,
                    )
                }

                LoadedAd(wrapper = wrapper, ad = cloudXAd)
            },
            awaitAdapterInitConcluded = awaitInit,
        )
    }

    // Accepts any Config.AdUnit, not only App Open. Each coordinator gets its own bid API from
    // createBidApi, which is fed the ad unit and configSignalSink. loadSnapshotProvider is a
    // lambda, so AuctionLoadSnapshot.from reads configStore each time it is called, not once at
    // build time.
    internal fun buildAuctionCoordinator(
        adUnit: Config.AdUnit,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
    ): AuctionCoordinator {
        // neftaServiceProvider is passed as a function, not a value, so a Nefta service that
        // becomes available later is still seen by this coordinator.
        return AuctionCoordinator(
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
            loadSnapshotProvider = {
                AuctionLoadSnapshot.from(configStore, adUnit.id, adType)
            },
        )
    }

    // Wraps the CXAdLoader in a LoadPlanRouter that starts from adUnit.loadPlan. For a mediator
    // plan, orchestratorFor builds an OrchestratorAdLoader that shares the same cxAdLoader. That
    // loader gets mediator wrappers from mediatorWrapperFactory.createAppOpen keyed by the ad unit
    // id, and lifecycle trackers from createMediatorAdLifecycleTracker.
    internal fun createAdLoader(
        adUnit: Config.AdUnit.AppOpen,
        cxAdLoader: CXAdLoader<AppOpenWrapper>,
    ): AdLoader<AppOpenWrapper> {
        // AdType.AppOpen is fixed here, unlike buildAdLoader, which takes adType as a parameter.
        // The same lambda goes to both the router and the orchestrator, so both read the snapshot
        // the same way.
        val snapshotProvider = { AuctionLoadSnapshot.from(configStore, adUnit.id, AdType.AppOpen) }
        // Explicit type argument: the router and any orchestrator it creates both produce
        // AppOpenWrapper, matching the CXAdLoader they share.
        return LoadPlanRouter<AppOpenWrapper>(
            cxAdLoader = cxAdLoader,
            loadSnapshotProvider = snapshotProvider,
            orchestratorFor = { plan ->
                OrchestratorAdLoader(
                    adUnitId = adUnit.id,
                    adUnitName = adUnit.name,
                    adType = AdType.AppOpen,
                    loadPlan = plan,
                    cxAdLoader = cxAdLoader,
                    wrapperFactory = { attempt, tracker ->
                        mediatorWrapperFactory.createAppOpen(adUnit.id, attempt, tracker)
                    },
                    createMediatorAdLifecycleTracker = ::createMediatorAdLifecycleTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    timeProvider = timeProvider,
                    loadSnapshot = snapshotProvider,
                )
            },
            initialPlan = adUnit.loadPlan,
        )
    }

    /**
     * Picks a [CloudXAppOpenAdapter] for the given [bidContext]. Two branches:
     *
     * 1. **Native App Open** — the winning network is not CloudX and [AdapterFactories] has an
     *    App Open factory registered for it.
     * 2. **Interstitial-backed fallback** — otherwise, an interstitial adapter from
     *    [createInterstitialAdapter] is wrapped in [InterstitialBackedAppOpenAdapter].
     */
    private fun createAdapter(
        bidContext: BidContext,
        adUnitName: String,
        listener: CloudXAppOpenAdapterListener,
    ): CloudXAppOpenAdapter {
        // Example: a bid from a network that has an entry in adapterFactories.appOpens takes the
        // native branch. A CloudX bid always takes the fallback, even if appOpens had a CloudX
        // entry.
        val adNetwork = bidContext.bid.adNetwork
        val nativeFactory = adapterFactories.appOpens[adNetwork]

        // Both conditions must hold. A non-CloudX network with no App Open factory drops to the
        // interstitial path, where it can still fail.
        return if (adNetwork != AdNetwork.CloudX && nativeFactory != null) {
            // Nefta data is passed as an empty map. The log tag is built from the network's string
            // form plus "AppOpenAdapter".
            val params = AdapterParamsFactory.createAppOpenParams(
                context = appContext,
                adUnitId = bidContext.adUnitId,
                adm = bidContext.bid.adm,
                adapterExtras = bidContext.bid.adapterExtras,
                nefta = emptyMap(),
                listener = listener,
                tag = "${adNetwork}AppOpenAdapter",
            )
            // The adapter created here receives the wrapper's App Open listener directly through
            // params, with no listener conversion.
            nativeFactory.create(params)
        } else {
            // Interstitial-backed fallback.
            val interstitialAdapter = createInterstitialAdapter(
                bidContext = bidContext,
                adUnitName = adUnitName,
                listener = listener.asInterstitialAdapterListener(),
            )
            // The App Open listener was converted with asInterstitialAdapterListener before being
            // given to the interstitial adapter; InterstitialBackedAppOpenAdapter then presents
            // that adapter as a CloudXAppOpenAdapter.
            InterstitialBackedAppOpenAdapter(interstitialAdapter)
        }
    }

    // Resolves one of three outcomes. A CloudX bid with a creativeType gets the renderer's
    // interstitial factory. A non-CloudX bid whose network has an interstitial factory and passes
    // supportsAppOpen gets that factory. Anything else gets a FailedInterstitialAdapter carrying
    // INTERNAL_ERROR and the network name.
    private fun createInterstitialAdapter(
        bidContext: BidContext,
        adUnitName: String,
        listener: CloudXInterstitialAdapterListener,
    ): CloudXInterstitialAdapter {
        val adNetwork = bidContext.bid.adNetwork
        // CloudX bids never consult adapterFactories.interstitials. Only the renderer factory can
        // serve them.
        return if (adNetwork == AdNetwork.CloudX) {
            // jsonToBidResponse() drops bids without creativeType, so it should never be null here.
            val creativeType = bidContext.bid.creativeType
            if (creativeType != null) {
                // The renderer's interstitial factory is read from adapterFactories each time a
                // CloudX adapter is needed.
                val rendererInterstitialFactory = adapterFactories.renderer.interstitial
                // The renderer receives the same effectiveTtl and receive time that buildAdLoader
                // gives FullscreenAdFreshness. Its telemetry context is tagged with
                // AdType.AppOpen's name even though the creative is rendered through the
                // interstitial path.
                rendererInterstitialFactory.create(
                    context = appContext,
                    adm = bidContext.bid.adm,
                    adListener = listener,
                    creativeType = creativeType,
                    playerConfig = bidContext.bid.playerConfig,
                    bidTtl = bidContext.bid.effectiveTtl,
                    bidReceivedAtMs = bidContext.bidReceivedAtElapsedRealtime,
                    rendererTelemetry = MetricsRendererTelemetry(
                        tracker = metricsTelemetryTracker,
                        context = buildRendererTelemetryContext(
                            bid = bidContext.bid,
                            auctionId = bidContext.auctionId,
                            adType = AdType.AppOpen.name,
                            auctionPayload = bidContext.auctionPayload,
                        ),
                    ),
                    winningBidId = bidContext.bid.id,
                    bidAdvDomains = bidContext.bid.adomain,
                )
            } else {
                // error() throws IllegalStateException, which propagates out of createAdapter to
                // whatever invokes the wrapper's adapter factory lambda.
                error("CloudX bid missing creativeType -- should be filtered in jsonToBidResponse")
            }
        } else {
            // Local extras are empty. The log tag follows the same network-name pattern as the
            // native App Open tag, with "InterstitialAdapter" as the suffix.
            val params = AdapterParamsFactory.createInterstitialParams(
                context = appContext,
                adUnitId = bidContext.adUnitId,
                adm = bidContext.bid.adm,
                adapterExtras = bidContext.bid.adapterExtras,
                localExtras = emptyMap(),
                adapterListener = listener,
                logTag = "${bidContext.bid.adNetwork}InterstitialAdapter",
            )

            // This lookup is keyed by the same AdNetwork that missed in appOpens, or whose native
            // factory was skipped.
            val interstitialFactory = adapterFactories.interstitials[adNetwork]
            // Having an interstitial factory is not enough on its own. supportsAppOpen must also
            // accept the network before the interstitial is used as an App Open fallback.
            if (interstitialFactory != null && adapterFactories.supportsAppOpen(adNetwork)) {
                interstitialFactory.create(params)
            } else {
                // Instead of throwing, this returns an adapter that holds the listener and the
                // INTERNAL_ERROR cause, so the wrapper still receives a CloudXAppOpenAdapter.
                FailedInterstitialAdapter(
                    listener = listener,
                    cause = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                        "No App Open-capable adapter for network ${bidContext.bid.adNetwork.networkName}"
                    ),
                )
            }
        }
    }

    /**
     * Builds the [MediatorAdLifecycleTracker] for an App Open mediator attempt.
     */
    internal fun createMediatorAdLifecycleTracker(
        attemptContext: TelemetryAuctionContext,
        mediatorAttemptPayload: String,
        orchestrationOutcome: OrchestrationOutcome,
    ): MediatorAdLifecycleTracker = MediatorAdLifecycleTracker(
        mediatorAttemptContext = attemptContext,
        adType = AdType.AppOpen,
        sessionMetricsTracker = sessionMetricsTracker,
        eventTelemetryTracker = eventTelemetryTracker,
        metricsTelemetryTracker = metricsTelemetryTracker,
        impressionRegistry = orchestratorImpressionRegistry,
        mediatorAttemptPayload = mediatorAttemptPayload,
        orchestrationOutcome = orchestrationOutcome,
    )

    /**
     * Registers the placement-cycle preload closure for [adUnit] with [AdUnitCoordinators].
     * Each [PreloadLoader.load] call builds a fresh coordinator and loader pair and runs an
     * auction. A loaded wrapper still within its deadline is returned as a [FillEntry.Loaded];
     * otherwise its expiry is tracked, it is released and [PreloadOutcome.Failed] is returned.
     */
    private fun registerPreloadLoader(adUnit: Config.AdUnit.AppOpen, adType: AdType) {
        // The object captures adUnit and adType. Each createAppOpenManager call creates and
        // registers one such closure for its ad unit.
        val preloadLoader = object : PreloadLoader {
            override suspend fun load(): PreloadOutcome {
                // Each load builds a coordinator with empty publisher extras, separate from the
                // manager's coordinator, so preload auctions carry no pubBidRequestExtrasProvider
                // data.
                val coordinator = buildAuctionCoordinator(
                    adUnit = adUnit,
                    adType = adType,
                    pubBidRequestExtrasProvider = { emptyMap() },
                )
                // The preload path uses the same buildAdLoader and createAdLoader as the manager,
                // so native-versus-fallback adapter choice and mediator routing apply to preloads
                // too.
                val cxAdLoader = buildAdLoader(adUnit, adType, coordinator)
                val adLoader = createAdLoader(adUnit, cxAdLoader)
                // A Failure maps straight to PreloadOutcome.Failed with no release, because no ad
                // was produced.
                return when (val result = adLoader.load()) {
                    is CXResult.Success -> {
                        val loadedAd = result.value
                        // A success without telemetry or an auction record cannot form a FillEntry;
                        // it is released and reported as a failed preload.
                        val telemetry = loadedAd.telemetry
                            ?: return PreloadOutcome.Failed.also { adLoader.release(loadedAd) }
                        // The auction record supplies both the FillEntry auction field and the
                        // auctionId passed after it.
                        val auction = telemetry.auction
                            ?: return PreloadOutcome.Failed.also { adLoader.release(loadedAd) }
                        // Measure against the wrapper's own deadline.
                        val remainingMs = loadedAd.wrapper.deadline
                            ?.remainingMs()
                        // remainingMs is null when the wrapper has no deadline. How null or a
                        // non-positive value is handled is left to preloadDepositDecision.
                        val decision = preloadDepositDecision(remainingMs = remainingMs)
                        // Only a Deposit decision carries the ttlMs and bidDeadlineBinding copied
                        // into the FillEntry. Every other decision goes to the expiry branch.
                        if (decision is PreloadDepositDecision.Deposit) {
                            // Arguments are positional, so their order must match
                            // FillEntry.Loaded's constructor. The deposit time is taken from
                            // timeProvider at this moment, the source label is "preload", and the
                            // winning bidder name is read from the router's lastAuctionSnapshot
                            // after load returns.
                            PreloadOutcome.Loaded(
                                entry = FillEntry.Loaded(
                                    loadedAd.wrapper,
                                    auction,
                                    telemetry.auctionPayload,
                                    loadedAd.wrapper.bidPayload,
                                    auction.auctionId,
                                    timeProvider.elapsedRealtime(),
                                    decision.ttlMs,
                                    null,
                                    "preload",
                                    decision.bidDeadlineBinding,
                                    adLoader.lastAuctionSnapshot.winningBidderWireName,
                                    telemetry.mediatorAttemptPayload,
                                    telemetry.origin,
                                    adType,
                                    loadedAd.origin,
                                ),
                            )
                        } else {
                            // Past its deadline: record the expiry and release the wrapper.
                            adLoader.trackExpiry(
                                telemetry,
                                TelemetryMetric.AdExpired.Source.LoadPastDeadline,
                            )
                            // The wrapper is not passed anywhere else on this path, so this
                            // release is its only cleanup here.
                            adLoader.release(loadedAd)
                            // Expiry after a successful load is reported the same way as a failed
                            // auction, so the coordinator cannot tell the two apart from the
                            // outcome.
                            PreloadOutcome.Failed
                        }
                    }
                    is CXResult.Failure -> PreloadOutcome.Failed
                }
            }
        }
        // The closure is stored on the coordinator keyed by ad unit id. What a second registration
        // for the same id does is decided by setPreloadLoader.
        AdUnitCoordinators.forAdUnit(adUnit.id).setPreloadLoader(preloadLoader)
    }

    /**
     * Entrypoint: builds the App Open manager for [adUnit] and registers its preload loader.
     */
    fun createAppOpenManager(
        adUnit: Config.AdUnit.AppOpen,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
    ): AppOpenManager {
        // This single adType value feeds the coordinator, the loader and the preload registration,
        // so all three agree on App Open.
        val adType = AdType.AppOpen

        // The publisher's extras provider is used only on this manager path. Preloads replace it
        // with an empty map.
        val coordinator = buildAuctionCoordinator(
            adUnit = adUnit,
            adType = adType,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
        )

        // Built from the coordinator above, so this loader's auctions go through that coordinator.
        val cxAdLoader = buildAdLoader(
            adUnit = adUnit,
            adType = adType,
            auctionCoordinator = coordinator,
        )

        // The manager receives this routed loader, not cxAdLoader directly, so loads follow the ad
        // unit's load plan.
        val adLoader = createAdLoader(
            adUnit = adUnit,
            cxAdLoader = cxAdLoader,
        )

        // The reader is built with prerenderOnLoad set to true, and it is given the same extras
        // provider as the coordinator.
        val liveAdUnitSettings = run {
            AdUnitLiveSettings.reader(
                configStore = configStore,
                adUnit = adUnit,
                prerenderOnLoad = true,
                pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            )
        }

        // Register the placement-cycle preload closure on the per-ad-unit coordinator.
        registerPreloadLoader(adUnit, adType)

        // Each manager gets a new BroadcastFillSourceNotifier bound to the application context.
        // Preloading is not passed in here; it runs through the AdUnitCoordinators registration
        // above.
        return AppOpenManager(
            adUnit.id,
            adLoader = adLoader,
            broadcastFillSourceNotifier = BroadcastFillSourceNotifier(appContext),
            liveAdUnitSettings = liveAdUnitSettings,
        )
    }
}
