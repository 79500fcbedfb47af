package io.cloudx.adapter.moloco

import androidx.annotation.Keep
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoInitParams
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.toCloudXError

/** Prunes Moloco's metrics backlog, then starts Moloco's SDK for the app key in the init data. */
@Keep
object Initializer : CloudXAdapterInitializer() {

    /** Pruning reads and writes Moloco's database, so init runs off the main thread. */
    override val initThreadRequirement: CloudXAdapterThreadRequirement =
        CloudXAdapterThreadRequirement.BACKGROUND

    override fun initialize(params: CloudXAdapterInitParams) {
        val appKey = params.serverExtras.getString("appKey")
        if (appKey.isNullOrEmpty()) {
            params.listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Moloco appKey is missing")
            )
            return
        }
        val appContext = params.context.applicationContext
        // Pruned before Moloco's SDK starts writing to its queue again.
        params.logger.d("Moloco metrics backlog: ${MolocoMetricsBacklogPruner.prune(appContext)}")
        Moloco.initialize(MolocoInitParams(appContext, appKey)) { status ->
            if (status.isSuccessful) {
                params.listener.onInitialized()
            } else {
                params.listener.onInitializationFailed(
                    CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError("Moloco: ${status.description}")
                )
            }
        }
    }
}
