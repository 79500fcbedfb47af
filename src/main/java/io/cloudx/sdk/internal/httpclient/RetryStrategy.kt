package io.cloudx.sdk.internal.httpclient

/**
 * Sealed-class hierarchy describing how a failed request is retried.
 */
sealed class RetryStrategy {

    /**
     * Total request attempts: 1 (initial) + retries. Always ≥ 1.
     */
    abstract val maxAttempts: Int

    /**
     * Single attempt, no retry on failure.
     */
    object None : RetryStrategy() {
        override val maxAttempts: Int
            get() = 1
    }

    /**
     * Constant delay between attempts, with [randomizationMs] jitter. Total attempts
     * = 1 + [maxRetries].
     *
     * Defaults: 1s delay, 1s jitter.
     */
    data class Constant(
        val maxRetries: Int,
        val delayMs: Long = 1_000L,
        val randomizationMs: Long = 1_000L,
    ) : RetryStrategy() {
        init {
            // A negative maxRetries throws IllegalArgumentException at construction, which keeps
            // maxAttempts at 1 or more.
            require(maxRetries >= 0) { "maxRetries must be >= 0" }
        }

        /**
         * For example, maxRetries = 2 gives 3 attempts: the initial one plus two retries.
         */
        override val maxAttempts: Int
            get() = maxRetries + 1
    }

    /**
     * Exponential backoff from [baseDelayMs], capped at [maxDelayMs]. Total attempts = 1 + [maxRetries].
     *
     * Defaults: 1s base, 30s cap.
     */
    data class Exponential(
        val maxRetries: Int,
        val baseDelayMs: Long = 1_000L,
        val maxDelayMs: Long = 30_000L,
    ) : RetryStrategy() {
        init {
            // Same rule as Constant, so maxRetries = 0 behaves like None with one attempt.
            require(maxRetries >= 0) { "maxRetries must be >= 0" }
        }

        override val maxAttempts: Int
            get() = maxRetries + 1
    }
}
