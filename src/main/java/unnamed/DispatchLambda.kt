/*
 * Gives one callable whose invoke casts a stored payload and runs the branch picked by an integer.
 * Depending on that integer it yields a decoded image, a request header map, a log string, a
 * coroutine scope, or a side effect on the payload. The largest branch decodes a bitmap in passes
 * over one buffered source: a bounds-only pass, an optional EXIF read, then the real decode with
 * computed sampling and density scaling, and finally a flip or rotation onto a new bitmap. Another
 * branch builds HTTP headers from build properties, package info and optional device identifiers.
 * Each result is derived from the payload and the platform alone.
 */
package unnamed

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.media.AudioAttributes
import android.os.Build
import android.webkit.ConsoleMessage
import androidx.exifinterface.media.ExifInterface
import io.bidmachine.AdResponseCacheParamsCollector
import io.bidmachine.iab.mraid.MraidOrientationProperties
import io.bidmachine.internal.l1
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import okio.buffer

// Several small lambda bodies merged into one class; [kind] selects which one runs.
class DispatchLambda(
    val payload: Any?,
    val kind: Int,
) : () -> Any? {
    /**
     * The payload is cast to the type each kind expects, so a kind paired with the wrong payload
     * throws ClassCastException; any kind not listed, including negative ones, takes the final
     * else branch.
     */
    override fun invoke(): Any? = when (kind) {
        // Reading value initializes the lazy on the first call and returns the cached result
        // afterwards.
        0 -> (payload as ContentLambda).lazyValue.value
        1 -> {
            val body = payload as BitmapDecodeRequest
            val optionOverrides = BitmapFactory.Options()
            val bitmapLoader = body.decodeOptions
            val target = body.imageSource
            val targetSource = target.source()
            // Every read goes through this wrapper, and its exception is checked after each decode
            // step, so a read error is rethrown instead of being taken as undecodable data.
            val guardedSource = ErrorCapturingSource(targetSource)
            // peek() reads ahead without consuming, so the bounds pass and the EXIF read both
            // leave the buffer at its start for the final decode.
            val bufferedRoot = guardedSource.buffer()
            // The bounds-only pass fills outWidth, outHeight, outMimeType and outConfig without
            // allocating pixels, and these drive every later choice.
            optionOverrides.inJustDecodeBounds = true
            BitmapFactory.decodeStream(bufferedRoot.peek().inputStream(), null, optionOverrides)
            guardedSource.exception?.let { throw it }
            optionOverrides.inJustDecodeBounds = false
            val mime = optionOverrides.outMimeType
            val exifMode = Enums.ordinal(2)
            // Mode 0 skips orientation, 1 reads EXIF only for MIME types in SupportedMimeTypes, 2
            // always reads it, and any other value calls l1.b() and returns null.
            val decodeMode = when (exifMode) {
                0 -> OrientationInfo.NONE
                1, 2 -> if (exifMode == 1 && (mime == null || mime !in SupportedMimeTypes)) {
                    OrientationInfo.NONE
                } else {
                    val stream = bufferedRoot.peek().inputStream()
                    val exif = ExifInterface(StreamWrapper(stream))
                    OrientationInfo(exif.isFlipped, exif.rotationDegrees)
                }
                else -> {
                    l1.b()
                    return null
                }
            }
            val rotationDegrees = decodeMode.rotationDegrees
            val isFlipped = decodeMode.isFlipped
            guardedSource.exception?.let { throw it }
            optionOverrides.inMutable = false
            val platformVersion = Build.VERSION.SDK_INT
            optionOverrides.inPremultiplied = bitmapLoader.premultipliedAlpha
            // A flip or rotation later draws through a Canvas, so a null or HARDWARE config
            // becomes ARGB_8888; then, if allowRgb565 is set, an ARGB_8888 JPEG is decoded as
            // RGB_565, since JPEG carries no alpha.
            val coercedBitmapConfig = bitmapLoader.config.let { config -> if (isFlipped || rotationDegrees > 0) if (config == null || platformVersion >= 26 && config == Bitmap.Config.HARDWARE) Bitmap.Config.ARGB_8888 else config else config }.let { config ->
                if (bitmapLoader.allowRgb565 && config == Bitmap.Config.ARGB_8888 && optionOverrides.outMimeType == "image/jpeg") Bitmap.Config.RGB_565 else config
            }
            // On API 26 and up, a source whose bounds pass reported RGBA_F16 keeps that config
            // unless HARDWARE was requested.
            optionOverrides.inPreferredConfig = if (platformVersion >= 26 && optionOverrides.outConfig == Bitmap.Config.RGBA_F16 && coercedBitmapConfig != Bitmap.Config.HARDWARE) Bitmap.Config.RGBA_F16 else coercedBitmapConfig
            val spec = target.spec()
            // Sampling is computed unless the spec carries its own density and the requested size
            // is ORIGINAL; that case instead scales from the spec density to the display density.
            if ((spec !is DensityBitmapSpec) || (bitmapLoader.size != PixelSize.ORIGINAL)) {
                optionOverrides.let { opts ->
                    val resultWidth = opts.outWidth
                    val decodedHeight = opts.outHeight
                    if (resultWidth > 0 && decodedHeight > 0) {
                        // For 90 or 270 degrees width and height swap, because the limits apply to
                        // the image as it will be shown.
                        val targetWidthPx = if (rotationDegrees != 90 && rotationDegrees != 270) resultWidth else decodedHeight
                        val targetHeightPx = if (rotationDegrees != 90 && rotationDegrees != 270) decodedHeight else resultWidth
                        val fitMode = bitmapLoader.scale
                        val primaryWidthLimit = if (bitmapLoader.size == PixelSize.ORIGINAL) targetWidthPx else IoUtils.toPx(bitmapLoader.size.width, fitMode)
                        val fallbackHeightLimit = if (bitmapLoader.size == PixelSize.ORIGINAL) targetHeightPx else IoUtils.toPx(bitmapLoader.size.height, fitMode)
                        // Example: a 4000x3000 source with limits of 1000x1000 gives
                        // highestOneBit(4)=4 for width and highestOneBit(3)=2 for height; mapping
                        // 1 then picks 2 and mapping 2 picks 4.
                        val primaryWidthRatio = Integer.highestOneBit(targetWidthPx / primaryWidthLimit)
                        val primaryHeightRatio = Integer.highestOneBit(targetHeightPx / fallbackHeightLimit)
                        val highestSampleSize = when (ScaleMappings.`$EnumSwitchMapping$0`[Enums.ordinal(fitMode)]) { 1 -> kotlin.math.min(primaryWidthRatio, primaryHeightRatio); 2 -> kotlin.math.max(primaryWidthRatio, primaryHeightRatio); else -> { l1.b(); return null } }
                        // A limit larger than the source makes the integer ratio 0, and
                        // highestOneBit(0) is 0, so the sample size is floored at 1.
                        val sampleSize = if (highestSampleSize < 1) 1 else highestSampleSize
                        opts.inSampleSize = sampleSize
                        // This is the scale still needed after sampling: continuing the example
                        // with sample 2, width gives 1000/2000=0.5 and height 1000/1500≈0.667, and
                        // mapping 1 takes the larger, 0.667.
                        val widthRemainder = primaryWidthLimit.toDouble() / (targetWidthPx.toDouble() / sampleSize.toDouble())
                        val heightRemainder = fallbackHeightLimit.toDouble() / (targetHeightPx.toDouble() / sampleSize.toDouble())
                        // With noUpscale, any ratio above 1.0 is capped, so the image is never
                        // enlarged.
                        val scaleRatio = when (ScaleMappings.`$EnumSwitchMapping$0`[Enums.ordinal(fitMode)]) { 1 -> kotlin.math.max(widthRemainder, heightRemainder); 2 -> kotlin.math.min(widthRemainder, heightRemainder); else -> { l1.b(); return null } }.let { primaryScale -> if (bitmapLoader.noUpscale && primaryScale > 1.0) 1.0 else primaryScale }
                        opts.inScaled = (scaleRatio != 1.0)
                        // BitmapFactory scales by inTargetDensity/inDensity, so one side is pinned
                        // at Int.MAX_VALUE and the other is derived from the ratio, keeping
                        // integer rounding error tiny; for 0.667, inTargetDensity becomes about
                        // two thirds of Int.MAX_VALUE.
                        if (scaleRatio != 1.0) {
                            if (scaleRatio > 1.0) {
                                opts.inDensity = DoubleRounding.round(Int.MAX_VALUE / scaleRatio)
                                opts.inTargetDensity = Int.MAX_VALUE
                            } else {
                                opts.inDensity = Int.MAX_VALUE
                                opts.inTargetDensity = DoubleRounding.round(Int.MAX_VALUE * scaleRatio)
                            }
                        }
                    } else {
                        // Unknown dimensions from the bounds pass mean no sampling or scaling is
                        // attempted.
                        opts.inSampleSize = 1
                        opts.inScaled = false
                    }
                }
            } else {
                optionOverrides.inSampleSize = 1
                optionOverrides.inScaled = true
                // With inScaled on, these densities make BitmapFactory scale from the spec density
                // to the screen density.
                optionOverrides.inDensity = (spec as DensityBitmapSpec).density
                optionOverrides.inTargetDensity = bitmapLoader.context.resources.displayMetrics.densityDpi
            }
            // use closes the buffered source after this final, consuming decode.
            val bitmapStream = bufferedRoot.use { BitmapFactory.decodeStream(it.inputStream(), null, optionOverrides) }
            guardedSource.exception?.let { throw it }
            // A null bitmap with no captured exception means the data was not decodable, so the
            // branch logs and returns null.
            if (bitmapStream == null) {
                LogUtils.log("BitmapFactory returned a null bitmap. Often this means BitmapFactory could not decode the image data read from the input source (e.g. network, disk, or memory) as it's not encoded as a valid image format.")
                return null
            }
            val columnPixels = bitmapLoader.context.resources.displayMetrics.densityDpi
            // The bitmap is tagged with the display density, so BitmapDrawable treats its pixels
            // as already at screen density.
            val pixelGrid = bitmapStream.apply { setDensity(columnPixels) }
            if (isFlipped || rotationDegrees > 0) {
                // The flip mirrors around the centre, the rotation turns around the centre, and
                // the mapped bounds give the shift back to the origin; for a 200x100 bitmap
                // rotated 90 degrees the bounds become left 50, top -50, so the matrix translates
                // by (-50, 50) into a 100x200 target.
                val transform = Matrix().apply {
                    if (isFlipped) { postScale(-1f, 1f, pixelGrid.width.toFloat() / 2, pixelGrid.height.toFloat() / 2) }
                    if (rotationDegrees > 0) { postRotate(rotationDegrees.toFloat(), pixelGrid.width.toFloat() / 2, pixelGrid.height.toFloat() / 2) }
                    val warpBounds = RectF(0f, 0f, pixelGrid.width.toFloat(), pixelGrid.height.toFloat())
                    mapRect(warpBounds)
                    if (warpBounds.left != 0f || warpBounds.top != 0f) { postTranslate(-warpBounds.left, -warpBounds.top) }
                }
                // Target dimensions swap for 90 and 270 degrees, and a null source config falls
                // back to ARGB_8888.
                val targetBitmap = if (rotationDegrees == 90 || rotationDegrees == 270) Bitmap.createBitmap(pixelGrid.height, pixelGrid.width, pixelGrid.config ?: Bitmap.Config.ARGB_8888) else Bitmap.createBitmap(pixelGrid.width, pixelGrid.height, pixelGrid.config ?: Bitmap.Config.ARGB_8888)
                Canvas(targetBitmap).drawBitmap(pixelGrid, transform, DefaultPaint.paint)
                // The source bitmap is recycled once drawn, so only the transformed copy is
                // returned.
                pixelGrid.recycle()
                // The boolean is true when the decode sampled or scaled the image; the density
                // path always sets it, since inScaled is true there.
                val flipped = BitmapEntry(BitmapDrawable(bitmapLoader.context.resources, targetBitmap), optionOverrides.inSampleSize > 1 || optionOverrides.inScaled)
                flipped
            } else {
                BitmapEntry(BitmapDrawable(bitmapLoader.context.resources, pixelGrid), optionOverrides.inSampleSize > 1 || optionOverrides.inScaled)
            }
        }

        2 -> SessionProvider(payload as SessionSource)
        3 -> {
            val bundle = payload as SdkInfoHolder
            val manager = bundle.config
            val resolver = bundle.context
            val store = bundle.deviceIds
            // Missing values fall back to "Unknown" or empty strings, so every fixed header has a
            // value.
            val osVersion = Build.VERSION.RELEASE ?: "Unknown"
            val manufacturer = Build.MANUFACTURER.orEmpty()
            // The manufacturer is prefixed only when the model does not already begin with it,
            // ignoring case: maker "Maker" with model "X1" gives "Maker X1", while model "MAKER
            // X1" stays as is.
            val deviceModel = Build.MODEL.orEmpty().let { model ->
                when {
                    manufacturer.isBlank() -> model
                    model.isBlank() -> manufacturer
                    model.startsWith(manufacturer, ignoreCase = true) -> model
                    else -> "$manufacturer $model"
                }
            }.trim()
            val appName = resolver.packageName ?: "Unknown"
            // API 33 and up uses the flags overload of getPackageInfo. Any failure yields null and
            // an app version of "Unknown", while a null versionName becomes empty.
            val packageInfo = runCatching {
                if (Build.VERSION.SDK_INT >= 33) {
                    resolver.packageManager.getPackageInfo(appName, PackageFlags.defaultFlags())
                } else {
                    resolver.packageManager.getPackageInfo(appName, 0)
                }
            }.getOrNull()
            val appVersion = if (packageInfo == null) "Unknown" else packageInfo.versionName.orEmpty()
            val language = Locale.getDefault().toLanguageTag()
            val platform = manager.sdkPlatform.value
            val agent = "Link SDK/1.3.2/$appName/$appVersion/android/$osVersion/$deviceModel"
            // buildMap preserves insertion order, so the headers iterate in the order they are
            // put.
            buildMap<String, String> {
                put("Content-Type", "application/json")
                put("Accept", "application/json")
                put("X-Sdk-Version", "1.3.2")
                put("X-Sdk-Platform", platform)
                put("User-Agent", agent)
                put("X-App-Bundle-Id", appName)
                put("X-Os-Version", osVersion)
                put("X-Device-Model", deviceModel)
                put("X-App-Version", appVersion)
                put("Accept-Language", language)
                put("X-Integration-Key", manager.integrationKey)
                // Each device identifier is sent only when non-null, and the alid one is also
                // dropped when blank.
                store.gaid?.let { put("X-Gaid", it) }
                store.asid?.let { put("X-Asid", it) }
                store.adid?.let { put("X-Adid", it) }
                store.afid?.let { put("X-Afid", it) }
                store.tjid?.let { put("X-Tjid", it) }
                store.oaid?.let { put("X-Oaid", it) }
                store.alid?.takeUnless { it.isBlank() }?.let { put("X-Alid", it) }
                // Feature values are sorted so the header does not depend on collection order, for
                // example b and a give "a,b"; with no disabled features the header is omitted.
                if (bundle.disabledFeatures.isNotEmpty()) {
                    put("X-Disabled-Features", bundle.disabledFeatures.map { it.value }.sorted().joinToString(","))
                }
            }
        }

        4 -> io.bidmachine.util.taskmanager.coroutine.a((payload as AdResponseCacheParamsCollector).ioDispatcher)
        5 -> {
            (payload as com.explorestack.protobuf.adcom.Context.Device.Builder).setIfa("00000000-0000-0000-0000-000000000000")
            Unit
        }

        6 -> "Callback - onError: ${payload as io.bidmachine.iab.b}"
        7 -> "Callback - onOrientation: ${payload as MraidOrientationProperties}"
        8 -> {
            val diagnostics = payload as Array<*>
            String.format("Show failed: interstitial is not ready", *diagnostics.copyOf())
        }

        // replace removes the prefix wherever it appears in the message, not only at the start.
        9 -> {
            (payload as ConsoleMessage).message().replace("AppodealAlert:", "")
        }

        10 -> {
            // Only the three Configuration orientation constants are named, and any other value
            // prints UNKNOWN.
            val name = when ((payload as Configuration).orientation) {
                0 -> "UNDEFINED"
                1 -> "PORTRAIT"
                2 -> "LANDSCAPE"
                else -> "UNKNOWN"
            }
            "onConfigurationChanged: $name"
        }

        // SupervisorJob keeps one failed child from cancelling the scope's other children.
        11 -> CoroutineScope(SupervisorJob().plus((payload as io.bidmachine.internal.b0).a))
        // The result is null when the string is null or empty, or when the call on it throws; the
        // throwable is logged only when logger.b equals 14.
        12 -> {
            (payload as io.bidmachine.internal.z0).c?.let { payload_json ->
                payload_json.takeIf { it.isNotEmpty() }?.let { nonEmpty ->
                    try {
                        io.bidmachine.media3.common.audio.d.l(nonEmpty)
                    } catch (e: Throwable) {
                        val logger = io.bidmachine.core.a.d
                        when (logger.b) {
                            14 -> logger.r(6, null, null, null, e)
                            else -> {}
                        }
                        null
                    }
                }
            }
        }

        13 -> {
            (payload as io.bidmachine.media3.ui.y).run()
        }

        14 -> {
            (payload as io.bidmachine.rendering.internal.adform.video.b).run()
        }

        15 -> {
            val context = (payload as io.bidmachine.nativead.view.e).context
            io.bidmachine.rendering.b.a(io.bidmachine.internal.h0.a(context))
        }

        16 -> {
            io.bidmachine.rendering.internal.groups.a((payload as io.bidmachine.rendering.model.d).g)
        }

        17 -> {
            // The same size is passed for both dimensions, and the handler comes from a lazy that
            // is initialized on its first access here.
            val inj = payload as MeanBackgroundSettings
            val size = inj.size
            val sampler = io.bidmachine.rendering.internal.meanbackground.c0(size, size, io.bidmachine.rendering.internal.meanbackground.r.c)
            val handler = ((inj.lazyHandler as Lazy<*>).value as io.bidmachine.util.taskmanager.handler.b).a
            io.bidmachine.rendering.internal.meanbackground.e0(sampler, io.bidmachine.rendering.internal.d0.i, handler)
        }

        18 -> "component name - ${payload as io.bidmachine.util.o}"

        19 -> (payload as io.bidmachine.rendering.internal.repository.l).a.invoke()
        20 -> {
            val state = payload as io.bidmachine.rendering.internal.state.e
            io.bidmachine.rendering.internal.state.b(state, state.r)
        }

        21 -> {
            (payload as io.bidmachine.rendering.internal.view.privacy.d).onCloseClickListener.invoke()
            Unit
        }

        22 -> {
            (payload as io.bidmachine.rendering.view.b).dismiss()
        }

        23 -> {
            // Builds an audio focus request with fixed attributes and the holder's listener.
            val info = payload as AudioFocusHolder
            AudioFocusBuilders.newBuilder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(1).setContentType(3).build())
                .setOnAudioFocusChangeListener(info.focusListener as io.bidmachine.util.a)
                .build()
        }

        24 -> {
            // The hex hashCode is appended so events with equal text can be told apart in logs.
            val event = payload as io.bidmachine.rendering.internal.event.n
            "${event.c as String} @${Integer.toHexString(event.hashCode())}"
        }

        25 -> {
            // A null payload is accepted and prints null for the free-space percentage.
            val pivot = payload as io.bidmachine.util.file.a?
            "Cleanup is skipped due not existing eviction policy (free space ${pivot?.c}%)"
        }

        26 -> {
            // Only the pair's first element, cast to String, is printed.
            val pair = payload as Pair<*, *>
            "Return from cache: ${pair.first as String}"
        }

        // Each list entry goes on its own line after the heading line.
        27 -> {
            "Download and score stat:\n${(payload as ArrayList<*>).joinToString("\n")}"
        }

        28 -> "Unhold holder's media files, holder: $payload"
        else -> CoroutineScope(SupervisorJob().plus((payload as io.bidmachine.util.cache.s).a.a()))
    }
}
