package io.cloudx.sdk.internal

import java.util.concurrent.ConcurrentHashMap

/**
 * What the app tells the SDK about itself and its user, for bid requests: a hashed user id, and
 * key-values at app and at user level.
 */
internal object PublisherTargeting {
    @Volatile
    var hashedUserId: String? = null

    val appKeyValues: MutableMap<String, String> = ConcurrentHashMap()
    val userKeyValues: MutableMap<String, String> = ConcurrentHashMap()

    /** Clears the key-values of both levels; the hashed user id stays. */
    fun clearKeyValues() {
        appKeyValues.clear()
        userKeyValues.clear()
    }
}
