/*
 * Uses a content provider's onCreate, which Android runs as the app's process starts, to call
 * StartupWarm.onProcessStart. Every data method is a no-op that returns null or zero.
 */
package io.cloudx.sdk.internal

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

/** Runs [StartupWarm.onProcessStart] as the app's process starts, before any SDK call; serves no data. */
internal class CloudXStartupProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        // Falls back to the provider's own context when the application context is null. Returning
        // true reports a successful create.
        context?.let { StartupWarm.onProcessStart(it.applicationContext ?: it) }
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}
