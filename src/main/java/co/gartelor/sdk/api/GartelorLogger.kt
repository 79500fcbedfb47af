package co.gartelor.sdk.api

import android.util.Log

/**
 * Custom logger for Gartelor SDK messages
 */
fun interface GartelorLogger {

    /**
     * Dispatches a log.
     *
     * @param tag to identify the log
     * @param message text to log
     */
    fun log(level: GartelorLogLevel, tag: String, message: String)

    /**
     * Shared ready-made loggers, so callers can pass one without writing their own.
     */
    companion object {

        /**
         * Logger that does not do anything with the logs
         */
        val noOp = object : GartelorLogger {
            // Discards every call, whatever the level.
            override fun log(level: GartelorLogLevel, tag: String, message: String) {
            }
        }

        /**
         * Logger that forwards all logs to Log.x methods
         */
        val debug = object : GartelorLogger {
            override fun log(level: GartelorLogLevel, tag: String, message: String) {
                // Maps each level to the matching Log priority; any level not listed falls to else
                // and is dropped unlogged.
                when (level) {
                    GartelorLogLevel.VERBOSE -> Log.v(tag, message)
                    GartelorLogLevel.DEBUG -> Log.d(tag, message)
                    GartelorLogLevel.INFO -> Log.i(tag, message)
                    GartelorLogLevel.WARNING -> Log.w(tag, message)
                    GartelorLogLevel.ERROR -> Log.e(tag, message)
                    else -> {
                        // do nothing
                    }
                }
            }
        }

    }

}
