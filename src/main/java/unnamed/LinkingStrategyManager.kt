/*
 * Fetches a remote config and records its linking strategy in a persistent store, which
 * getLinkingStrategy reads back later. fetchAndStoreLinkingStrategy wraps the HTTP call in
 * safeApiCall and returns any failure unchanged. On success it writes only the strategy field. If
 * that write fails, a warning is logged and the fetched config is still returned as a success.
 */
package unnamed

import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.info
import co.gartelor.sdk.api.warning

/**
 * Fetches the linking strategy and persists it in [strategyStore].
 */
internal class LinkingStrategyManager(
    private val preferences: HttpClient,
    private val strategyStore: PersistentStore,
    private val logger: GartelorLogger,
    private val storeKey: String,
    private val linkingUrl: String?,
    private val supportedStrategies: Set<Int>,
    private val fallbackStrategy: String?
) {

    suspend fun fetchAndStoreLinkingStrategy(): Result<ConfigResponse> {
        val result = SafeApiCallWrapper.safeApiCall {
            fetchLinkingConfig()
        }
        if (result.isFailure) return result
        val config = result.getOrThrow()
        // The update copies the stored record, so every field except linkingStrategy keeps its
        // stored value.
        strategyStore.update { stored -> stored.copy(linkingStrategy = config.linkingStrategy) }
            .onSuccess {
                logger.info("Gartelor.Network", "Linking strategy set to: ${config.linkingStrategy}")
            }
            .onFailure {
                logger.warning("Gartelor.Network", "Failed to persist linking strategy, keeping the stored one: $it")
            }
        return result
    }

    suspend fun getLinkingStrategy() = strategyStore.read().linkingStrategy

    /** GETs the remote config from the backend whose base URL is [fallbackStrategy]. */
    suspend fun fetchLinkingConfig(): ConfigResponse =
        preferences.send(fallbackStrategy.orEmpty(), "/link-account/config", HttpMethod.GET) {
            HttpClient.json.decodeFromString(ConfigResponse.serializer(), it)
        } as ConfigResponse
}
