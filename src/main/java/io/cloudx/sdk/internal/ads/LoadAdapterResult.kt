package io.cloudx.sdk.internal.ads

/**
 * Loads the [AdWrapper] with its default load arguments.
 */
internal suspend fun loadAdapterResult(
    adapter: AdWrapper,
) = adapter.load()
