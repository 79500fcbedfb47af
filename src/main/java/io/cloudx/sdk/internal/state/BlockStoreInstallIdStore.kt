/*
 * Reads and writes one install ID string in Google Play Block Store under a fixed key, wrapping
 * the callback-based Task API in suspend functions. Each call builds its request, then resumes the
 * coroutine from whichever success, failure or cancel listener fires. The isActive checks stop a
 * resume after the coroutine is cancelled or already resumed. Failures are logged and absorbed:
 * retrieve yields null and store returns normally.
 */
package io.cloudx.sdk.internal.state

import android.content.Context
import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.BlockstoreClient
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest
import com.google.android.gms.auth.blockstore.StoreBytesData
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * App-scoped install ID backed by Google Play Block Store.
 */
internal class BlockStoreInstallIdStore(
    context: Context,
) : InstallIdStore {

    private val logger: CloudXLogger = CXLogger.forComponent("InstallIdStore")
    private val client: BlockstoreClient = Blockstore.getClient(context)

    override suspend fun retrieve(): String? = suspendCancellableCoroutine { cont ->
        val request = RetrieveBytesRequest.Builder()
            .setKeys(listOf("cloudx_install_id"))
            .build()

        client.retrieveBytes(request).apply {
            addOnSuccessListener { response ->
                val bytes = response.blockstoreDataMap["cloudx_install_id"]?.bytes
                // A missing key, empty bytes or whitespace-only text all become null, so a blank
                // stored value reads as absent.
                val value = bytes?.toString(Charsets.UTF_8)?.takeIf { it.isNotBlank() }
                if (cont.isActive) cont.resume(value)
            }
            addOnFailureListener { e ->
                logger.w("Block Store retrieve failed", e)
                if (cont.isActive) cont.resume(null)
            }
            addOnCanceledListener {
                if (cont.isActive) cont.resume(null)
            }
        }
    }

    /**
     * Writes the UTF-8 bytes under the same key that retrieve reads and marks them for cloud
     * backup as well as device storage.
     */
    override suspend fun store(value: String): Unit = suspendCancellableCoroutine { cont ->
        val data = StoreBytesData.Builder()
            .setBytes(value.toByteArray(Charsets.UTF_8))
            .setKey("cloudx_install_id")
            .setShouldBackupToCloud(true)
            .build()

        client.storeBytes(data).apply {
            addOnSuccessListener {
                if (cont.isActive) cont.resume(Unit)
            }
            addOnFailureListener { e ->
                logger.w("Block Store store failed", e)
                if (cont.isActive) cont.resume(Unit)
            }
            addOnCanceledListener {
                if (cont.isActive) cont.resume(Unit)
            }
        }
    }
}
