package unnamed

import kotlin.text.isNullOrBlank

/**
 * Set of device identifiers. Each of them may be absent.
 */
data class DeviceIdentity(
    val gaid: String?,
    val asid: String?,
    val oaid: String?,
    val adid: String?,
    val afid: String?,
    val alid: String?,
    val tjid: String?,
) {
    /** True when no identifier carries a value; an all-zero UUID counts as absent for [gaid] and [oaid]. */
    val isEmpty: Boolean get() = (gaid.isNullOrBlank() || gaid == "00000000-0000-0000-0000-000000000000") && (oaid.isNullOrBlank() || oaid == "00000000-0000-0000-0000-000000000000") && asid.isNullOrBlank() && adid.isNullOrBlank() && afid.isNullOrBlank() && tjid.isNullOrBlank() && alid.isNullOrBlank()
}
