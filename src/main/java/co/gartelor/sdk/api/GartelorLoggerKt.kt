/*
 * Adds internal shorthands that fix a GartelorLogLevel before calling GartelorLogger.log, in two
 * forms: extensions on a non-null logger and top-level functions taking the logger as a parameter.
 * The JvmName annotation sets the Java-facing class name of these functions to GartelorLoggerKt.
 */
@file:JvmName("GartelorLoggerKt")

package co.gartelor.sdk.api

/**
 * Each extension passes its arguments through unchanged and returns whatever log returns.
 */
internal fun GartelorLogger.verbose(tag: String, message: String) = log(GartelorLogLevel.VERBOSE, tag, message)

internal fun GartelorLogger.debug(tag: String, message: String) = log(GartelorLogLevel.DEBUG, tag, message)

internal fun GartelorLogger.info(tag: String, message: String) = log(GartelorLogLevel.INFO, tag, message)

internal fun GartelorLogger.warning(tag: String, message: String) = log(GartelorLogLevel.WARNING, tag, message)

internal fun GartelorLogger.error(tag: String, message: String) = log(GartelorLogLevel.ERROR, tag, message)

/** The same shorthands, called with the logger first; a null logger drops the message. */
internal fun verbose(logger: GartelorLogger?, tag: String, message: String) = logger?.log(GartelorLogLevel.VERBOSE, tag, message)

/**
 * Each of these evaluates to null when the logger is null and no call was made.
 */
internal fun debug(logger: GartelorLogger?, tag: String, message: String) = logger?.log(GartelorLogLevel.DEBUG, tag, message)

internal fun info(logger: GartelorLogger?, tag: String, message: String) = logger?.log(GartelorLogLevel.INFO, tag, message)

internal fun warning(logger: GartelorLogger?, tag: String, message: String) = logger?.log(GartelorLogLevel.WARNING, tag, message)

internal fun error(logger: GartelorLogger?, tag: String, message: String) = logger?.log(GartelorLogLevel.ERROR, tag, message)
