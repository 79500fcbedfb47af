package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.createIabSharedPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** The consent the app sets by hand (null = not set), and the one listener that pushes it on. */
internal object ManualPrivacyState {
    @Volatile
    var hasUserConsent: Boolean? = null
        set(value) {
            field = value
            notifyChanged()
        }

    @Volatile
    var isDoNotSell: Boolean? = null
        set(value) {
            field = value
            notifyChanged()
        }

    private val _changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val changes: Flow<Unit> = _changes.asSharedFlow()

    @Volatile
    private var onChanged: (() -> Unit)? = null

    fun setOnChanged(callback: (() -> Unit)?) {
        onChanged = callback
    }

    private fun notifyChanged() {
        _changes.tryEmit(Unit)
        onChanged?.invoke()
    }
}

/** Consent for adapters and mediators: what the consent platform says, then what the app set. */
internal data class CXPrivacySettings(
    val hasUserConsent: Boolean?,
    val isDoNotSell: Boolean?,
    val manualHasUserConsent: Boolean?,
    val manualIsDoNotSell: Boolean?,
)

/** A consent flag as the consent platform's strings give it; null when they don't. */
internal data class ResolvedPrivacyFlag(val value: Boolean?)

/** IAB TCF v2 keys that a consent platform writes. */
internal class TCFProvider(private val prefs: SharedPreferences) {
    fun cmpSdkId(): Int? = prefs.intOrNull("IABTCF_CmpSdkID")

    fun tcString(): String? = prefs.stringOrNull("IABTCF_TCString")

    fun gdprApplies(): Boolean? = prefs.intOrNull("IABTCF_gdprApplies")?.let { it == 1 }

    /** Consent to purpose 1 (store and access information on a device), the first of the purpose bits. */
    fun purposeOneConsent(): Boolean? = prefs.stringOrNull("IABTCF_PurposeConsents")?.firstOrNull()?.let { it == '1' }

    companion object {
        private val singleton = ContextSingleton { TCFProvider(createIabSharedPreferences(it)) }

        fun instance(context: Context): TCFProvider = singleton.get(context)
    }
}

/** IAB GPP keys that a consent platform writes. */
internal class GPPProvider(private val prefs: SharedPreferences) {
    fun gppString(): String? = prefs.stringOrNull("IABGPP_HDR_GppString")

    /** The applicable section ids, "_"-separated as the platform writes them, e.g. "2_7". */
    fun gppSid(): String? = prefs.stringOrNull("IABGPP_GppSID")

    /** GPP's own US-privacy section, when the platform also writes it. */
    fun usPrivacyString(): String? = prefs.stringOrNull("IABGPP_6_String")

    companion object {
        private val singleton = ContextSingleton { GPPProvider(createIabSharedPreferences(it)) }

        fun instance(context: Context): GPPProvider = singleton.get(context)
    }
}

/** The IAB CCPA string, e.g. "1YNN": version, notice given, opted out of sale, LSPA covered. */
internal class USPrivacyProvider(private val prefs: SharedPreferences) {
    fun usPrivacyString(): String? = prefs.stringOrNull("IABUSPrivacy_String")

    companion object {
        private val singleton = ContextSingleton { USPrivacyProvider(createIabSharedPreferences(it)) }

        fun instance(context: Context): USPrivacyProvider = singleton.get(context)
    }
}

/**
 * Consent under GDPR: purpose 1 of TCF v2 while GDPR applies; unknown when it does not or nothing is
 * written. A GPP platform writes the same TCF keys for its EU section, so they are read for both.
 */
@Suppress("UNUSED_PARAMETER")
internal fun resolveGdprConsent(tcfProvider: TCFProvider, gppProvider: GPPProvider): ResolvedPrivacyFlag {
    if (tcfProvider.gdprApplies() != true) return ResolvedPrivacyFlag(null)
    val consent = tcfProvider.purposeOneConsent() ?: return ResolvedPrivacyFlag(null)
    return ResolvedPrivacyFlag(consent)
}

/** Do-not-sell from the CCPA string's third character ('Y' opted out, 'N' not, '-' not applicable). */
internal fun resolveDoNotSell(gppProvider: GPPProvider, usPrivacyProvider: USPrivacyProvider): ResolvedPrivacyFlag {
    val string = usPrivacyProvider.usPrivacyString() ?: gppProvider.usPrivacyString()
    return ResolvedPrivacyFlag(
        when (string?.getOrNull(2)?.uppercaseChar()) {
            'Y' -> true
            'N' -> false
            else -> null
        },
    )
}

/** The privacy values of the config request. */
internal class PrivacyService(
    private val tcfProvider: TCFProvider,
    private val gppProvider: GPPProvider,
    private val usPrivacyProvider: USPrivacyProvider,
) {
    constructor(context: Context) : this(
        TCFProvider.instance(context), GPPProvider.instance(context), USPrivacyProvider.instance(context),
    )

    fun gdprApplies(): Boolean? = tcfProvider.gdprApplies()

    fun tcString(): String? = tcfProvider.tcString()

    /** The platform's CCPA string, else one built from the app's own do-not-sell setting. */
    fun resolveUsPrivacyString(): String? = usPrivacyProvider.usPrivacyString()
        ?: ManualPrivacyState.isDoNotSell?.let { "1-${if (it) 'Y' else 'N'}-" }

    fun gppString(): String? = gppProvider.gppString()

    fun gppSid(): String? = gppProvider.gppSid()
}

private fun SharedPreferences.stringOrNull(key: String): String? =
    (all[key] as? String)?.takeIf { it.isNotBlank() }

/** Platforms write some keys as ints and some as strings; both are read. */
private fun SharedPreferences.intOrNull(key: String): Int? = when (val value = all[key]) {
    is Int -> value
    is Long -> value.toInt()
    is String -> value.toIntOrNull()
    else -> null
}
