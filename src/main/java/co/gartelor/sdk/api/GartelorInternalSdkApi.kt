package co.gartelor.sdk.api

/** Marks API meant for the SDK's own bridges. */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class GartelorInternalSdkApi
