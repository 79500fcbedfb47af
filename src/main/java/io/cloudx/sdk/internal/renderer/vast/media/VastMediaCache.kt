/*
 * Keeps downloaded VAST media under a cache directory, one file per URL, named by the URL's
 * SHA-256. lease counts a lease on the file name before downloading, and release deletes the file
 * when its count drops to zero. A download writes to a uniquely named .part file and renames it
 * into place, so a partial file never takes the final name.
 */
package io.cloudx.sdk.internal.renderer.vast.media

import io.cloudx.sdk.internal.renderer.vast.VastException
import io.cloudx.sdk.internal.util.withIOContext
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The VAST media files on disk, in the app's cache: each is downloaded once and kept while a lease
 * on it is open; closing the last lease deletes it.
 */
internal class VastMediaCache(private val dir: File, private val client: OkHttpClient) {
    /**
     * Open lease counts per file name, guarded by synchronizing on the map.
     */
    private val leases = HashMap<String, Int>()

    /** The media file of [url], downloaded unless cached; the lease keeps it. */
    suspend fun lease(url: String): Pair<File, Closeable> {
        val file = File(dir, sha256(url) + ".mp4")
        // Counted before the download, so a release of the same file in this cache meanwhile sees
        // the new lease and keeps the file.
        synchronized(leases) { leases[file.name] = (leases[file.name] ?: 0) + 1 }
        val lease = Closeable { release(file) }
        try {
            // An existing file is reused as it is.
            if (!file.exists()) download(url, file)
        } catch (e: Exception) {
            // A failed download gives back its own lease, which deletes the file when no other
            // lease holds it.
            lease.close()
            throw e
        }
        return file to lease
    }

    private fun release(file: File) {
        val last = synchronized(leases) {
            // A name with no count is treated as 1, so an extra close ends at zero.
            val count = (leases[file.name] ?: 1) - 1
            if (count <= 0) leases.remove(file.name) else leases[file.name] = count
            count <= 0
        }
        if (last) file.delete()
    }

    private suspend fun download(url: String, file: File) = withIOContext {
        dir.mkdirs()
        // The random suffix keeps parallel downloads of one URL from writing the same part file.
        val partial = File(dir, file.name + "." + UUID.randomUUID() + ".part")
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw VastException(401, "Media answered HTTP ${response.code}")
                partial.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
            }
            // A failed rename is raised as code 405.
            if (!partial.renameTo(file)) throw VastException(405, "Media could not be stored")
        } catch (e: IOException) {
            partial.delete()
            // Network and write failures become code 401 after the part file is removed.
            throw VastException(401, "Media could not be downloaded", e)
        }
    }

    /**
     * Lower-case hex of 64 characters, so every URL maps to a fixed-length name.
     */
    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
