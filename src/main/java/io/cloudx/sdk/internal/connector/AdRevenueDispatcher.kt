package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import java.util.concurrent.CopyOnWriteArraySet

/** Told of every paid impression of a CloudX ad. */
internal interface InternalAdRevenueObserver {
    fun onAdRevenuePaid(cloudXAd: CloudXAd)
}

/** Hands each paid impression to the SDK's own observers and to the app's revenue listener. */
internal object AdRevenueDispatcher {
    private val observers = CopyOnWriteArraySet<InternalAdRevenueObserver>()

    fun register(observer: InternalAdRevenueObserver) {
        observers.add(observer)
    }

    fun unregister(observer: InternalAdRevenueObserver) {
        observers.remove(observer)
    }

    fun dispatch(ad: CloudXAd, revenueListener: CloudXAdRevenueListener?) {
        observers.forEach { it.onAdRevenuePaid(ad) }
        dispatchToAdListener(ad, revenueListener)
    }

    fun dispatchToAdListener(ad: CloudXAd, revenueListener: CloudXAdRevenueListener?) {
        revenueListener?.onAdRevenuePaid(ad)
    }
}
