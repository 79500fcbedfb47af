package io.cloudx.sdk.internal.httpclient

import android.os.Build
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select

/**
 * Resolves a hostname through the system resolver and a cache-bypassing resolver in
 * parallel; the system answer is given a time budget. The outcome is classified as a
 * [ResolverVerdict]: healthy when the routable answer sets overlap, otherwise slow, failed,
 * sinkholed or disjoint. Without a bypass resolver the verdict is unknown.
 */
internal class DnsHealthProbe(
    private val systemResolver: HostResolver = CloudXResilientDns.systemResolver(),
    /** Null below API 29. */
    private val bypassResolver: HostResolver? = defaultBypassResolver(),
    private val systemBudgetMs: Long = SYSTEM_BUDGET_MS,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {

    suspend fun probe(hostname: String): ResolverVerdict {
        val bypass = bypassResolver ?: return ResolverVerdict.UNKNOWN
        // Both lookups start together, so the system lookup runs while the bypass answer is
        // awaited.
        val systemAsync = scope.async { runCatching { systemResolver.resolve(hostname) } }
        val bypassAsync = scope.async { runCatching { bypass.resolve(hostname) } }
        // The bypass answer is awaited first.
        val bypassRaw = bypassAsync.await().getOrNull()
        if (bypassRaw.isNullOrEmpty()) {
            // No bypass answer to compare against: no verdict.
            systemAsync.cancel()
            return ResolverVerdict.UNKNOWN
        }
        val bypassAnswers = routableAnswers(bypassRaw)
        // The system answer must arrive within the budget.
        val budget = scope.async { delay(systemBudgetMs) }
        // If both are ready, select takes the first clause, so a system answer wins a tie with the
        // budget.
        val systemAnswer = select<Result<List<InetAddress>>?> {
            systemAsync.onAwait { it }
            budget.onJoin { null }
        }
        budget.cancel()
        if (systemAnswer == null) {
            systemAsync.cancel()
            return ResolverVerdict.SUSPECT_SLOW
        }
        // A lookup that threw counts as failed, as does an empty list.
        val system = systemAnswer.getOrNull()
            ?: return ResolverVerdict.SUSPECT_FAILED
        if (system.isEmpty()) return ResolverVerdict.SUSPECT_FAILED
        if (routableAnswers(system).isEmpty()) return ResolverVerdict.SUSPECT_SINKHOLE
        // The bypass lookup answered, but none of its answers is routable to compare against.
        if (bypassAnswers.isEmpty()) return ResolverVerdict.UNKNOWN
        // Healthy only if some routable system answer is also a routable bypass answer.
        val overlap = routableAnswers(system).any { it in bypassAnswers }
        return if (overlap) ResolverVerdict.HEALTHY else ResolverVerdict.SUSPECT_DISJOINT
    }

    companion object {
        private const val SYSTEM_BUDGET_MS = 1_500L

        fun defaultBypassResolver(): HostResolver? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) CacheBypassHostResolver() else null
    }
}
