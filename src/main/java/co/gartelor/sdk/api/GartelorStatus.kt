/*
 * Models the SDK's public status as a closed set of two singletons and four data-carrying cases,
 * plus two comparison helpers. NotAvailable and Blocked pair a typed reason with a raw string that
 * defaults to the reason's value but may be set to differ. hasRawReasonDriftFrom flags a raw-text
 * change within the same failure case, while isEquivalentTo treats two UNKNOWN reasons of the same
 * case as equal whenever their retry flags match.
 */
package co.gartelor.sdk.api

/** Public consumer-facing status of the SDK. */
public sealed class GartelorStatus {
    public object NotInitialized : GartelorStatus() {
        override fun toString(): String = "NotInitialized"
    }

    public object Disabled : GartelorStatus() {
        override fun toString(): String = "Disabled"
    }

    /**
     * isRetryable defaults to true here but to false in Blocked, so omitting it gives opposite
     * retry behaviour for the two cases.
     */
    public data class NotAvailable(
        public val reason: GartelorNotAvailableReason,
        public val rawReason: String = reason.value,
        public val isRetryable: Boolean = true,
    ) : GartelorStatus() {
        public override fun toString(): String =
            "NotAvailable(reason=$reason, rawReason=$rawReason, isRetryable=$isRetryable)"
    }

    public data class Blocked(
        public val reason: GartelorBlockedReason,
        public val rawReason: String = reason.value,
        public val isRetryable: Boolean = false,
    ) : GartelorStatus() {
        public override fun toString(): String =
            "Blocked(reason=$reason, rawReason=$rawReason, isRetryable=$isRetryable)"
    }

    public data class Eligible(
        public val canShowLink: Boolean = false,
    ) : GartelorStatus()

    public data class Linked(
        public val linkedAt: String,
        public val canShowRewardHub: Boolean = false,
        public val canShowOffer: Boolean = false,
    ) : GartelorStatus()
}

/**
 * True only when both are NotAvailable, or both are Blocked, and their rawReason strings differ;
 * any mixed pair of cases gives false.
 */
public fun GartelorStatus.hasRawReasonDriftFrom(previous: GartelorStatus): Boolean {
    return when {
        this is GartelorStatus.NotAvailable && previous is GartelorStatus.NotAvailable ->
            rawReason != previous.rawReason
        this is GartelorStatus.Blocked && previous is GartelorStatus.Blocked ->
            rawReason != previous.rawReason
        else -> false
    }
}

public fun GartelorStatus.isEquivalentTo(other: GartelorStatus): Boolean {
    if (
        this is GartelorStatus.NotAvailable &&
        other is GartelorStatus.NotAvailable &&
        this.reason == GartelorNotAvailableReason.UNKNOWN &&
        other.reason == GartelorNotAvailableReason.UNKNOWN
    ) {
        // rawReason is ignored here, so NotAvailable(UNKNOWN, "a", true) and NotAvailable(UNKNOWN,
        // "b", true) are equivalent.
        return isRetryable == other.isRetryable
    }

    if (
        this is GartelorStatus.Blocked &&
        other is GartelorStatus.Blocked &&
        this.reason == GartelorBlockedReason.UNKNOWN &&
        other.reason == GartelorBlockedReason.UNKNOWN
    ) {
        return isRetryable == other.isRetryable
    }

    // Otherwise plain data-class equality applies, so rawReason must match as well.
    return this == other
}
