/*
 * Maps input data to another representation chosen by kind: 0 wraps bytes in a ByteBuffer, 1 turns
 * a file-style Uri into a File, 2 turns an HttpUrl into a string, 3 turns a resource id into an
 * android.resource Uri, 4 rewrites a name-based android.resource Uri into an id-based one, and any
 * other kind parses a String. A null result means that kind does not apply to the input; options
 * is read only for its context in kinds 3 and 4.
 */
package unnamed

import android.content.res.Resources
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import okhttp3.HttpUrl

class UriMapper(val kind: Int) {
    fun map(data: Any, options: BitmapOptions): Any? = when (kind) {
        0 -> ByteBuffer.wrap(data as ByteArray)

        1 -> run {
            val uri: Uri = data as Uri
            when {
                // Rejects special URIs, schemes other than file, paths that are not absolute, and
                // paths with no segments.
                UriUtils.isSpecialUri(uri) -> null
                uri.scheme != null && uri.scheme != "file" -> null
                !uri.path.orEmpty().startsWith('/') -> null
                uri.pathSegments.firstOrNull() == null -> null
                else -> {
                    // Removes the scheme so that the File is built from the plain path string.
                    val file = if (uri.scheme != null) uri.buildUpon()
                        .scheme(null)
                        .build()
                    else uri
                    File(file.toString())
                }
            }
        }

        2 -> (data as HttpUrl).toString()

        3 -> run {
            val resId = (data as Number).toInt()
            val context = options.context
            try {
                // An unknown id makes getResourceEntryName throw NotFoundException, which is
                // caught below and turned into null.
                context.resources.getResourceEntryName(resId) ?: return@run null
                Uri.parse("android.resource://${context.packageName}/$resId")
            } catch (nf: Resources.NotFoundException) {
                null
            }
        }

        4 -> run {
            val uri = data as Uri

            // Expects the form package/type/name, with exactly two path segments after the
            // authority.
            if (
                uri.scheme == "android.resource"
                && !uri.authority.isNullOrBlank()
                && uri.pathSegments.size == 2
            ) {
                val authority = uri.authority.orEmpty()
                // An unknown package makes this throw PackageManager.NameNotFoundException, which
                // reaches the caller.
                val packagePlace = options.context.packageManager.getResourcesForApplication(authority)
                val resId = packagePlace.getIdentifier(
                    uri.pathSegments[1],
                    uri.pathSegments[0],
                    authority
                )
                // getIdentifier returns 0 when no resource matches the type and name, so the URI
                // is logged and mapped to null.
                if (resId != 0) {
                    Uri.parse("android.resource://$authority/$resId")
                } else {
                    Logger2.log("Invalid android.resource URI: $uri")
                    null
                }
            } else {
                null
            }
        }

        else -> Uri.parse(data as String)
    }
}
