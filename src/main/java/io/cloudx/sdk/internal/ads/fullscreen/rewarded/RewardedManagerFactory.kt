/*
 * Builds rewarded ad managers and their load pipelines for rewarded ad units. Each pipeline is an
 * auction coordinator (bid API, signals and a live config snapshot) wrapped in a CXAdLoader, and
 * then in a LoadPlanRouter that can switch to an OrchestratorAdLoader for mediator load plans. The
 * CXAdLoader calls back into createLoadedAd for each winning bid, which returns a
 * RewardedAdapterWrapper whose adapter is built later: CloudX bids go to the renderer and other
 * networks go to their registered adapter factory. Creating a manager also registers a preload
 * loader that builds its own separate pipeline on every preload. Rewards are read live from the
 * current config, with the ad unit's static reward as the fallback.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.content.Context

import androidx.annotation.VisibleForTesting

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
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
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.bid.createBidApi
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

/**
 * Holds the dependencies shared by every manager and loader this factory builds. Several optional
 * collaborators default to no-op values: adapters count as ready, there is no Nefta service, no
 * impression registry and no config signal sink.
 */
internal class RewardedManagerFactory(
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
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val configSignalSink: AuctionConfigSignalSink = AuctionConfigSignalSink.none,
) {

    // Only the application context is kept, so the managers, renderers and notifiers built here
    // never hold on to the caller's Context.
    private val appContext = context.applicationContext

    // A single mediator wrapper factory serves every ad unit and every orchestrator created by
    // this factory.
    private val mediatorWrapperFactory = MediatorFullscreenWrapperFactory(appContext, mediatorFactories)

    /**
     * Builds the [CXAdLoader] for one rewarded pipeline on top of the given
     * [auctionCoordinator].
     */
    private fun buildAdLoader(
        adUnit: Config.AdUnit.Rewarded,
        adType: AdType,
        auctionCoordinator: AuctionCoordinator,
    ): CXAdLoader<RewardedWrapper> {
        // The configRevision for each network comes from the initial config's bidder initData, not
        // from the current config. It is null when that network has no bidder entry or no such
        // key.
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
                createLoadedAd(
                    adUnit = adUnit,
                    bidContext = bidContext
                )
            },
            configRevisionProvider = { adNetwork ->
                configStore.initial.config.bidders[adNetwork]?.initData?.getString("configRevision")
            },
            currentAdapterReady = currentAdapterReady,
            waterfallStartCoordinator = waterfallStartCoordinator,
            awaitAdapterInitConcluded = awaitAdapterInitConcluded,
        )
    }

    /**
     * Builds the auction coordinator for [adUnit]; [adType] is threaded through to the
     * coordinator and to its load-request snapshot.
     */
    private fun buildAuctionCoordinator(
        adUnit: Config.AdUnit,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): AuctionCoordinator {
        // Each call creates a new bid API bound to this ad unit, so coordinators never share one.
        val bidRequestExecutor = createBidApi(
            context = appContext,
            configStore = configStore,
            adUnit = adUnit,
            eventTelemetryTracker = eventTelemetryTracker,
            configSignalSink = configSignalSink,
        )

        // loadSnapshotProvider is a lambda, so AuctionLoadSnapshot.from reads configStore each
        // time a snapshot is requested rather than once at construction.
        return AuctionCoordinator(
            appKey = appKey,
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adType = adType,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            neftaServiceProvider = neftaServiceProvider,
            bidApi = bidRequestExecutor,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            bidTokenRefiller = bidTokenRefiller,
            loadSnapshotProvider = {
                AuctionLoadSnapshot.from(
                    configStore = configStore,
                    adUnitId = adUnit.id,
                    adType = adType,
                )
            },
        )
    }

    // Routes loads by load plan, starting from adUnit.loadPlan. For each plan the router asks for,
    // orchestratorFor builds an OrchestratorAdLoader that reuses the same cxAdLoader and snapshot
    // lambda, with the ad type fixed to Rewarded.
    private fun createAdLoader(
        adUnit: Config.AdUnit.Rewarded,
        cxAdLoader: CXAdLoader<RewardedWrapper>,
    ): AdLoader<RewardedWrapper> {
        // The snapshot lambda is shared by the router and by every orchestrator it creates, so all
        // of them read the same live config for this ad unit.
        val auctionRequestSnapshot = {
            AuctionLoadSnapshot.from(
                configStore = configStore,
                adUnitId = adUnit.id,
                adType = AdType.Rewarded,
            )
        }

        return LoadPlanRouter(
            cxAdLoader = cxAdLoader,
            loadSnapshotProvider = auctionRequestSnapshot,
            orchestratorFor = { loadPlan: Config.LoadPlan ->
                OrchestratorAdLoader(
                    adUnitId = adUnit.id,
                    adUnitName = adUnit.name,
                    adType = AdType.Rewarded,
                    loadPlan = loadPlan,
                    cxAdLoader = cxAdLoader,
                    wrapperFactory = { attempt: Config.MediatorAttempt, adLifecycleTracker: MediatorAdLifecycleTracker ->
                        mediatorWrapperFactory.createRewarded(
                            adUnitId = adUnit.id,
                            attempt = attempt,
                            adLifecycleTracker = adLifecycleTracker,
                        )
                    },
                    createMediatorAdLifecycleTracker = ::createMediatorAdLifecycleTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    timeProvider = timeProvider,
                    loadSnapshot = auctionRequestSnapshot,
                )
            },
            initialPlan = adUnit.loadPlan,
        )
    }

    // Chooses the adapter by the winning bid's ad network. It is called from the wrapper's
    // createRewardedAdapter callback, not when the bid is loaded.
    private fun createAdapter(
        bidContext: BidContext,
        adUnitName: String,
        reward: CloudXReward?,
        adapterListener: CloudXRewardedAdapterListener,
    ): CloudXRewardedAdapter {
        return when (bidContext.bid.adNetwork) {
            AdNetwork.CloudX -> {
                // A CloudX bid without a creativeType makes error() throw an
                // IllegalStateException, so no adapter is created for it.
                val creativeType = bidContext.bid.creativeType
                    ?: error("CloudX bid missing creativeType -- should be filtered in jsonToBidResponse")

                // The renderer gets the bid's effective TTL and its elapsed-realtime receive time.
                // It also gets a telemetry context built from the bid, auction id, the "Rewarded"
                // type name and the auction payload.
                adapterFactories.renderer.rewarded.create(
                    context = appContext,
                    adm = bidContext.bid.adm,
                    reward = reward,
                    cxAdapterListener = adapterListener,
                    creativeType = creativeType,
                    playerConfig = bidContext.bid.playerConfig,
                    effectiveTtl = bidContext.bid.effectiveTtl,
                    bidReceivedAt = bidContext.bidReceivedAtElapsedRealtime,
                    telemetry = MetricsRendererTelemetry(
                        tracker = metricsTelemetryTracker,
                        context = buildRendererTelemetryContext(
                            bidContext.bid, bidContext.auctionId,
                            AdType.Rewarded.name,
                            bidContext.auctionPayload
                        ),
                    ),
                    bidId = bidContext.bid.id,
                    adomain = bidContext.bid.adomain
                )
            }

            else -> {
                // Non-CloudX adapters receive the reward-on-grant flag from the initial config
                // under KEY_REWARD_ON_GRANT. The log tag is the network name followed by
                // "RewardedAdapter".
                val params = AdapterParamsFactory.createRewardedParams(
                    context = appContext,
                    adUnitId = bidContext.adUnitId,
                    adm = bidContext.bid.adm,
                    adapterExtras = bidContext.bid.adapterExtras,
                    customParams = mapOf(KEY_REWARD_ON_GRANT to configStore.initial.config.rewardOnGrantEnabled),
                    reward = reward,
                    adapterListener = adapterListener,
                    logTag = "${bidContext.bid.adNetwork}RewardedAdapter",
                )
                // A rewarded adapter factory must be registered for the bid's network. If there is
                // none, the !! throws a NullPointerException.
                adapterFactories.rewardedAds[bidContext.bid.adNetwork]!!.create(params)
            }
        }
    }

    // Builds the main, non-preload CXAdLoader for Rewarded, passing the publisher's bid-request
    // extras through to the auction coordinator.
    private fun createCXAdLoader(
        adUnit: Config.AdUnit.Rewarded,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): CXAdLoader<RewardedWrapper> = buildAdLoader(
        adUnit = adUnit,
        adType = AdType.Rewarded,
        auctionCoordinator = buildAuctionCoordinator(
            adUnit = adUnit,
            adType = AdType.Rewarded,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
        ),
    )

    // Passed to OrchestratorAdLoader as a function reference. Every mediator attempt it tracks is
    // tagged Rewarded and reports to the optional shared impression registry.
    private fun createMediatorAdLifecycleTracker(
        attemptContext: TelemetryAuctionContext,
        mediatorAttemptPayload: String,
        orchestrationOutcome: OrchestrationOutcome,
    ): MediatorAdLifecycleTracker =
        MediatorAdLifecycleTracker(
            mediatorAttemptContext = attemptContext,
            adType = AdType.Rewarded,
            sessionMetricsTracker = sessionMetricsTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            impressionRegistry = orchestratorImpressionRegistry,
            mediatorAttemptPayload = mediatorAttemptPayload,
            orchestrationOutcome = orchestrationOutcome,
        )

    // Sets up preloading for this ad unit. The loader object is registered with the ad unit's
    // coordinator, and each load() call runs one full auction and load, then reports either a
    // Loaded fill entry or Failed.
    private fun registerPreloadLoader(adUnit: Config.AdUnit.Rewarded, adType: AdType) {
        val loader = object : PreloadLoader {
            override suspend fun load(): PreloadOutcome {
                // Every preload builds a new coordinator, CXAdLoader and router, and sends empty
                // publisher extras with its bid requests.
                val coordinator = buildAuctionCoordinator(adUnit, adType) { emptyMap() }
                val cxAdLoader = buildAdLoader(adUnit, adType, coordinator)
                val adLoader = createAdLoader(adUnit, cxAdLoader)
                // A Failure becomes PreloadOutcome.Failed directly, because there is no loaded ad
                // to release.
                return when (val loadResult = adLoader.load()) {
                    is CXResult.Success -> {
                        val loadedAd = loadResult.value
                        // A successful load without auction telemetry is released and reported as
                        // Failed, because the fill entry needs the auction context and its auction id.
                        val telemetry = loadedAd.telemetry?.auction
                            ?: return PreloadOutcome.Failed.also { adLoader.release(loadedAd) }

                        // Enforce effective deadline at deposit time.
                        val decision = preloadDepositDecision(
                            remainingMs = loadedAd.wrapper.deadline?.remainingMs(),
                        )
                        // If preloadDepositDecision does not allow a deposit for the remaining
                        // deadline, the ad is tracked as expired with source LoadPastDeadline and
                        // then released before Failed is returned.
                        if (decision !is PreloadDepositDecision.Deposit) {
                            adLoader.trackExpiry(loadedAd.telemetry, TelemetryMetric.AdExpired.Source.LoadPastDeadline)
                            adLoader.release(loadedAd)
                            return PreloadOutcome.Failed
                        }

                        // The fill entry is stamped with the current elapsed realtime, and its TTL
                        // and bid deadline binding come from the deposit decision. trackExpiry is
                        // null and the source is "preload". The winning bidder is read from
                        // adLoader's last auction snapshot after this load, so it belongs to this
                        // auction.
                        PreloadOutcome.Loaded(
                            FillEntry.Loaded(
                                wrapper = loadedAd.wrapper,
                                auctionContext = telemetry,
                                auctionPayload = loadedAd.telemetry.auctionPayload,
                                bidPayload = loadedAd.wrapper.bidPayload,
                                auctionId = telemetry.auctionId,
                                createdAt = timeProvider.elapsedRealtime(),
                                ttlMs = decision.ttlMs,
                                trackExpiry = null,
                                source = "preload",
                                bidDeadlineBinding = decision.bidDeadlineBinding,
                                winningBidderWireName = adLoader.lastAuctionSnapshot.winningBidderWireName,
                                mediatorAttemptPayload = loadedAd.telemetry.mediatorAttemptPayload,
                                fillOrigin = loadedAd.telemetry.origin,
                                adType = adType,
                                adOrigin = loadedAd.origin,
                            )
                        )
                    }
                    is CXResult.Failure -> PreloadOutcome.Failed
                }
            }
        }
        AdUnitCoordinators.forAdUnit(adUnit.id).setPreloadLoader(loader)
    }

    // The CXAdLoader calls this for each winning bid to turn it into a loaded ad. No adapter is
    // created here; only the wrapper and its trackers are built.
    @VisibleForTesting
    internal fun createLoadedAd(
        adUnit: Config.AdUnit.Rewarded,
        bidContext: BidContext,
    ): LoadedAd<RewardedWrapper> {
        val cloudXAd = bidContext.toCloudXAd(
            cloudXAdFormat = CloudXAdFormat.REWARDED
        )
        // Each loaded ad gets its own lifecycle tracker, keyed by this bid's tracking context and
        // reporting realized prices to the feed when one is supplied.
        val adLifecycleTracker = AdLifecycleTracker(
            trackingContext = bidContext.toAdLifecycleTrackingContext(),
            sessionMetricsTracker = sessionMetricsTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            realizedPriceFeed = realizedPriceFeed,
        )
        // Freshness is measured from the bid's effective TTL, counting from the elapsed-realtime
        // moment the bid was received.
        val freshness = FullscreenAdFreshness(
            effectiveTtl = bidContext.bid.effectiveTtl,
            bidReceivedAt = bidContext.bidReceivedAtElapsedRealtime,
            timeProvider = timeProvider,
        )
        // Only CloudX bids are marked transferable. When the bid context has no network request
        // start gate, a new gate is created. rewardProvider reads the current config on every
        // call, so it returns null once the ad unit is missing or is no longer rewarded.
        return LoadedAd(
            wrapper = RewardedAdapterWrapper(
                ad = cloudXAd,
                adLifecycleTracker = adLifecycleTracker,
                bidPayload = bidContext.bidPayload,
                transferable = bidContext.bid.adNetwork == AdNetwork.CloudX,
                freshness = freshness,
                networkRequestStartGate = bidContext.networkRequestStartGate ?: NetworkRequestStartGate(),
                rewardProvider = { currentReward(configStore, adUnit.id) },
                createRewardedAdapter = { adapterListener ->
                    // The live reward from the current config wins; the ad unit's static reward is the fallback.
                    createAdapter(
                        bidContext = bidContext,
                        adUnitName = bidContext.adUnitName,
                        reward = currentReward(configStore, adUnit.id) ?: adUnit.reward,
                        adapterListener = adapterListener,
                    )
                },
            ),
            ad = cloudXAd,
        )
    }

    /**
     * Constructs a [RewardedManager] over [adUnit] using the factory's shared
     * dependencies. Each call wires a fresh [CXAdLoader] and auction coordinator
     * bound to that ad unit and registers a preload loader for it.
     */
    fun createRewardedManager(
        adUnit: Config.AdUnit.Rewarded,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): CloudXRewardedAd {
        // The manager's own loader sends the publisher's extras with its bid requests, unlike the
        // preload loader, which sends an empty map.
        val adLoader = createAdLoader(adUnit, createCXAdLoader(adUnit, pubBidRequestExtrasProvider))
        // The live-settings reader for this ad unit is created with prerenderOnLoad set to true.
        val getLiveSettings = AdUnitLiveSettings.reader(
            configStore = configStore,
            adUnit = adUnit,
            prerenderOnLoad = true,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
        )
        // The preload loader is registered again on every createRewardedManager call for this ad
        // unit id.
        registerPreloadLoader(adUnit, AdType.Rewarded)
        // The manager gets the routed loader, the live settings reader, and a broadcast
        // fill-source notifier built on the application context.
        return RewardedManager(
            adUnitId = adUnit.id,
            adLoader = adLoader,
            getLiveSettings = getLiveSettings,
            fillSourceNotifier = BroadcastFillSourceNotifier(context = appContext),
        )
    }

    // currentReward returns null whenever the current config's entry for the id is missing or is
    // not a rewarded unit. For example, if id "a" now maps to a banner unit, the safe cast yields
    // null, and createAdapter then falls back to the ad unit's static reward.
    companion object {
        /**
         * Key under which the reward-on-grant flag is passed in the custom params of non-CloudX
         * adapters.
         */
        internal const val KEY_REWARD_ON_GRANT = "cloudx_reward_on_grant"

        /**
         * Current reward for [adUnitId], read live from [configStore]; null when the
         * current config has no rewarded ad unit under that id.
         */
        fun currentReward(configStore: ConfigStore, adUnitId: String): CloudXReward? =
            (configStore.current.config.adUnits[adUnitId] as? Config.AdUnit.Rewarded)?.reward
    }
}
