/*
 * Turns each mediator into the lowercase key sent in config requests; JvmName fixes the Java class
 * name holding this function.
 */
@file:JvmName("AdMediatorKt")

package io.cloudx.sdk.internal

/**
 * With no else branch, a new mediator won't compile until mapped here; GoogleAdManager maps to
 * gam, not its display name.
 */
internal fun AdMediator.toConfigRequestString(): String = when (this) {
    AdMediator.AppLovin -> "applovin"
    AdMediator.LevelPlay -> "levelplay"
    AdMediator.AdMob -> "admob"
    AdMediator.GoogleAdManager -> "gam"
    AdMediator.TopOn -> "topon"
    AdMediator.HyperBid -> "hyperbid"
    AdMediator.FairBid -> "fairbid"
    AdMediator.Appodeal -> "appodeal"
    AdMediator.TradPlus -> "tradplus"
    AdMediator.Yandex -> "yandex"
    AdMediator.PubMatic -> "pubmatic"
}
