/*
 * Checks on plain GartelorStatus values how isEquivalentTo and hasRawReasonDriftFrom treat raw
 * reasons, retryability and subtype.
 */
package co.gartelor.sdk.api

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GartelorStatusTest {
    @Test
    fun unknownReasonsCompareByRetryabilityAndDriftNeedsSameSubtype() {
        val a = GartelorStatus.NotAvailable(GartelorNotAvailableReason.UNKNOWN, "x")
        val b = GartelorStatus.NotAvailable(GartelorNotAvailableReason.UNKNOWN, "y")
        // Two UNKNOWN NotAvailable values that differ only in raw reason are equivalent, but not
        // once isRetryable differs.
        assertTrue(a.isEquivalentTo(b))
        assertFalse(a.isEquivalentTo(b.copy(isRetryable = false)))
        assertFalse(
            GartelorStatus.Blocked(GartelorBlockedReason.BANNED, "a")
                .isEquivalentTo(GartelorStatus.Blocked(GartelorBlockedReason.BANNED, "b"))
        )
        assertTrue(a.hasRawReasonDriftFrom(b))
        // Drift is reported only between statuses of the same subtype.
        assertFalse(a.hasRawReasonDriftFrom(GartelorStatus.Blocked(GartelorBlockedReason.UNKNOWN, "y")))
    }
}
