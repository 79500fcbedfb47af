/*
 * Declares the factories through which the SDK builds its own renderer adapters for a bid's
 * markup, one per format, and groups them in RendererFactories. Each one is a fun interface, so a
 * lambda can implement it. Every create call takes the context, the markup in adm, the creative
 * type, an optional player config, a telemetry sink, the bid id and the advertiser domains, plus
 * inputs that only its format takes. A network can serve app-open ads through its interstitial
 * adapter only when it has an interstitial factory and no app-open factory.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import kotlin.time.Duration

/** The SDK's own renderers of CloudX creatives, one factory per format. */
internal class RendererFactories(
    val banner: RendererBannerFactory,
    val interstitial: RendererInterstitialFactory,
    val rewarded: RendererRewardedFactory,
)

/**
 * Only banners take a view size and the two inline-video flags, and they take no time-to-live or
 * receive time.
 */
internal fun interface RendererBannerFactory {
    fun create(
        context: Context,
        adm: String,
        listener: CloudXAdViewAdapterListener,
        creativeType: CreativeType,
        playerConfig: PlayerConfig?,
        adViewSize: CloudXAdViewSize,
        telemetry: RendererTelemetry,
        bidId: String,
        adomain: List<String>?,
        omidInlineVideoEnabled: Boolean,
        inlineVideoMuteEnabled: Boolean,
    ): CloudXAdViewAdapter
}

/**
 * Takes the bid's time-to-live and the time the bid was received in milliseconds, which is null
 * when not known.
 */
internal fun interface RendererInterstitialFactory {
    fun create(
        context: Context,
        adm: String,
        adListener: CloudXInterstitialAdapterListener,
        creativeType: CreativeType,
        playerConfig: PlayerConfig?,
        bidTtl: Duration,
        bidReceivedAtMs: Long?,
        rendererTelemetry: RendererTelemetry,
        winningBidId: String,
        bidAdvDomains: List<String>?,
    ): CloudXInterstitialAdapter
}

/**
 * Takes the same inputs as the interstitial factory plus an optional reward; here the time-to-live
 * arrives as effectiveTtl and the receive time as bidReceivedAt.
 */
internal fun interface RendererRewardedFactory {
    fun create(
        context: Context,
        adm: String,
        reward: CloudXReward?,
        cxAdapterListener: CloudXRewardedAdapterListener,
        creativeType: CreativeType,
        playerConfig: PlayerConfig?,
        effectiveTtl: Duration,
        bidReceivedAt: Long?,
        telemetry: RendererTelemetry,
        bidId: String,
        adomain: List<String>?,
    ): CloudXRewardedAdapter
}

/** Networks whose interstitial adapters may stand in for app-open ads. */
internal fun AdapterFactories.supportsAppOpen(network: AdNetwork): Boolean = network in interstitials && network !in appOpens
