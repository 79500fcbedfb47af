/*
 * Assembles a DeviceIdentifiers record from explicit configuration and automatic lookups.
 * buildIdentifiers takes non-blank config values first and falls back to lookups only for GAID and
 * ASID. fillMissingIds later fills adid, afid and tjid when their auto-resolve options are set.
 * Every lookup goes through resolveSafely, so a failing lookup yields null instead of an
 * exception, while coroutine cancellation still propagates.
 */
package unnamed

import android.content.Context
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorConfig
import co.gartelor.sdk.api.info
import co.gartelor.sdk.api.warning
import java.util.concurrent.CancellationException

internal class IdentifierResolver(
    val context: Context,
    val settings: StatusResolverBase,
) {

    /**
     * Per-instance flags; needsResolution reads their presence values to decide whether an
     * enabled, missing ID can be resolved.
     */
    val optOutFlags = OptOutFlags()

    // True when an enabled ID is still missing and its flag allows resolving it.
    fun needsResolution(ids: DeviceIdentifiers, state: ResolveOptions): Boolean =
        (state.autoResolveAdid && ids.adid == null && optOutFlags.isAdjustPresent.value) ||
        (state.autoResolveAfid && ids.afid == null && optOutFlags.isAppsFlyerPresent.value) ||
        (state.autoResolveTjid && ids.tjid == null && optOutFlags.isTenjinPresent.value)

    /**
     * Blank results count as unresolved, and the success log is written only for a non-blank
     * value.
     */
    suspend fun resolveIdentifier(
        name: String,
        resolve: suspend () -> String?,
    ): String? = resolveSafely(name, resolve)?.takeIf { it.isNotBlank() }
        ?.also { Gartelor.logger.info("Gartelor.Lifecycle", "$name resolved automatically") }

    suspend fun buildIdentifiers(
        config: GartelorConfig,
        state: ResolveOptions,
        alid: String?
    ): DeviceIdentifiers {
        // Blank config values are treated as absent; GAID is resolved first, then ASID, one after
        // the other.
        val gaid = config.gaid?.takeIf { it.isNotBlank() } ?: resolveGaid(state)
        val asid = config.asid?.takeIf { it.isNotBlank() } ?: resolveAsid(state)
        val oaid = config.oaid?.takeIf { it.isNotBlank() }
        val adid = config.adid?.takeIf { it.isNotBlank() }
        val afid = config.afid?.takeIf { it.isNotBlank() }
        // alid comes only from the argument, never from config or a lookup.
        val alidValue = alid?.takeIf { it.isNotBlank() }
        val tjid = config.tjid?.takeIf { it.isNotBlank() }
        return DeviceIdentifiers(gaid, asid, oaid, adid, afid, alidValue, tjid)
    }

    suspend fun fillMissingIds(
        ids: DeviceIdentifiers,
        state: ResolveOptions,
    ): DeviceIdentifiers {
        // With all three options off nothing can change, so the input is returned as is.
        if (!state.autoResolveAdid && !state.autoResolveAfid && !state.autoResolveTjid) return ids

        // An existing value always wins; selectors 0, 1 and 2 pick the lookup for each ID.
        val finalAdid = ids.adid ?: if (state.autoResolveAdid) {
            resolveIdentifier("Adjust adid", IdentifierLookup(this, 0))
        } else null

        val finalAfid = ids.afid ?: if (state.autoResolveAfid) {
            resolveIdentifier("AppsFlyer ID", IdentifierLookup(this, 1))
        } else null

        val finalTjid = ids.tjid ?: if (state.autoResolveTjid) {
            resolveIdentifier("Tenjin ID", IdentifierLookup(this, 2))
        } else null

        // gaid, asid, oaid and alid are copied through unchanged.
        return DeviceIdentifiers(
            ids.gaid,
            ids.asid,
            ids.oaid,
            finalAdid,
            finalAfid,
            ids.alid,
            finalTjid,
        )
    }

    suspend fun resolveAsid(state: ResolveOptions): String? {
        // Unlike resolveIdentifier, this result is not filtered for blank strings.
        if (!state.autoResolveAsid) return null
        return resolveSafely("ASID", IdentifierLookup(this, 3))
            ?.also { Gartelor.logger.info("Gartelor.Lifecycle", "ASID resolved automatically") }
    }

    /**
     * Resolves GAID automatically unless the user has opted out of ad tracking.
     */
    suspend fun resolveGaid(state: ResolveOptions): String? {
        if (!state.autoResolveGaid) return null
        // The opt-out check runs before any lookup, so no GAID lookup is attempted for opted-out
        // users.
        if (settings.isAdTrackingOptedOut()) {
            Gartelor.logger.info(
                "Gartelor.Lifecycle",
                "GAID auto-resolve skipped: user has opted out of ad tracking"
            )
            return null
        }
        return resolveSafely("GAID", IdentifierLookup(this, 4))
            ?.also { Gartelor.logger.info("Gartelor.Lifecycle", "GAID resolved automatically") }
    }

    suspend fun resolveSafely(name: String, resolve: suspend () -> String?): String? {
        return try {
            resolve()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Any failure other than cancellation is logged and treated as unresolved.
            Gartelor.logger.warning("Gartelor.Lifecycle", "$name auto-resolve failed unexpectedly: ${e.message}")
            null
        }
    }
}
