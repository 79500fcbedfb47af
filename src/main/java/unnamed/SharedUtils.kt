/*
 * Static helpers reachable from Java through @JvmStatic: WAV header probing, rendering drawables
 * to bitmaps, draining a buffered source into a file channel, Set equality, hashing and filtered
 * views, Firebase node priority checks, theme-driven motion easing, and turning HTTP connect
 * failures into a timeout exception. One group forms a compact chained hash table.
 * newPowerOfTwoArray picks the narrowest array for it, getUnsignedElement and setUnsignedElement
 * read and write any width, and findHashSlot walks and unlinks chains whose entries pack hash bits
 * with a next pointer, joined by mergeBits. The companion also holds two static fields that every
 * caller shares.
 */
package unnamed

import android.animation.TimeInterpolator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.animation.AnimationUtils
import androidx.core.graphics.PathParser
import androidx.core.view.animation.PathInterpolatorCompat
import com.bytedance.sdk.openadsdk.uzo.hxw
import com.google.android.exoplayer2.ParserException
import com.google.android.exoplayer2.extractor.ExtractorInput
import com.google.android.exoplayer2.util.Log
import com.google.android.exoplayer2.util.ParsableByteArray
import com.google.android.gms.measurement.internal.zzae
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.core.Path
import com.google.firebase.database.snapshot.Node
import io.ktor.client.network.sockets.ConnectTimeoutException
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Objects
import java.util.SortedSet
import java.util.regex.Pattern
import kotlinx.coroutines.yield

/**
 * Subclasses supply handle for two nullable values; the helpers below all live in the companion
 * and need no instance.
 */
abstract class SharedUtils : BiCallback {

    abstract fun handle(param1: Any?, param2: Any?)

    companion object {
        // A plain static field that starts null and can be reassigned by any caller, so readers
        // must handle null.
        @JvmField
        var measurementInstance: zzae? = null

        @JvmField
        val pendingLock = PendingLock(2)

        @JvmStatic
        @Throws(IOException::class)
        fun isWavFile(input: ExtractorInput): Boolean {
            // The one 8-byte scratch buffer serves both the chunk header read and the later 4-byte
            // peek.
            val scratch = ParsableByteArray(8)
            val riffHeader = WavChunkHeader.read(input, scratch)
            // "RIFF" and "RF64" container ids
            if (riffHeader.id != 1380533830 &&
                riffHeader.id != 1380333108
            ) {
                // An unknown container id returns false without logging, unlike the form type
                // check below.
                return false
            }
            // peekFully leaves the read position unchanged, so the form type is inspected without
            // being consumed. Resetting position makes readInt start at the first peeked byte.
            input.peekFully(scratch.data, 0, 4)
            scratch.position = 0
            val waveHeaderId = scratch.readInt()
            // "WAVE" form type
            if (waveHeaderId != 1463899717) {
                Log.e("WavHeaderReader", "Unsupported form type: $waveHeaderId")
                return false
            }
            return true
        }

        // Returns the drawable's own bitmap when it can be reused, otherwise renders the drawable
        // into a new bitmap sized from size and sampling; PixelSize.ZERO keeps the source size.
        @JvmStatic
        fun drawableToBitmap(
            drawable: Drawable,
            config: Bitmap.Config?,
            size: PixelSize,
            sampling: Int,
            allowReuse: Boolean
        ): Bitmap {
            if (drawable is BitmapDrawable) {
                val bitmap = drawable.bitmap
                // A null config becomes ARGB_8888, and HARDWARE is replaced only on API 26 and
                // above. The drawing path repeats the same rule as safeConfig.
                val targetConfig =
                    if (config != null && (Build.VERSION.SDK_INT < 26 || config != Bitmap.Config.HARDWARE)) {
                        config
                    } else {
                        Bitmap.Config.ARGB_8888
                    }
                if (bitmap.config == targetConfig) {
                    // Even with reuse disallowed, the original bitmap is returned when the
                    // multiplier is exactly 1.0, so a caller may get the input bitmap either way.
                    if (allowReuse) {
                        return bitmap
                    } else {
                        val srcWidth = bitmap.width
                        val srcHeight = bitmap.height
                        val isOriginal = size == PixelSize.ZERO
                        val dstWidth = if (isOriginal) {
                            bitmap.width
                        } else {
                            BitmapDefaults.resolveDimension(size.width, sampling)
                        }
                        val dstHeight = if (isOriginal) {
                            bitmap.height
                        } else {
                            BitmapDefaults.resolveDimension(size.height, sampling)
                        }

                        val result = CloseQuietlyKt.sizeMultiplier(srcWidth, srcHeight, dstWidth, dstHeight, sampling)
                        if (result == 1.0) {
                            return bitmap
                        }
                    }
                }
            }

            val drawable1 = drawable.mutate()

            // Falls back to 512 px when the drawable has no usable size
            val srcWidth: Int = run {
                val bitmap = if (drawable1 is BitmapDrawable) drawable1.bitmap else null
                if (drawable1 is BitmapDrawable && bitmap != null) bitmap.width else drawable1.intrinsicWidth
            }.takeIf { it > 0 } ?: 512

            val srcHeight: Int = run {
                val bitmap = if (drawable1 is BitmapDrawable) drawable1.bitmap else null
                if (drawable1 is BitmapDrawable && bitmap != null) bitmap.height else drawable1.intrinsicHeight
            }.takeIf { it > 0 } ?: 512

            val dstWidth = if (size == PixelSize.ZERO) {
                srcWidth
            } else {
                BitmapDefaults.resolveDimension(size.width, sampling)
            }
            val dstHeight = if (size == PixelSize.ZERO) {
                srcHeight
            } else {
                BitmapDefaults.resolveDimension(size.height, sampling)
            }
            val scale = CloseQuietlyKt.sizeMultiplier(srcWidth, srcHeight, dstWidth, dstHeight, sampling)
            // The output size is the source size times the multiplier, rounded. For example, a
            // 100x50 source with a scale of 2.0 gives a 200x100 bitmap.
            val outWidth = DoubleRounding.round(srcWidth * scale)
            val outHeight = DoubleRounding.round(srcHeight * scale)

            val safeConfig =
                if (config == null || Build.VERSION.SDK_INT >= 26 && config == Bitmap.Config.HARDWARE) {
                    Bitmap.Config.ARGB_8888
                } else {
                    config
                }
            val bitmap = Bitmap.createBitmap(outWidth, outHeight, safeConfig)

            // The bounds are saved and restored after drawing, so the drawable keeps the bounds
            // the caller set even though it was drawn to fill the whole output.
            val initialBounds = drawable1.bounds
            val left = initialBounds.left
            val top = initialBounds.top
            val right = initialBounds.right
            val bottom = initialBounds.bottom

            drawable1.setBounds(0, 0, outWidth, outHeight)
            drawable1.draw(Canvas(bitmap))
            drawable1.setBounds(left, top, right, bottom)

            return bitmap
        }

        @JvmStatic
        suspend fun transferBytes(
            source: BufferedSource2,
            channel: FileChannel,
            limit: Long
        ): Long? {
            // A negative limit goes to ArgumentChecks.fail, and null is returned if that call
            // returns.
            if (limit < 0L) {
                ArgumentChecks.fail(LongMessages.prefixed(limit, "Limit shouldn't be negative: "))
                return null
            }

            // An already exhausted source rethrows any stored failure, and otherwise reports zero
            // bytes moved.
            if (source.isExhausted()) {
                source.failure()?.let { throw it }
                return 0L
            }

            // ref holds the running total. ReadLambda receives it along with the limit and the
            // channel, and its value serves both as the loop bound and as the returned count.
            val ref = LongRef()

            val transferLambda = ReadLambda(limit, ref, channel)

            // Drains the source into the channel until the limit is reached or the source is closed
            while (ref.value < limit && !source.isExhausted()) {
                // When awaitBytes returns false, nothing is consumed and the loop checks
                // exhaustion again.
                if (source.awaitBytes(1)) {
                    BufferSize.consume(source.buffer(), transferLambda)
                }
            }

            // A failure recorded on the source is thrown even after a partial transfer, so a count
            // is returned only when the source finishes without one.
            source.failure()?.let { throw it }

            return ref.value
        }

        // Accepts only powers of two from 2 to 2^30. For example, 6 fails because highestOneBit(6)
        // is 4. The element type is the narrowest that fits the length: 256 gives a ByteArray, 512
        // a ShortArray and 131072 an IntArray.
        @JvmStatic
        fun newPowerOfTwoArray(length: Int): Any? {
            if (length < 2 || length > 1073741824 || Integer.highestOneBit(length) != length) {
                Logger2.fail(StringFormatter.prefixed(length, "must be power of 2 between 2^1 and 2^30: "))
                return null
            }
            return when {
                length <= 256 -> ByteArray(length)
                length <= 65536 -> ShortArray(length)
                else -> IntArray(length)
            }
        }

        // Follows the Set equality contract: the same instance is equal, and otherwise obj must be
        // a Set of the same size whose elements s all contains. A NullPointerException or
        // ClassCastException from containsAll counts as not equal.
        @JvmStatic
        fun setEquals(s: Set<*>, obj: Any?): Boolean {
            if (s === obj) return true

            if (obj is Set<*>) {
                try {
                    if (s.size == obj.size) {
                        return s.containsAll(obj)
                    }
                } catch (e: NullPointerException) {
                    // fallthrough
                } catch (e: ClassCastException) {
                    // fallthrough
                }
            }
            return false
        }

        @JvmStatic
        fun md5Hex(file: File): String {
            // A missing path or a directory gives an empty string, as does any exception while
            // reading or hashing.
            if (!file.isFile) return ""
            val buffer = ByteArray(1024)

            try {
                val digest = MessageDigest.getInstance("MD5")
                val fis = BufferedInputStream(FileInputStream(file))

                while (true) {
                    val len = fis.read(buffer, 0, 1024)
                    if (len == -1) break
                    digest.update(buffer, 0, len)
                }

                if (!TextUtils.isEmpty(null as String?)) {
                    throw NullPointerException()
                }

                fis.close()
                val md5Bytes = digest.digest()

                if (md5Bytes == null || md5Bytes.isEmpty()) return ""

                val hexArray = "0123456789abcdef".toCharArray()
                val hexChars = CharArray(md5Bytes.size * 2)

                // Each byte becomes two lowercase hex digits, high nibble first, and the 0x0F mask
                // removes sign extension. For example, byte -1 gives index 15 twice, which is
                // "ff". A 16-byte MD5 digest therefore yields 32 characters.
                for (j in md5Bytes.indices) {
                    val v = md5Bytes[j].toInt()
                    hexChars[j * 2] = hexArray[v ushr 4 and 0x0F]
                    hexChars[j * 2 + 1] = hexArray[v and 0x0F]
                }
                return String(hexChars)
            } catch (e: Exception) {
                hxw.ez(e, "", "", "", 858, "")
                return ""
            }
        }

        // A filtered view is never nested: the old and new predicates are joined in an
        // AndPredicate over the underlying unfiltered set. Sorted input gets a sorted view, and
        // the unfiltered set of a sorted filtered view is cast to SortedSet.
        @JvmStatic
        fun withFilter(s: Set<*>, predicate: ObjectPredicate): FilteredSetView {
            return if (s is SortedSet<*>) {
                if (s is FilteredSetView) {
                    val predicates = listOf<ObjectPredicate>(s.predicate, predicate)
                    FilteredSortedSetView(
                        s.unfiltered as SortedSet<*>,
                        AndPredicate(predicates)
                    )
                } else {
                    FilteredSortedSetView(
                        s,
                        predicate
                    )
                }
            } else if (s is FilteredSetView) {
                val predicates = listOf<ObjectPredicate>(s.predicate, predicate)
                FilteredSetView(
                    s.unfiltered,
                    AndPredicate(predicates)
                )
            } else {
                FilteredSetView(
                    Objects.requireNonNull(s),
                    predicate
                )
            }
        }

        @JvmStatic
        fun parseControlPoint(controlPoints: Array<String>, index: Int): Float {
            val controlPoint = controlPoints[index].toFloat()
            if (controlPoint < 0.0f || controlPoint > 1.0f) {
                throw IllegalArgumentException("Motion easing control point value must be between 0 and 1; instead got: $controlPoint")
            }
            return controlPoint
        }

        // Sums element hash codes with Int overflow wrapping, as the Set hashCode contract
        // requires. A null element adds 0, and iteration order does not change the sum.
        @JvmStatic
        fun setHashCode(s: Set<*>): Int {
            var h = 0
            for (element in s) {
                h += element.hashCode()
            }
            return h
        }

        @JvmStatic
        fun unionView(s: Set<*>, predicate: ElementSet): CombinedSetView {
            NullChecks.checkNotNull(s, "set1")
            NullChecks.checkNotNull(predicate, "set2")
            return CombinedSetView(s, predicate, 1)
        }

        // Checks only the outer wrapper(...) shape. For example, "path(M0,0)" with wrapper "path"
        // is true, while "path M0" is false.
        @JvmStatic
        fun isWrappedIn(`in`: String, wrapper: String): Boolean {
            return `in`.startsWith("$wrapper(") && `in`.endsWith(")")
        }

        @JvmStatic
        fun hasValidPriority(childSnap: Node): Boolean {
            return childSnap.getPriority().isEmpty() &&
                    (childSnap.isEmpty() || childSnap is DoubleLeafNode || childSnap is StringLeafNode || childSnap is DeferredLeafNode)
        }

        // Keeps the bits of src outside mask and takes the bits of addition inside it. For
        // example, src 178, addition 5 and mask 15 give 176 or 5, which is 181.
        @JvmStatic
        fun mergeBits(src: Int, addition: Int, mask: Int): Int {
            return mask.inv() and src or (mask and addition)
        }

        @JvmStatic
        fun newIdentityHashSet(): MutableSet<Any?> {
            return Collections.newSetFromMap(IdentityHashMap())
        }

        @JvmStatic
        fun addTrimmedEntry(
            valueBuilder: KSerializer2,
            pairsListString: String,
            startIndex: Int,
            endIndex: Int,
            action: String
        ) {
            // Keys are trimmed and blank slices skipped, so a range covering "  " adds nothing.
            // The builder's value must already be an ArrayList, or the cast throws.
            val key = pairsListString.substring(startIndex, endIndex).trim().toString()
            if (key.isEmpty()) return
            @Suppress("UNCHECKED_CAST")
            (valueBuilder.value as ArrayList<Any?>).add(Parameter(key, action))
        }

        @JvmStatic
        fun toValidatedNode(path: Path?, value: Any?): Node {
            val priority = BlankNode.INSTANCE
            var childSnap = CollectionArrays.nodeFromValue(value, priority)

            if (childSnap is LongLeafNode) {
                childSnap = DoubleLeafNode(childSnap.value.toDouble(), priority)
            }

            if (!hasValidPriority(childSnap)) {
                val pathString = if (path != null) "Path '$path'" else "Node"
                throw DatabaseException("$pathString contains invalid priority: Must be a string, double, ServerValue, or null")
            }

            return childSnap
        }

        @JvmStatic
        fun findHashSlot(e: Any?, arg: Any?, mask: Int, startSlot: Any?, allocSlots: IntArray, keys: Array<Any?>, values: Array<Any?>?): Int {
            val hash = AtomicHelper.smear(e)
            val slot = hash and mask
            val existingEntry = getUnsignedElement(slot, startSlot)

            if (existingEntry == 0) return -1

            val hashPrefix = hash and mask.inv()
            var entry = existingEntry
            var lastEntry = -1

            while (true) {
                val idx = entry - 1
                val currentEntry = allocSlots[idx]
                val currentHash = currentEntry and mask.inv()

                // The stored hash bits are compared first, so equality calls run only on entries
                // whose hash matches beyond the bucket bits.
                if (currentHash == hashPrefix &&
                    IndexChecks.objectsEqual(e, keys[idx]) &&
                    (values == null || IndexChecks.objectsEqual(
                        arg,
                        values[idx]
                    ))
                ) {

                    // A match at the head of a chain rewrites the table slot to its successor.
                    // Otherwise mergeBits replaces only the predecessor's pointer bits and keeps
                    // its hash bits.
                    val nextSame = currentEntry and mask
                    if (lastEntry == -1) {
                        setUnsignedElement(slot, nextSame, startSlot)
                    } else {
                        allocSlots[lastEntry] = mergeBits(
                            allocSlots[lastEntry],
                            nextSame,
                            mask
                        )
                    }
                    return idx
                }

                val next = currentEntry and mask
                if (next == 0) return -1
                lastEntry = idx
                entry = next
            }
        }

        // Merges the StyleAttributes named in repo, in array order, from nodesMap. With no root,
        // one name returns the map entry itself, possibly null, and several names build a new
        // object. With a root, the entries are merged into it in place. A null root with a null or
        // empty repo returns null.
        @JvmStatic
        fun collectChildren(
            rootNode: StyleAttributes?,
            repo: Array<String>?,
            nodesMap: Map<String, StyleAttributes?>
        ): StyleAttributes? {

            if (rootNode == null) {
                if (repo == null) return null

                if (repo.size == 1) {
                    return nodesMap[repo[0]]
                }

                if (repo.size > 1) {
                    val newBatch = StyleAttributes()
                    for (nodeName in repo) {
                        newBatch.mergeFrom(nodesMap[nodeName])
                    }
                    return newBatch
                }
            } else {
                if (repo != null && repo.size == 1) {
                    rootNode.mergeFrom(nodesMap[repo[0]])
                    return rootNode
                }

                if (repo != null && repo.size > 1) {
                    for (nodeName in repo) {
                        rootNode.mergeFrom(nodesMap[nodeName])
                    }
                }
            }

            return rootNode
        }

        @JvmStatic
        fun getThemeIntOrDefault(context: Context, view: Int, fallback: Int): Int {
            val attr = ThemeAttributes.resolve(context, view)
            if (attr != null && (attr.type == 16)) {
                return attr.data
            }
            return fallback
        }

        @JvmStatic
        fun resolveThemeInterpolator(context: Context, attr: Int, fallback: TimeInterpolator?): TimeInterpolator? {
            val outValue = TypedValue()
            if (!context.theme.resolveAttribute(attr, outValue, true)) {
                return fallback
            }

            if (outValue.type != 3) {
                Logger2.fail("Motion easing theme attribute must be an @interpolator resource for ?attr/motionEasing*Interpolator attributes or a string for ?attr/motionEasing* attributes.")
                return null
            }

            val value = (outValue.string as CharSequence?).toString()
            val interpolator: TimeInterpolator? = when {
                isWrappedIn(value, "cubic-bezier") || isWrappedIn(value, "path") -> {
                    if (isWrappedIn(value, "cubic-bezier")) {
                        // Strips the wrapper name, the opening parenthesis and the last character.
                        // For example, "cubic-bezier(0.4,0,0.2,1)" leaves "0.4,0,0.2,1", which
                        // splits into four points.
                        val controlPointsSubString = value.substring("cubic-bezier".length + 1, value.length - 1)
                        val controlPoints = Pattern.compile(",").split(controlPointsSubString)
                        if (controlPoints.size == 4) {
                            PathInterpolatorCompat.create(
                                parseControlPoint(controlPoints, 0),
                                parseControlPoint(controlPoints, 1),
                                parseControlPoint(controlPoints, 2),
                                parseControlPoint(controlPoints, 3)
                            )
                        } else {
                            Logger2.failWithCount(controlPoints.size, "Motion easing theme attribute must have 4 control points if using bezier curve format; instead got: ")
                            null
                        }
                    } else if (isWrappedIn(value, "path")) {
                        val targetPathString = value.substring("path".length + 1, value.length - 1)
                        PathInterpolatorCompat.create(PathParser.createPathFromPathData(targetPathString))
                    } else {
                        Logger2.fail("Invalid motion easing type: $value")
                        null
                    }
                }
                else -> AnimationUtils.loadInterpolator(context, outValue.resourceId)
            }
            return interpolator
        }

        @JvmStatic
        @Throws(IOException::class)
        fun findWavChunk(fourCc: Int, input: ExtractorInput, scratch: ParsableByteArray): WavChunkHeader {
            // Reads headers one after another, skipping each chunk that does not match and logging
            // its id, until fourCc is found.
            var header = WavChunkHeader.read(input, scratch)

            while (header.id != fourCc) {
                HashCombiner.warnWithValue(header.id, "Ignoring unknown WAV chunk: ", "WavHeaderReader")
                // The skip covers the chunk size plus 8 bytes. skipFully takes an Int, so any
                // total above Int.MAX_VALUE is refused rather than truncated.
                val childSize = header.size + 8L

                if (childSize > Int.MAX_VALUE) {
                    throw ParserException.createForUnsupportedContainerFeature("Chunk is too large (~2GB+) to skip; id: ${header.id}")
                }

                input.skipFully(childSize.toInt())
                header = WavChunkHeader.read(input, scratch)
            }
            return header
        }

        // Reads table entries as unsigned, so byte and short tables hold values up to 255 and
        // 65535; for example, byte -1 reads as 255. Any array other than ByteArray or ShortArray
        // is cast to IntArray.
        @JvmStatic
        fun getUnsignedElement(idx: Int, arr: Any?): Int = when (arr) {
            is ByteArray -> arr[idx].toInt() and 0xFF
            is ShortArray -> arr[idx].toInt() and 0xFFFF
            else -> (arr as IntArray)[idx]
        }

        // toByte and toShort keep the low bits, which getUnsignedElement reads back as unsigned.
        // For example, 200 stored in a ByteArray reads back as 200.
        @JvmStatic
        fun setUnsignedElement(slot: Int, entry: Int, arr: Any?) {
            when (arr) {
                is ByteArray -> arr[slot] = entry.toByte()
                is ShortArray -> arr[slot] = entry.toShort()
                else -> (arr as IntArray)[slot] = entry
            }
        }

        @JvmStatic
        suspend fun invokeWithConnectTimeout(connection: HttpURLConnection, request: HttpRequestInfo, block: ConnectAction): Any? {
            return try {
                block.invoke(connection)
            } catch (e: Throwable) {
                yield()
                val isTimeout = (e is SocketTimeoutException) ||
                        (e is ConnectException && e.message?.contains("timed out") == true)

                if (isTimeout) {
                    val builder = StringBuilder("Connect timeout has expired [url=")
                        .append(request.url)
                        .append(", connect_timeout=")
                    // The connect timeout comes from the request's timeout capability when
                    // present. Without it, the message reads "connect_timeout=unknown ms]".
                    val attr = (request.attributes.getOrNull(EngineKeys.CAPABILITIES) as Map<*, *>?)
                        ?.get(TimeoutCapability.KEY) as TimeoutConfig?
                    val timeout: Any = attr?.connectTimeoutMillis ?: "unknown"
                    val details = StringBuilders.appendAndBuild(builder, timeout, " ms]")
                    throw ConnectTimeoutException(details, e)
                }
                throw e
            }
        }
    }
}
