package io.cloudx.adapter.inmobi

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

/** A test adapter the SDK finds by its class name: it fails when its init data says so. */
object Initializer : CloudXAdapterInitializer() {
    @Volatile
    var lastParams: CloudXAdapterInitParams? = null

    override fun initialize(params: CloudXAdapterInitParams) {
        lastParams = params
        if (params.serverExtras.getString("fail") != null) {
            params.listener.onInitializationFailed(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("bad appID"))
        } else {
            params.listener.onInitialized()
        }
    }
}
