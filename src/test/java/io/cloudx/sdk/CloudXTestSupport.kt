package io.cloudx.sdk

import android.os.Looper
import cloudx.backend.MediationBackend
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.jni_bridge.JniBridge
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A fresh SDK and local backend per test; each test's app key is its own, so no config cache is shared. */
internal class CloudXTestSupport {
    val backend = MediationBackend()
    val appKey = "app-${counter.incrementAndGet()}"
    val context = RuntimeEnvironment.getApplication()

    init {
        CXSdk.resetForTest()
        CXDebugConfig.initServer = CXDebugConfig.InitServer(backend.configUrl)
        backend.app(appKey)
    }

    /** Initializes through the bridge, as the engine does, and returns what the listener heard. */
    fun initialize(appKey: String = this.appKey): CloudXError? {
        val outcome = arrayOfNulls<Any>(1)
        JniBridge.initialize(context, appKey, "9.9.9", object : CloudXInitializationListener {
            override fun onInitialized() { outcome[0] = true }
            override fun onInitializationFailed(error: CloudXError) { outcome[0] = error }
        })
        waitUntil { outcome[0] != null }
        return outcome[0] as? CloudXError
    }

    val sdkContext: CXSdkContext get() = CXSdk.instanceOrNull!!.sdkContext!!

    fun close() = backend.close()

    companion object {
        private val counter = AtomicInteger()

        /** Runs the main looper until [condition] holds, for up to [timeoutMs] of real time. */
        fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (!condition()) {
                assertTrue("timed out", System.currentTimeMillis() < deadline)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(10)
            }
        }
    }
}
