/*
 * Wraps ConfigService.persistApplied in a bound (ConfigSnapshot) -> Unit function, so a caller can
 * hand off snapshot persistence without holding the ConfigService type.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.config.ConfigSnapshot
import kotlin.jvm.internal.FunctionReference

/** Bound reference to [ConfigService.persistApplied]. */
internal class ConfigSnapshotPersistRef(
    receiver: Any,
) : FunctionReference(
    1,
    receiver,
    ConfigService::class.java,
    "persistApplied",
    "persistApplied(Lio/cloudx/sdk/internal/config/ConfigSnapshot;)V",
    0,
), (ConfigSnapshot) -> Unit {
    /**
     * Each call casts the receiver and persists the given snapshot, returning nothing.
     */
    override fun invoke(snapshot: ConfigSnapshot) {
        (receiver as ConfigService).persistApplied(snapshot)
    }
}
