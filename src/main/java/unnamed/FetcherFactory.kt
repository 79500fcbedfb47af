/*
 * Creates a fetcher for a piece of data according to the type code fixed at construction. The code
 * decides how the data is cast and which fetcher, with which mode number, wraps it. In each of the
 * three Uri cases the uri must pass that case's check, or null is returned.
 */
package unnamed

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer

/** Creates the fetcher for one kind of data, selected by [type]. */
class FetcherFactory(val type: Int) : FetcherProvider {

    override fun create(data: Any, options: BitmapOptions): Fetcher? {
        // Any code other than 0 to 5 falls through to the android.resource case, and data of the
        // wrong class throws ClassCastException at the cast.
        return when (type) {
            0 -> {
                val uri = data as Uri
                if (Utils.isValidUri(uri)) UriFetcher(uri, options, 0) else null
            }
            1 -> DataFetcher(data as Bitmap, options, 0)
            2 -> DataFetcher(data as ByteBuffer, options, 1)
            3 -> {
                val uri = data as Uri
                if (uri.scheme == ContentResolver.SCHEME_CONTENT) UriFetcher(uri, options, 1) else null
            }
            4 -> DataFetcher(data as Drawable, options, 2)
            5 -> FileFetcher(data as File)
            else -> {
                val uri = data as Uri
                if (uri.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE) UriFetcher(uri, options, 2) else null
            }
        }
    }
}
