package io.cloudx.sdk.internal.httpclient

import androidx.annotation.VisibleForTesting
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide flag for the DNS stack.
 *
 * - [filtered]: true once DNS filtering has been detected.
 */
internal class DnsFilteredState {
    /**
     * Once set, it stays true for the process; only reset clears it.
     */
    private val filtered = AtomicBoolean(false)

    fun isFiltered(): Boolean = filtered.get()

    fun markFiltered() = filtered.set(true)

    @VisibleForTesting
    fun reset() = filtered.set(false)

    companion object {
        val shared = DnsFilteredState()
    }
}
