/*
 * Provides a minimal mediator for tests. The initializer records the params it was given and
 * reports success at once. The privacy handler keeps every privacy push, in arrival order, for
 * tests to inspect.
 */
package io.cloudx.mediator.testmed

import android.os.Bundle
import io.cloudx.sdk.mediator.CloudXMediatorInitParams
import io.cloudx.sdk.mediator.CloudXMediatorInitializer
import io.cloudx.sdk.mediator.CloudXMediatorPrivacyHandler
import io.cloudx.sdk.mediator.CloudXMediatorPrivacyParams
import java.util.concurrent.CopyOnWriteArrayList

/** A test mediator the SDK finds by its class names. */
object Initializer : CloudXMediatorInitializer() {
    /**
     * Volatile, so a test thread sees the params written by whichever thread called initialize.
     */
    @Volatile
    var lastParams: CloudXMediatorInitParams? = null

    override fun initialize(params: CloudXMediatorInitParams) {
        lastParams = params
        params.listener.onInitialized(Bundle())
    }
}

object PrivacyHandler : CloudXMediatorPrivacyHandler {
    val pushes = CopyOnWriteArrayList<CloudXMediatorPrivacyParams>()

    override fun updatePrivacySettings(params: CloudXMediatorPrivacyParams) {
        pushes.add(params)
    }
}
