/*
 * Keeps the single ad-quality gate the app set, in a process-wide object, and forwards an ad
 * wrapper's display, click, close and destroy events to it. A wrapper without an ad-quality
 * request is skipped, and when no gate is set nothing is called.
 */
package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.internal.ads.AdWrapper

/** The app's ad-quality gate, told of each gated ad's display, click, close and destruction. */
internal object AdQualityGateHolder {
    @Volatile
    private var gate: CloudXAdQualityGate? = null

    fun get(): CloudXAdQualityGate? = gate

    fun set(gate: CloudXAdQualityGate?) {
        this.gate = gate
    }

    fun notifyDisplayed(wrapper: AdWrapper) = notify(wrapper) { gate, request -> gate.onAdDisplayed(request) }

    fun notifyClicked(wrapper: AdWrapper) = notify(wrapper) { gate, request -> gate.onAdClicked(request) }

    fun notifyClosed(wrapper: AdWrapper) = notify(wrapper) { gate, request -> gate.onAdClosed(request) }

    fun notifyDestroyed(wrapper: AdWrapper) {
        notify(wrapper) { gate, request -> gate.onAdDestroyed(request) }
        // Revoking runs even when no gate is set, as long as the wrapper carries a request and a
        // revoker; the revoker gets that request's id.
        wrapper.adQualityRequest?.let { request -> wrapper.adQualityRevoker?.invoke(request.requestId) }
    }

    private inline fun notify(wrapper: AdWrapper, call: (CloudXAdQualityGate, io.cloudx.sdk.CloudXAdQualityRequest) -> Unit) {
        val request = wrapper.adQualityRequest ?: return
        gate?.let { call(it, request) }
    }
}
