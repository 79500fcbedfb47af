package io.bidmachine.rendering.internal.repository

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.bidmachine.media3.common.audio.d
import io.bidmachine.rendering.model.LocalMediaSource
import io.bidmachine.rendering.model.RemoteMediaSource

/**
 * Picks the decoder call by source kind: remote sources also get inSampleSize, local ones decode
 * without it, and both share the same options.
 */
internal suspend fun loadBitmap(
    source: d,
    decoder: BitmapDecoder,
    inSampleSize: Int,
): Result<Bitmap> {
    val options = BitmapFactory.Options().apply {
        // RGB_565 stores two bytes per pixel and has no alpha channel, half the memory of
        // ARGB_8888.
        inPreferredConfig = Bitmap.Config.RGB_565
        // False so the decoder returns pixels and not only the image bounds.
        inJustDecodeBounds = false
    }
    return when (source) {
        is RemoteMediaSource -> decoder.decodeRemoteBitmap(source, inSampleSize, options)
        is LocalMediaSource -> decoder.decodeLocalBitmap(source, options)
    }
}

/**
 * Unlike loadBitmap, a source that is not a RemoteMediaSource never reaches the decoder and yields
 * a failed Result.
 */
internal suspend fun loadBitmapOrFailure(
    source: d,
    decoder: BitmapDecoder,
    inSampleSize: Int,
): Result<Bitmap> =
    when (source) {
        is RemoteMediaSource -> decoder.loadRemoteBitmap(source, inSampleSize)
        // Only remote sources are supported here.
        else -> Result.failure(Exception("Unsupported media source type: $source"))
    }
