/*
 * Supplies the pieces around the VAST player: the page with its message channel, local serving of
 * the cached media file, tracking pings, and the state and view types the full-screen container
 * reads. Events flow from the page's video element as JSON through CloudXVASTBridge, while
 * commands go back through window.__cloudxVast. The page posts progress every 250 ms while
 * playing, and the video's media requests are answered from disk by VastMediaRequestHandler.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ThreadUtils
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/** Receives the player's messages from the page. */
internal fun interface VastBridge {
    fun postMessage(message: String)
}

/**
 * Serves the cached media files to the player page at `/cloudx-vast/<file>`, with byte ranges as
 * the video element asks for them; a range past the end is answered 416.
 */
internal class VastMediaRequestHandler(private val dir: File) {
    fun handle(request: WebResourceRequest): WebResourceResponse? {
        val path = request.url.path ?: return null
        // Null means this handler does not answer the request.
        if (!path.startsWith(VastWebView.MEDIA_PATH_PREFIX)) return null
        val file = File(dir, path.removePrefix(VastWebView.MEDIA_PATH_PREFIX))
        // The file has to sit directly in dir, so a path naming a subdirectory or climbing out
        // with .. gets 404.
        if (file.parentFile != dir || !file.exists()) return WebResourceResponse("text/plain", null, 404, "Not Found", emptyMap(), null)
        val length = file.length()
        // Only the first range is read; "bytes=100-" gives start 100 and an end at the last byte.
        val range = request.requestHeaders.entries.firstOrNull { it.key.equals("Range", ignoreCase = true) }?.value
            ?.removePrefix("bytes=")?.split("-")
        val start = range?.getOrNull(0)?.toLongOrNull() ?: 0L
        // An end past the file is clamped to the last byte; a 1,000-byte file asked for 900-2000
        // returns 900-999.
        val end = range?.getOrNull(1)?.toLongOrNull()?.coerceAtMost(length - 1) ?: (length - 1)
        // A start at or past the length, or after the end, answers 416 with the full length in
        // Content-Range.
        if (start >= length || start > end) {
            return WebResourceResponse("video/mp4", null, 416, "Range Not Satisfiable", mapOf("Content-Range" to "bytes */$length"), null)
        }
        // The whole requested range is read into memory at once.
        val bytes = RandomAccessFile(file, "r").use { raf ->
            ByteArray((end - start + 1).toInt()).also { raf.seek(start); raf.readFully(it) }
        }
        val headers = mapOf("Accept-Ranges" to "bytes", "Content-Length" to bytes.size.toString()) +
            if (range != null) mapOf("Content-Range" to "bytes $start-$end/$length") else emptyMap()
        // Any request with a Range header gets 206 and Content-Range, even for the whole file; one
        // without gets 200.
        return WebResourceResponse("video/mp4", null, if (range != null) 206 else 200, if (range != null) "Partial Content" else "OK", headers, bytes.inputStream())
    }
}

/** Hits a VAST ad's tracking URLs, with the macros filled in. */
internal class VastEventTracker(private val client: OkHttpClient) {
    private val logger = CXLogger.forComponent("VastEventTracker")
    private val scope = ThreadUtils.createIOScope("VastEventTracker")

    /**
     * Each URL goes out in its own IO coroutine, with no retry; failures are logged and otherwise
     * ignored.
     */
    fun fire(urls: List<String>, macros: Map<String, String>) {
        urls.forEach { url ->
            scope.launch {
                try {
                    // The response is closed without reading its body.
                    client.newCall(Request.Builder().url(VastMacros.expand(url, macros)).build()).execute().close()
                } catch (e: IOException) {
                    logger.w("Tracking failed: ${e.message}")
                } catch (e: IllegalArgumentException) {
                    // Request.Builder.url throws IllegalArgumentException for an expanded URL
                    // OkHttp can't parse.
                    logger.w("Tracking URL is not a URL: $url")
                }
            }
        }
    }

    /**
     * Adds ENDCARDINDEX, the clicked card's index, e.g. 0 for the first.
     */
    fun fireClickTrackings(urls: List<String>, macros: Map<String, String>, endCardIndex: Int) =
        fire(urls, macros + ("ENDCARDINDEX" to endCardIndex.toString()))
}

/** What the full-screen VAST container shows over the video. */
internal data class UiState(
    val closeVisible: Boolean = false,
    val skipVisible: Boolean = false,
    val countdown: String = "",
    val ctaVisible: Boolean = false,
    val endCardMode: Boolean = false,
)

/** The container's own views over the creative. */
internal class VastOverlayControls(
    val close: View,
    val countdown: View,
    val skip: View,
    val cta: View?,
    val videoTapCatcher: View,
    val endCardTapCatcher: View,
)

/** One full-screen VAST presentation: the player, what the container shows, and who hears the user. */
internal class VastPresentation(val webView: VastWebView, val uiState: StateFlow<UiState>, val listener: Listener) {
    interface Listener {
        fun onVisible()
        fun onSkip()
        fun onCtaClick()
        fun onVideoClick()
        fun onEndCardClick()
        fun onClose()
        fun onControlsReady(controls: VastOverlayControls)
    }
}

/** Shows a VAST presentation and suspends until it ends. */
internal class VastPresenter(val show: suspend (Context, VastPresentation) -> Unit)

/** The player page: the cached video, and `window.__cloudxVast` posting its events to `CloudXVASTBridge`. */
internal fun vastHarnessHtml(mediaUrl: String): String = """
<!DOCTYPE html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
<style>html,body{margin:0;height:100%;background:#000}video{width:100%;height:100%;object-fit:contain}</style></head>
<body><video id="v" src="$mediaUrl" playsinline preload="auto"></video>
<script>
(function () {
  var v = document.getElementById('v'), timer = null;
  function post(m) { if (window.CloudXVASTBridge) window.CloudXVASTBridge.postMessage(JSON.stringify(m)); }
  function progress() { post({ event: 'progress', positionMs: Math.round(v.currentTime * 1000), durationMs: Math.round((v.duration || 0) * 1000) }); }
  v.addEventListener('loadedmetadata', function () { post({ event: 'ready', durationMs: Math.round(v.duration * 1000) }); });
  v.addEventListener('playing', function () { if (!timer) timer = setInterval(progress, 250); post({ event: 'playing' }); });
  v.addEventListener('pause', function () { post({ event: 'paused' }); });
  v.addEventListener('ended', function () { clearInterval(timer); timer = null; progress(); post({ event: 'complete' }); });
  v.addEventListener('error', function () { post({ event: 'error', code: 405 }); });
  window.__cloudxVast = {
    start: function () { var p = v.play(); if (p && p.catch) p.catch(function () { v.muted = true; v.play(); }); },
    pause: function () { v.pause(); },
    resume: function () { v.play(); },
    setMuted: function (m) { v.muted = m; post({ event: m ? 'mute' : 'unmute' }); }
  };
})();
</script></body></html>
""".trimIndent()
