/*
 * Logger severities, listed from most verbose to most severe.
 */
package co.gartelor.sdk.api

enum class GartelorLogLevel { VERBOSE, DEBUG, INFO, WARNING, ERROR }
