package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.net.DnsResolver
import android.os.Build
import android.os.CancellationSignal
import androidx.annotation.RequiresApi
import io.cloudx.sdk.internal.common.service.TimeProviderService
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient

internal fun interface HostResolver {
    @Throws(UnknownHostException::class)
    fun resolve(hostname: String): List<InetAddress>
}

/** What a resolver probe found; the suspect verdicts speak against the system resolver. */
internal enum class ResolverVerdict {
    HEALTHY,
    SUSPECT_SLOW,
    SUSPECT_FAILED,
    SUSPECT_SINKHOLE,
    SUSPECT_DISJOINT,
    UNKNOWN,
}

/** A wrong answer (failed, sink-holed or disjoint) is evidence against the resolver; slowness is not. */
internal val ResolverVerdict.isSuspect: Boolean
    get() = this == ResolverVerdict.SUSPECT_FAILED || this == ResolverVerdict.SUSPECT_SINKHOLE ||
        this == ResolverVerdict.SUSPECT_DISJOINT

/** Any suspect verdict, slowness included, is worth a second request through the bypass resolver. */
internal val ResolverVerdict.warrantsHedge: Boolean
    get() = isSuspect || this == ResolverVerdict.SUSPECT_SLOW

/** The answers a client could connect to: no unspecified, loopback, link-local or 0.0.0.0/8 sink-hole addresses. */
internal fun routableAnswers(addresses: List<InetAddress>): List<InetAddress> = addresses.filterNot {
    it.isAnyLocalAddress || it.isLoopbackAddress || it.isLinkLocalAddress ||
        (it is Inet4Address && it.address[0].toInt() == 0)
}

internal object CloudXResilientDns {
    /**
     * Whether init hosts are looked up through pinned resolvers when the network sink-holes them.
     * That lookup (CloudXInitHostLookup) is left out of this build, so the rescue is off.
     */
    fun sinkholeRescueEnabled(): Boolean = false

    fun systemResolver(): HostResolver = HostResolver { InetAddress.getAllByName(it).toList() }
}

/**
 * Resolves through the platform's DNS resolver with its cache skipped (API 29+), so a stale or
 * poisoned cached answer is not reused.
 */
@RequiresApi(Build.VERSION_CODES.Q)
internal class CacheBypassHostResolver(private val timeoutMs: Long = 5_000L) : HostResolver {
    override fun resolve(hostname: String): List<InetAddress> {
        val result = CompletableFuture<List<InetAddress>>()
        val cancel = CancellationSignal()
        try {
            DnsResolver.getInstance().query(
                null, hostname, DnsResolver.FLAG_NO_CACHE_LOOKUP, executor, cancel,
                object : DnsResolver.Callback<List<InetAddress>> {
                    override fun onAnswer(answer: List<InetAddress>, rcode: Int) {
                        result.complete(answer)
                    }

                    override fun onError(error: DnsResolver.DnsException) {
                        result.completeExceptionally(error)
                    }
                },
            )
            return result.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (t: Throwable) {
            cancel.cancel()
            throw UnknownHostException("cache-bypass lookup of $hostname failed: $t")
        }
    }

    private companion object {
        val executor = Executors.newCachedThreadPool { Thread(it, "CXCacheBypassDns").apply { isDaemon = true } }
    }
}

internal object InitDnsRescue {
    /** The same client resolving through the cache-bypass resolver; null below API 29, where there is none. */
    fun rescueClientFor(client: OkHttpClient): OkHttpClient? {
        val resolver = DnsHealthProbe.defaultBypassResolver() ?: return null
        return client.newBuilder().dns(object : Dns {
            override fun lookup(hostname: String): List<InetAddress> = resolver.resolve(hostname)
        }).build()
    }
}

/**
 * Distrust of the system resolver for the rest of this boot: kept with the boot's start time, so
 * a reboot ends it.
 */
internal class ResolverQuarantine(
    private val context: Context,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) {
    private val prefs get() = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The boot's start time, in minutes so that clock jitter does not move it. */
    private fun bootId(): Long = (timeProvider.currentTime() - timeProvider.elapsedRealtime()) / 60_000L

    val isActive: Boolean
        get() = prefs.getLong(KEY_BOOT, Long.MIN_VALUE).let { it != Long.MIN_VALUE && it == bootId() }

    fun activate() {
        prefs.edit().putLong(KEY_BOOT, bootId()).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_BOOT).apply()
    }

    companion object {
        private const val PREFS_NAME = "cloudx_resolver_quarantine"
        private const val KEY_BOOT = "quarantined_boot"

        fun create(context: Context): ResolverQuarantine = ResolverQuarantine(context)
    }
}
