/*
 * Builds a native-ad pipeline for each ad unit and creates the per-bid native adapters that
 * pipeline needs. createNativeManager chains a bid API into an AuctionCoordinator, then into a
 * CXAdLoader, a LoadPlanRouter and finally a NativeManager. The loader turns each winning bid into
 * a NativeAdapterWrapper, which calls back into createAdapter only when it needs a live adapter.
 * CloudX bids go to an in-SDK renderer adapter, and every other network goes to its registered
 * factory. Every manager built by one factory shares its trackers, config store, application
 * context and mediator wrapper factory.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.content.Context

import androidx.annotation.VisibleForTesting

import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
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
import io.cloudx.sdk.internal.mediator.MediatorNativeWrapperFactory
import io.cloudx.sdk.internal.mediator.OrchestratorAdLoader
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker

/**
 * Holds the dependencies shared across ad units; each createNativeManager call builds a fresh
 * pipeline but reuses these trackers, providers and callbacks.
 */
internal class NativeManagerFactory(
    context: Context,
    private val appKey: String,
    private val configStore: ConfigStore,
    private val adapterFactories: AdapterFactories,
    val sessionMetricsTracker: SessionMetricsTracker,
    val eventTelemetryTracker: EventTelemetryTracker,
    val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    private val bidTokenRefiller: BidTokenRefiller?,
    val realizedPriceFeed: RealizedPriceFeed? = null,
    /** Awaits the adapter-init outcome for an ad network. */
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
    val timeProvider: TimeProviderService = TimeProviderService(),
    /** Sink for auction-config signals. */
    private val configSignalSink: AuctionConfigSignalSink = AuctionConfigSignalSink.none,
    /** Mediator registries. Default [MediatorFactories.empty]. */
    mediatorFactories: MediatorFactories = MediatorFactories.empty(),
    /** Passed to every per-attempt [MediatorAdLifecycleTracker]. */
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry? = null
) {
    /**
     * Only the application context is kept, so managers and adapters built here never hold the
     * caller's context, which may be shorter-lived.
     */
    private val appContext = context.applicationContext

    /** Mediator wrapper factory. */
    private val mediatorWrapperFactory = MediatorNativeWrapperFactory(
        appContext = appContext,
        mediatorFactories = mediatorFactories,
        timeProvider = timeProvider,
    )

    /**
     * Called from the wrapper's createNativeAdapter lambda, so it runs once the wrapper asks for
     * an adapter and not at bid time. It throws IllegalStateException for a CloudX bid with no
     * creative type, for a CloudX creative other than NATIVE, and for a network with no registered
     * native factory.
     */
    @VisibleForTesting
    internal fun createAdapter(
        bidContext: BidContext,
        localExtras: Map<String, Any>,
        listener: CloudXNativeAdAdapterListener
    ): CloudXNativeAdAdapter {
        val bid = bidContext.bid

        // CloudX bids are rendered by the SDK from the bid markup, so no adapter factory lookup
        // happens for them.
        if (bid.adNetwork == AdNetwork.CloudX) {
            // error() throws IllegalStateException, so a null creativeType ends adapter creation
            // here.
            val creativeType = bid.creativeType
                ?: error("CloudX bid missing creativeType -- should be filtered in jsonToBidResponse")
            // Any creative type other than NATIVE is rejected, because only native creatives can
            // be shown on this placement.
            if (creativeType != CreativeType.NATIVE) {
                error("CloudX ${creativeType.name} creative on a native placement -- not renderable")
            }
            // The renderer adapter gets the raw adm, a logger scoped to the ad unit, and telemetry
            // whose context is built from the bid, the auction id, the "Native" ad type name and
            // the auction payload.
            return CloudXRendererNativeAdapter(
                context = appContext!!,
                adm = bid.adm,
                adapterListener = listener,
                logger = CXLogger.forAdUnit("CloudXRendererNative", bidContext.adUnitId),
                telemetry = MetricsRendererTelemetry(
                    tracker = metricsTelemetryTracker,
                    context = buildRendererTelemetryContext(
                        bid = bid,
                        auctionId = bidContext.auctionId,
                        adType = AdType.Native.name,
                        auctionPayload = bidContext.auctionPayload,
                    ),
                ),
            )
        }

        // Non-CloudX networks need a factory registered under their AdNetwork key; if it is
        // missing, the thrown message names the network and the dependency to add.
        val factory = adapterFactories.nativeAds[bid.adNetwork]
            ?: throw IllegalStateException("No native ad adapter factory registered for '${bid.adNetwork.networkName}'. Ensure the ${bid.adNetwork.networkName} adapter module is included as a dependency and registers a native ad factory.")
        // The ad unit id is used as the placement id, and the tag is the network's string form
        // followed by "NativeAdapter". localExtras are whatever the provider returned when the
        // wrapper requested the adapter.
        return factory.create(
            AdapterParamsFactory.createNativeParams(
                context = appContext!!,
                placementId = bidContext.adUnitId,
                bidAdm = bidContext.bid.adm,
                bidResponseExtras = bidContext.bid.adapterExtras,
                localExtras = localExtras,
                listener = listener,
                tag = "${bidContext.bid.adNetwork}NativeAdapter",
            )
        )
    }

    /**
     * Create native ad manager instance.
     *
     * @param placementProvider Placement identifier for tracking/analytics. Non-null String.
     * @param customDataProvider Custom data for targeting/tracking. Non-null String.
     * @param pubBidRequestExtrasProvider Extra data to send to an ad network.
     * @param adapterLocalExtrasProvider App-provided extras forwarded to the per-ad-network native adapter.
     */
    internal fun createNativeManager(
        adUnit: Config.AdUnit.Native,
        placementProvider: () -> String,
        customDataProvider: () -> String,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
        adapterLocalExtrasProvider: () -> Map<String, Any>
    ): NativeManager {
        // One AdType value is used by the coordinator, the loader, the router and the
        // orchestrator, so their telemetry and snapshots agree on the format.
        val adType = AdType.Native

        // A separate bid API is built for each manager, bound to this ad unit, with auction-config
        // signals sent to configSignalSink.
        val bidApi = createBidApi(
            context = appContext!!,
            configStore = configStore,
            adUnit = adUnit,
            eventTelemetryTracker = eventTelemetryTracker,
            configSignalSink = configSignalSink
        )

        // The coordinator runs auctions for this ad unit and refills bid tokens through
        // bidTokenRefiller when one is supplied.
        val bidderAdapter = AuctionCoordinator(
            appKey = appKey,
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adType = adType,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            bidApi = bidApi,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            bidTokenRefiller = bidTokenRefiller,
        ) {
            // Each time the coordinator invokes this lambda, it reads a new snapshot from
            // configStore. The auction therefore sees the store's current values, not the values
            // from when the manager was built.
            AuctionLoadSnapshot.from(configStore, adUnit.id, AdType.Native)
        }

        // createLoadedAd runs once per bid that the loader turns into an ad. placementProvider is
        // read at that point, and the same ad object goes into both the wrapper and the LoadedAd.
        // Only CloudX bids are marked transferable. The bid's effectiveTtl, its elapsed-realtime
        // receive time and timeProvider are passed to the wrapper together. Each wrapper gets its
        // own AdLifecycleTracker, built from the bid's tracking context and this factory's
        // trackers and realized price feed.
        val adLoader = CXAdLoader(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = bidderAdapter,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType,
            sessionMetricsTracker = sessionMetricsTracker,
            createLoadedAd = { bidContext ->

                val ad = bidContext.toCloudXAd(
                    cloudXAdFormat = adType.toCloudXAdFormat(),
                    placement = placementProvider()
                )

                LoadedAd(
                    wrapper = NativeAdapterWrapper(
                        ad = ad,
                        adLifecycleTracker = AdLifecycleTracker(
                            trackingContext = bidContext.toAdLifecycleTrackingContext(),
                            sessionMetricsTracker = this.sessionMetricsTracker,
                            eventTelemetryTracker = this.eventTelemetryTracker,
                            metricsTelemetryTracker = this.metricsTelemetryTracker,
                            realizedPriceFeed = this.realizedPriceFeed
                        ),
                        bidPayload = bidContext.bidPayload,
                        transferable = bidContext.bid.adNetwork == AdNetwork.CloudX,
                        ttl = bidContext.bid.effectiveTtl,
                        bidReceivedAtElapsedRealtime = bidContext.bidReceivedAtElapsedRealtime,
                        timeProvider = timeProvider,
                        // The adapter is created on demand, with the local extras read at that time.
                        createNativeAdapter = { listener ->
                            createAdapter(
                                bidContext = bidContext,
                                localExtras = adapterLocalExtrasProvider(),
                                listener = listener,
                            )
                        }
                    ),
                    ad = ad
                )
            },
            awaitAdapterInitConcluded = awaitAdapterInitConcluded
        )

        // Routes loads by load plan: the plain ad loader, or an OrchestratorAdLoader built for the plan.
        val loadPlanRouter = LoadPlanRouter(
            adLoader,
            { AuctionLoadSnapshot.from(configStore, adUnit.id, adType) },
            { plan ->
                OrchestratorAdLoader(
                    adUnit.id,
                    adUnit.name,
                    adType,
                    plan,
                    adLoader,
                    { mediatorAttempt, lifecycleTracker ->
                        mediatorWrapperFactory.create(
                            adUnitId = adUnit.id,
                            attempt = mediatorAttempt,
                            lifecycleTracker = lifecycleTracker,
                            placement = placementProvider(),
                            customData = customDataProvider()
                        )
                    },
                    { orchestratorCtx, sdkName, outcome ->
                        MediatorAdLifecycleTracker(
                            orchestratorCtx,
                            adType,
                            sessionMetricsTracker,
                            eventTelemetryTracker,
                            metricsTelemetryTracker,
                            orchestratorImpressionRegistry,
                            sdkName,
                            outcome,
                        )
                    },
                    eventTelemetryTracker,
                    timeProvider,
                    loadSnapshot = { AuctionLoadSnapshot.from(configStore, adUnit.id, adType) },
                )
            },
            adUnit.loadPlan
        )

        // The manager receives the router, a fill-source notifier built on the application
        // context, and a reader of this ad unit's live settings from configStore.
        return NativeManager(
            adUnitId = adUnit.id,
            loadPlanRouter = loadPlanRouter,
            fillSourceNotifier = BroadcastFillSourceNotifier(appContext!!),
            sourceSettings = AdUnitLiveSettings.reader(configStore, adUnit, false),
        )
    }
}
