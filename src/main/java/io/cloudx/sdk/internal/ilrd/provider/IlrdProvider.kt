/*
 * Contract for revenue event sources: a platform tag, a flow of emitted events, and subscribe and
 * unsubscribe calls that report success or failure.
 */
package io.cloudx.sdk.internal.ilrd.provider

import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.flow.SharedFlow

internal interface IlrdProvider {

    val events: SharedFlow<IlrdProviderEvent>

    val platform: Platform

    fun subscribe(): CXResult<Unit>

    fun unsubscribe(): CXResult<Unit>

    enum class Platform {
        AppLovin,
        LevelPlay,
        PublisherReported
    }
}
