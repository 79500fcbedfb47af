/*
 * Pairs a wait time in milliseconds with a failure flag, immutably.
 */
package io.cloudx.sdk.internal.ads

internal data class AdapterInitOutcome(val waitedMs: Long, val failed: Boolean)
