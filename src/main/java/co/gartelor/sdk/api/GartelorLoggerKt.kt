@file:JvmName("GartelorLoggerKt")

package co.gartelor.sdk.api

/**
 * Shorthands that fix the level. Being internal, code outside the module must call log directly.
 */
internal fun GartelorLogger.verbose(tag: String, message: String) = log(GartelorLogLevel.VERBOSE, tag, message)

internal fun GartelorLogger.debug(tag: String, message: String) = log(GartelorLogLevel.DEBUG, tag, message)

internal fun GartelorLogger.info(tag: String, message: String) = log(GartelorLogLevel.INFO, tag, message)

internal fun GartelorLogger.warning(tag: String, message: String) = log(GartelorLogLevel.WARNING, tag, message)

internal fun GartelorLogger.error(tag: String, message: String) = log(GartelorLogLevel.ERROR, tag, message)
