package co.gartelor.link.storage

import co.gartelor.sdk.api.Gartelor
import java.io.File
import unnamed.PersistentStore

/** The SDK's preferences store. */
internal typealias DataStoreProvider = PersistentStore

/** The store beside [legacyFile]: JSON in link_sdk_preferences.json, the old file imported once. */
internal fun DataStoreProvider(legacyFile: File): DataStoreProvider =
    PersistentStore(File(legacyFile.parentFile, "link_sdk_preferences.json"), legacyFile, Gartelor.logger)
