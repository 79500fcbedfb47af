package io.cloudx.sdk.internal.state

import io.cloudx.sdk.internal.util.randomUUID

internal object SessionIdProvider {
    fun newSessionId(): String = randomUUID()
}

/** A second home of the install id, one that outlives the app's own storage. */
interface InstallIdStore {
    suspend fun retrieve(): String?
    suspend fun store(value: String)
}
