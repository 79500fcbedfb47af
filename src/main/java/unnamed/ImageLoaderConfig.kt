/*
 * Holds a fixed set of image-loading settings, namely dispatchers, cache policy, retry count,
 * bitmap config and sizing values, and gives it value-based equality. equals compares every field.
 * hashCode folds the fields in declaration order with the usual multiply-by-31 scheme, so two
 * instances whose fields match compare equal and hash alike.
 */
package unnamed

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher

internal class ImageLoaderConfig {
    /**
     * Main.immediate runs dispatched work in place when the caller is already on the main thread,
     * instead of reposting it.
     */
    val mainDispatcher: MainCoroutineDispatcher = Dispatchers.Main.immediate
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
    val backgroundDispatcher: CoroutineDispatcher = Dispatchers.IO
    val blockingDispatcher: CoroutineDispatcher = Dispatchers.IO
    val cachePolicy: CachePolicy = CachePolicy
    val retryCount: Int = 3
    val bitmapConfig: Bitmap.Config = BitmapDefaults.CONFIG
    val allowHardware: Boolean = true
    val sampleSize: Int = 1
    val resizeScale: Int = 1
    val quality: Int = 1

    override fun equals(other: Any?): Boolean {
        // The identity check returns early before the field-by-field comparison.
        if (this === other) return true
        if (other !is ImageLoaderConfig) return false
        return mainDispatcher == other.mainDispatcher &&
            ioDispatcher == other.ioDispatcher &&
            backgroundDispatcher == other.backgroundDispatcher &&
            blockingDispatcher == other.blockingDispatcher &&
            cachePolicy == other.cachePolicy &&
            retryCount == other.retryCount &&
            bitmapConfig == other.bitmapConfig &&
            allowHardware == other.allowHardware &&
            sampleSize == other.sampleSize &&
            resizeScale == other.resizeScale &&
            quality == other.quality
    }

    // The multiplier 923521 (31^4) mixes in a constant `false` flag and three always-null slots.
    override fun hashCode(): Int {
        var result = mainDispatcher.hashCode() * 31
        result = (ioDispatcher.hashCode() + result) * 31
        result = (backgroundDispatcher.hashCode() + result) * 31
        result = (blockingDispatcher.hashCode() + result) * 31
        // The cache policy contributes its class's hash here, not the field value's own hash.
        result = (CachePolicy::class.java.hashCode() + result) * 31
        result = (HashCodes.of(retryCount) + result) * 31
        result = HashMixer.mix(HashMixer.mix((bitmapConfig.hashCode() + result) * 31, 31, allowHardware), 923521, false)
        result = (HashCodes.of(sampleSize) + result) * 31
        result = (HashCodes.of(resizeScale) + result) * 31
        // The last field is added without a trailing multiply by 31.
        return HashCodes.of(quality) + result
    }
}
