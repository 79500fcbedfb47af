package io.cloudx.adapter.mintegral

import android.content.Context
import androidx.annotation.Keep
import com.mbridge.msdk.MBridgeConstans
import com.mbridge.msdk.MBridgeSDK
import com.mbridge.msdk.foundation.same.net.Aa
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

@Keep
internal object Initializer : CloudXAdapterInitializer() {

    /**
     * Set only on success. The status fast path sets it without resolving the latch.
     */
    internal val initialized = AtomicBoolean(false)
    /**
     * Lets exactly one caller past the queueing step to read extras and start init. It is never
     * reset.
     */
    private val started = AtomicBoolean(false)
    /**
     * The completion latch. Once set, later initialize calls replay the cached result instead of
     * retrying. A failure from empty extras is cached this way too, unless the Mintegral status
     * later reads COMPLETED.
     */
    private val completed = AtomicBoolean(false)

    /**
     * Guarded by its own monitor. It holds every listener waiting for the single in-flight init.
     */
    private val pending = mutableListOf<CloudXAdapterInitListener>()

    /**
     * Written inside the pending lock by resolve, the same lock replay runs under.
     */
    @Volatile
    private var completedError: CloudXError? = null

    @Volatile
    private var completedSuccess: Boolean = false

    // Internally overridable: the foreign-init probe, the poll interval and
    // the overall wait cap.
    internal var foreignInitProbe: MintegralForeignInitProbe = DefaultMintegralForeignInitProbe()
    /**
     * With the 10_000 ms cap this allows about 100 status checks per poller.
     */
    internal var pollIntervalMs: Long = 100L
    internal var awaitCapMs: Long = 10_000L

    // Background scope for the reverse-race backstop and the foreign-init poll.
    internal var probeScope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val logger = params.logger
        val context = params.context
        val serverExtras = params.serverExtras
        val testMode = params.testMode

        // The status check comes before the cached result, so a COMPLETED status reports success
        // even if an earlier attempt here resolved failure.
        synchronized(pending) {
            // Fast path: if Mintegral's own status flag is COMPLETED, init has
            // already happened, whoever started it. Resolve the listener
            // immediately without touching MBridgeSDK.init.
            if (mbridgeStatusCompleted()) {
                logger.d("Mintegral SDK already initialized (status COMPLETED)")
                initialized.set(true)
                listener.onInitialized()
                return
            }
            if (completed.get()) {
                logger.d("Mintegral SDK init already resolved; replaying cached result")
                replay(listener)
                return
            }
            if (!started.compareAndSet(false, true)) {
                logger.d("Mintegral SDK init in flight; queueing listener")
                pending += listener
                return
            }
            // The starting caller is queued too, so resolve notifies it like every other waiter.
            pending += listener
        }

        // Extras are read outside the lock. Only the starting caller reaches this point.
        val appId = getMintegralAppId(serverExtras)
        val appKey = getMintegralAppKey(serverExtras)

        if (appId.isNullOrEmpty()) {
            logger.e("Mintegral appId is null or empty")
            resolve(
                success = false,
                error = CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral appId is null or empty")
            )
            return
        }
        if (appKey.isNullOrEmpty()) {
            logger.e("Mintegral appKey is null or empty")
            resolve(
                success = false,
                error = CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral appKey is null or empty")
            )
            return
        }

        // Set debug logging based on test mode
        MBridgeConstans.DEBUG = testMode

        // Set channel code through reflection
        setChannelCode(logger)

        val sdk = MBridgeSDKFactory.getMBridgeSDK()

        logger.d("Initializing Mintegral SDK v17.1.91 with appId: $appId, testMode: $testMode")

        val configMap = sdk.getMBConfigurationMap(appId, appKey)

        // Foreign-init probe: if another mediator already started MBridgeSDK
        // init, yield and poll for that init to settle instead of calling
        // init ourselves.
        val foreignInFlight = try {
            // Only an explicit true yields. False, null or a thrown probe falls through to a
            // direct init.
            foreignInitProbe.isInitInFlight(sdk)
        } catch (t: Throwable) {
            logger.w("Foreign-init probe threw: ${t.message}; falling through to direct init")
            null
        }
        if (foreignInFlight == true) {
            logger.i("CloudX detected a foreign Mintegral init in flight; yielding and polling for it to settle")
            pollForeignInitAndResolve(sdk, logger)
            return
        }

        // The application context is passed so the SDK does not hold an Activity.
        callSdkInit(sdk, configMap, context.applicationContext, logger)
    }

    // Build the SDK init listener and call init().
    private fun callSdkInit(
        sdk: MBridgeSDK,
        configMap: Map<String, String>,
        appContext: Context,
        logger: CloudXLogger
    ) {
        val initListener = object : SDKInitStatusListener {
            override fun onInitSuccess() {
                logger.d("Mintegral SDK initialized successfully")
                initialized.set(true)
                resolve(success = true, error = null)
            }

            override fun onInitFail(errorMsg: String?) {
                logger.e("Mintegral SDK initialization failed: $errorMsg")
                resolve(
                    success = false,
                    error = CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                        errorMsg ?: "Mintegral SDK init failed"
                    )
                )
            }
        }

        // A throw resolves failure. If the listener fires later anyway, it is ignored because the
        // first resolve wins.
        try {
            sdk.init(configMap, appContext, initListener)
        } catch (t: Throwable) {
            logger.e("Mintegral SDK init threw: ${t.message}")
            resolve(
                success = false,
                error = CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(t.message)
            )
        }

        // Reverse-race backstop: if nothing has flipped the completion latch
        // by now, arm a background poller on the SDK status, in case our own
        // listener was orphaned by a foreign mediator.
        if (!completed.get()) {
            // Skipped when the listener fired synchronously inside init and already set the latch.
            armReverseRaceBackstop(sdk, logger)
        }
    }

    // Background poller for the reverse-race case, capped at awaitCapMs.
    // Stops as soon as the completion latch is flipped. If the latch is still
    // open and the SDK status reads COMPLETED, init succeeded but our
    // listener was not called, so success is resolved here. When the cap
    // elapses nothing is resolved.
    private fun armReverseRaceBackstop(
        sdk: MBridgeSDK,
        logger: CloudXLogger
    ) {
        probeScope.launch {
            // On timeout nothing is resolved. Waiters stay pending until our own listener fires.
            withTimeoutOrNull(awaitCapMs) {
                while (!completed.get()) {
                    delay(pollIntervalMs)
                    // Re-checked so the status is not queried once another path has resolved.
                    if (!completed.get() && mbridgeStatusCompleted(sdk)) {
                        logger.i("Mintegral init resolved via status backstop (our listener was likely orphaned by a foreign mediator)")
                        initialized.set(true)
                        resolve(success = true, error = null)
                        break
                    }
                }
            }
        }
    }

    // Runs when the foreign-init probe reports another mediator's init in
    // flight. Polls until the probe reports that init settled, then resolves
    // from the SDK status. Fails if it does not settle within awaitCapMs.
    private fun pollForeignInitAndResolve(
        sdk: MBridgeSDK,
        logger: CloudXLogger
    ) {
        probeScope.launch {
            val settled = withTimeoutOrNull(awaitCapMs) {
                // Wait one interval before the first probe.
                delay(pollIntervalMs)
                while (true) {
                    val raceStillOpen = try {
                        foreignInitProbe.isInitInFlight(sdk)
                    } catch (e: Throwable) {
                        // Treat a failing probe as still open and keep polling.
                        logger.w("Foreign-init probe threw mid-poll: ${e.message}; keep polling")
                        null
                    }
                    // Null, from a thrown probe, counts as still open. Only false ends the loop.
                    if (raceStillOpen == false) {
                        // The foreign init has settled (success or failure).
                        return@withTimeoutOrNull true
                    }
                    delay(pollIntervalMs)
                }
            }

            if (settled == true) {
                // Success if either signal says so: status COMPLETED, or the probe reports the SDK
                // inited. A null from isSdkInited counts as not inited.
                if (!mbridgeStatusCompleted(sdk) && foreignInitProbe.isSdkInited(sdk) != true) {
                    logger.e("Foreign Mintegral init settled without success")
                    resolve(
                        success = false,
                        error = CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                            "Mintegral SDK init settled by a foreign mediator without success"
                        )
                    )
                } else {
                    logger.i("Foreign Mintegral init settled successfully; CloudX resolving success")
                    initialized.set(true)
                    resolve(success = true, error = null)
                }
            } else {
                // Reached when the probe never returned false within awaitCapMs. That window
                // includes the initial interval.
                logger.e("CloudX yielded to a foreign Mintegral init but it did not settle within ${awaitCapMs}ms")
                resolve(
                    success = false,
                    error = CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                        "Mintegral SDK init by a foreign mediator did not settle within ${awaitCapMs}ms"
                    )
                )
            }
        }
    }

    /**
     * A failure cached without detail gets a generic error, so the listener always receives a
     * non-null error.
     */
    private fun replay(listener: CloudXAdapterInitListener) {
        if (completedSuccess) {
            listener.onInitialized()
            return
        }
        val err = completedError
            ?: CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError("Mintegral init failed (no detail)")
        listener.onInitializationFailed(err)
    }

    private fun resolve(success: Boolean, error: CloudXError?) {
        val toNotify: List<CloudXAdapterInitListener>
        synchronized(pending) {
            // The first path to resolve wins. Listener callback, backstop, foreign poll, thrown
            // init and invalid extras all race here.
            if (!completed.compareAndSet(false, true)) {
                // First path to resolve wins.
                return
            }
            completedSuccess = success
            completedError = error
            // Waiters are copied and cleared under the lock. Callbacks then run outside it, so a
            // listener that re-enters initialize sees the latch and gets a replay.
            toNotify = pending.toList()
            pending.clear()
        }
        for (l in toNotify) {
            if (success) {
                l.onInitialized()
            } else {
                l.onInitializationFailed(
                    error ?: CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError("Mintegral init failed (no detail)")
                )
            }
        }
    }

    /**
     * Reflective call. Any failure, such as a missing method, is logged and init continues.
     */
    private fun setChannelCode(logger: CloudXLogger) {
        try {
            val method = Aa::class.java.getDeclaredMethod("b", String::class.java)
            method.isAccessible = true
            method.invoke(null, "Y+H6DFttYrPQYcIAicKwJQKQYrN=")
            logger.d("Channel code set successfully")
        } catch (e: Throwable) {
            logger.w("Failed to set channel code: ${e.message}")
            // Non-fatal: init continues
        }
    }
}
