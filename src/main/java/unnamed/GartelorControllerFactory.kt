/*
 * Wires one GartelorController from a single supervised coroutine scope on the default dispatcher
 * and one HttpClient. That client uses the base URL DisplayConfig derives from config.backend. The
 * linking config source, analytics queue, progress tracker, message API and poller are all built
 * on top of that client and scope.
 */
package unnamed

import android.content.Context
import co.gartelor.sdk.api.GartelorConfig
import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.Gartelor
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Builds a controller with all its collaborators, joined to one backend and one scope. */
internal class GartelorControllerFactory(
    private val context: Context,
    private val config: GartelorConfig,
    private val identifiers: DeviceIdentifiers,
    private val prefsStore: PersistentStore,
    private val trackingStore: LinkingStore,
    private val prefsRepository: StatusResolverBase,
    private val identifierProvider: IdentifierResolver,
    private val identityStore: IdentityStore,
) {
    /**
     * Each call builds a fresh scope and fresh collaborators; two controllers share only the
     * stores and resolvers passed to the factory.
     */
    fun create(): GartelorController {
        val logger: GartelorLogger = Gartelor.logger
        // A failure that escapes the SDK's coroutines is logged and the SDK initializes again.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SdkExceptionHandler(CoroutineExceptionHandler, 1))
        val baseUrl = DisplayConfig(config.backend).baseUrl
        val http = HttpClient(HeaderMapper(context, config)(identifiers, config.disabledFeatures), logger, baseUrl)
        val configSource = LinkingStrategyManager(http, prefsStore, logger, "linking_strategy", null, emptySet(), baseUrl)
        val tracker = AnalyticsEventQueue(scope, trackingStore, http, configSource, logger)
        val progress = ProgressTracker()
        val api = ApiClient(http, baseUrl)
        val poller = MessagePoller(
            scope, config.accountId, api, prefsStore, config.notificationsPollingIntervalSec, tracker,
            config.disabledFeatures, config.sdkPlatform, progress, logger,
        )
        // ApiClient goes into the poller before the poller exists, so its lateinit poller is
        // filled here. Fetching messages before this line would throw
        // UninitializedPropertyAccessException.
        api.poller = poller
        return GartelorController(
            context, scope, config, configSource, StatusFetcher(http, baseUrl), poller, tracker, progress,
            prefsRepository, identifierProvider, identityStore, http, identifiers, prefsStore, trackingStore, logger,
        )
    }
}
