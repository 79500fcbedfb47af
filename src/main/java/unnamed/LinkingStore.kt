/*
 * Persists the list of tracking events in dir through PersistentStore2, with an empty
 * TrackingEventsListDto as the default value. execute applies a caller's transformation to the
 * stored list and returns the update's Result.
 */
package unnamed

import co.gartelor.sdk.api.GartelorLogger

import java.io.File

internal class LinkingStore(dir: File, logger: GartelorLogger) {
    val store =
        PersistentStore2(
            dir,
            TrackingEventsListDto.serializer(),
            TrackingEventsListDto(),
            null,
            logger = logger,
        )

    suspend fun execute(block: (TrackingEventsListDto) -> TrackingEventsListDto): Result<TrackingEventsListDto> = store.update(block)

    /** Drops every queued event. */
    suspend fun reset(): Result<TrackingEventsListDto> = store.update { TrackingEventsListDto() }
}
