/*
 * Loads the image for an image ad element and shows it in one ImageView, which is the element's
 * view. load first tries a source stored in ResourceCache under the element id. It then marks the
 * element as loading and tries the model's fallback element, which may be a URL resource or a
 * Base64 resource. Every candidate source goes through loadSource, which ignores null and
 * otherwise launches the decode on the repository's coroutine scope. Each launch reports to an
 * ImageLoadCallback that carries the isMain flag given for that source.
 */
package io.bidmachine.rendering.internal.adform.image

import android.content.Context
import android.view.View
import android.widget.ImageView
import io.bidmachine.FileUtils
import io.bidmachine.media3.common.audio.d
import io.bidmachine.rendering.Repository
import io.bidmachine.rendering.internal.ResourceCache
import io.bidmachine.rendering.internal.adform.AdElement
import io.bidmachine.rendering.internal.controller.AdElementCallback
import io.bidmachine.rendering.internal.detector.brokencreative.BrokenCreativeDetector
import io.bidmachine.rendering.internal.event.EventTracker
import io.bidmachine.rendering.internal.repository.BitmapDecoder
import io.bidmachine.rendering.model.AdElementModel
import io.bidmachine.rendering.model.Base64ResourceSource
import io.bidmachine.rendering.model.ResourceSource
import io.bidmachine.rendering.model.UrlImageSource
import io.bidmachine.rendering.model.UrlResourceSource
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import unnamed.CleanupCoroutine
import unnamed.ImageLoadCallback

internal class ImageAd(
    context: Context,
    data: Any,
    repository: Repository,
    adModel: AdElementModel,
    callback: AdElementCallback,
    eventHandler: EventTracker,
    brokenCreativeDetector: BrokenCreativeDetector,
) : AdElement(
    context,
    data,
    repository,
    adModel,
    callback,
    eventHandler,
    brokenCreativeDetector,
) {

    /**
     * Created once with the element, so getView always returns this same instance.
     */
    val imageView = ImageView(context)
    val loading = AtomicBoolean(false)

    override fun getView(): View {
        return imageView
    }

    override fun load() {
        val model = adModel
        val id = model.id

        // Source stored for this element id, if any
        val cachedSource = try {
            // A null or empty id skips the cache lookup. A missing entry, a blank path or an
            // exception during lookup all end as null, and loadSource then does nothing.
            val path = if (id != null && id.length > 0) {
                ResourceCache.sources[id]
            } else {
                null
            }
            path
                ?.takeUnless { it.isBlank() }
                ?.let { UrlImageSource(it) }
        } catch (e: Throwable) {
            null
        }
        loadSource(cachedSource, false)

        eventHandler.markLoading(this)
        onStartLoading()

        // With no fallback element, nothing more is loaded. If its c field is not a
        // ResourceSource, the cast throws out of load.
        model.fallbackElement?.let { bitmapElement ->
            val resource = bitmapElement.c as ResourceSource
            when (resource) {
                is UrlResourceSource -> {
                    loadSource(
                        resource
                            .url
                            ?.takeUnless { it.isBlank() }
                            ?.let { UrlImageSource(it) },
                        true
                    )
                }

                is Base64ResourceSource -> {
                    loadSource(FileUtils.fromBase64(resource.base64), true)
                }

                else -> {
                    val errorText = "Invalid resource type (" +
                            "${resource::class.java.simpleName}), " +
                            "it should be Base64ResourceSource or UrlResourceSource"
                    // Any other resource type only logs this message, and no load is started for
                    // it.
                    FileUtils.makeD(model.name, errorText, true)
                }
            }
        }
    }

    fun loadSource(source: d?, isMain: Boolean) {
        if (source == null) {
            return
        }

        val onResult = ImageLoadCallback(this, isMain)
        // Throws ClassCastException if the repository is not a BitmapDecoder, so the repository
        // must implement it for images to load.
        val decoder = repository as BitmapDecoder
        // Runs on the repository's coroutine scope
        decoder.scope.launch(block = CleanupCoroutine(decoder, source, data, onResult, null, 4))
    }

}
