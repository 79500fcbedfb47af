package io.cloudx.sdk.internal.nefta

/** The Nefta partner service: its user signals join each bid request. */
internal fun interface CXNeftaService {
    fun bidRequestSignals(): Map<String, String>
}
