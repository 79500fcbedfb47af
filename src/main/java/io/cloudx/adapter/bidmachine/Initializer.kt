/*
 * Starts the BidMachine SDK once per attempt and fans the result out to every caller that asked
 * while the start was in flight. initialize queues the caller's listener under the pending lock.
 * The first caller sets started and does the real start, while later callers just return. resolve
 * runs on success, on a missing appID or on an exception. It resets started and notifies all
 * queued listeners outside the lock, so a call after a failure can try again.
 */
package io.cloudx.adapter.bidmachine

import androidx.annotation.Keep
import io.bidmachine.BidMachine
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer

@Keep
object Initializer : CloudXAdapterInitializer() {

    // Listeners waiting for the SDK initialization that is currently in flight.
    private val pending = mutableListOf<CloudXAdapterInitListener>()
    /**
     * Guarded by the pending lock; true from the first queued call until resolve runs.
     */
    private var started = false

    private fun resolve(error: CloudXError?) {
        val listeners = synchronized(pending) {
            started = false
            // Copying and clearing under the lock, then calling listeners after releasing it,
            // keeps listener code from running while the lock is held.
            pending.toList().also { pending.clear() }
        }
        listeners.forEach { listener ->
            if (error == null) listener.onInitialized() else listener.onInitializationFailed(error)
        }
    }

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener

        val shouldStart = synchronized(pending) {
            // When BidMachine is already initialized, the listener is not queued and is told at
            // once below.
            if (BidMachine.isInitialized()) return@synchronized true

            pending.add(listener)
            // synchronized is inline, so this return leaves initialize itself; the listener stays
            // queued and is notified by the call already starting the SDK.
            if (started) return
            started = true
            false
        }

        if (shouldStart) {
            listener.onInitialized()
            return
        }

        // Only the starting call reads appID, so queued callers get whatever result its extras
        // produce.
        val sourceId = params.serverExtras.getString("appID")

        if (sourceId.isNullOrEmpty()) {
            resolve(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "BidMachine source ID (appID) is missing"
                )
            )
            return
        }

        try {
            BidMachine.setTestMode(params.testMode)
            // resolve(null) runs from BidMachine's completion callback; an exception thrown by
            // setTestMode or initialize resolves every waiter with ADAPTER_INITIALIZATION_ERROR.
            BidMachine.initialize(params.context.applicationContext, sourceId) { resolve(null) }
        } catch (exception: Exception) {
            params.logger.e("BidMachine initialization failed", exception)
            resolve(
                CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                    "BidMachine initialization failed",
                    exception
                )
            )
        }
    }
}
