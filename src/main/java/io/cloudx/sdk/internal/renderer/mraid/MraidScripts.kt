/*
 * Produces the scripts the MRAID WebView runs. MraidJavaScriptBuilder fills the MRAID runtime
 * template with the placement, screen size in dp, advertising id, limit-ad-tracking flag and
 * document-start flag. InlineVideoMuteJavaScript keeps inline videos muted until the user touches
 * the page.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context

/**
 * Builds the MRAID runtime that the WebView injects at document start: `window.mraid` as MRAID 3.0
 * names it. The creative's calls go to the SDK as JSON messages through `CloudXMRAIDBridge`; the SDK
 * answers through the `mraid._set*` and `mraid._fire*` calls.
 */
internal class MraidJavaScriptBuilder(private val context: Context) {
    /**
     * Reads display metrics on each call, so the size reflects the screen at build time.
     */
    fun build(placementType: MraidPlacementType, documentStart: Boolean, advertisingId: String, lat: Boolean): String {
        val metrics = context.resources.displayMetrics
        // Screen size goes to the creative in density-independent pixels, truncated: 1080 px at
        // density 2.75 gives 392.
        val width = (metrics.widthPixels / metrics.density).toInt()
        val height = (metrics.heightPixels / metrics.density).toInt()
        // Plain text replacement of each placeholder. Strings go through toJavaScriptArgument,
        // while booleans and numbers are inserted as literals.
        return MRAID_RUNTIME
            .replace("__PLACEMENT__", placementType.value.toJavaScriptArgument())
            .replace("__IFA__", advertisingId.toJavaScriptArgument())
            .replace("__LAT__", lat.toString())
            .replace("__WIDTH__", width.toString())
            .replace("__HEIGHT__", height.toString())
            .replace("__DOCUMENT_START__", documentStart.toString())
    }
}

/** Mutes inline videos until the user touches the page; a refused unmute is reported to the SDK. */
internal object InlineVideoMuteJavaScript {
    val ALLOWED_ORIGINS: Set<String> = setOf("https://appassets.androidplatform.net")

    /**
     * A capturing touchstart listener records the first touch. guard mutes each video once,
     * flagged by __clxMuted, and re-mutes it on any unmute before a touch, calling
     * window.clxInlineVideoMute when that object exists. The MutationObserver rescans all video
     * elements after every DOM change.
     */
    val SCRIPT = """
(function () {
  var touched = false;
  document.addEventListener('touchstart', function () { touched = true; }, true);
  function guard(video) {
    if (video.__clxMuted) return;
    video.__clxMuted = true;
    video.muted = true;
    video.addEventListener('volumechange', function () {
      if (!video.muted && !touched) {
        video.muted = true;
        if (window.clxInlineVideoMute) window.clxInlineVideoMute.onUnmuteDenied();
      }
    });
  }
  new MutationObserver(function () {
    Array.prototype.forEach.call(document.getElementsByTagName('video'), guard);
  }).observe(document, { childList: true, subtree: true });
})();
""".trimIndent()
}

/**
 * The runtime returns early if window.mraid already exists, so a second injection keeps the first.
 * post does nothing without CloudXMRAIDBridge. fire copies the listener list and swallows listener
 * exceptions, so a failing or self-removing listener doesn't stop the rest. removeEventListener
 * with no function removes every listener of that event. _setViewable fires only on a change.
 * expand, resize, storePicture and createCalendarEvent fire an error event instead of acting. A
 * capturing error listener reports failed image, video and source loads.
 */
private val MRAID_RUNTIME = """
(function () {
  if (window.mraid) return;
  var listeners = {};
  var state = 'loading', viewable = false, exposure = null, volume = null;
  var placement = __PLACEMENT__;
  var screen = { width: __WIDTH__, height: __HEIGHT__ };
  var position = { x: 0, y: 0, width: __WIDTH__, height: __HEIGHT__ };
  var orientation = { allowOrientationChange: true, forceOrientation: 'none' };
  function post(message) {
    if (window.CloudXMRAIDBridge) window.CloudXMRAIDBridge.postMessage(JSON.stringify(message));
  }
  function fire(event) {
    var args = Array.prototype.slice.call(arguments, 1);
    (listeners[event] || []).slice().forEach(function (fn) { try { fn.apply(null, args); } catch (e) {} });
  }
  window.mraid = {
    getVersion: function () { return '3.0'; },
    getState: function () { return state; },
    getPlacementType: function () { return placement; },
    isViewable: function () { return viewable; },
    getScreenSize: function () { return screen; },
    getMaxSize: function () { return screen; },
    getCurrentPosition: function () { return position; },
    getDefaultPosition: function () { return position; },
    getOrientationProperties: function () { return orientation; },
    getCurrentAppOrientation: function () { return { orientation: screen.width > screen.height ? 'landscape' : 'portrait', locked: false }; },
    getLocation: function () { return -1; },
    getAudioVolume: function () { return volume; },
    supports: function (feature) { return feature === 'inlineVideo'; },
    addEventListener: function (event, fn) { (listeners[event] = listeners[event] || []).push(fn); },
    removeEventListener: function (event, fn) {
      listeners[event] = (listeners[event] || []).filter(function (f) { return fn && f !== fn; });
    },
    open: function (url) { post({ cmd: 'open', url: String(url) }); },
    close: function () { post({ cmd: 'close' }); },
    unload: function () { post({ cmd: 'close' }); },
    expand: function () { fire('error', 'expand is not supported', 'expand'); },
    resize: function () { fire('error', 'resize is not supported', 'resize'); },
    useCustomClose: function () {},
    setOrientationProperties: function (p) {
      orientation = p;
      post({ cmd: 'setOrientationProperties', allowOrientationChange: p.allowOrientationChange !== false, forceOrientation: p.forceOrientation || 'none' });
    },
    playVideo: function (url) { post({ cmd: 'open', url: String(url) }); },
    storePicture: function () { fire('error', 'storePicture is not supported', 'storePicture'); },
    createCalendarEvent: function () { fire('error', 'createCalendarEvent is not supported', 'createCalendarEvent'); },
    _reportContentError: function (mediaType, src, error) { post({ cmd: 'contentError', mediaType: mediaType, src: src, error: error }); },
    _setState: function (s) { state = s; fire('stateChange', s); },
    _setViewable: function (v) { if (viewable !== v) { viewable = v; fire('viewableChange', v); } },
    _setExposure: function (e) { exposure = e; fire('exposureChange', e.exposedPercentage, e.visibleRectangle, e.occlusionRectangles); },
    _setVolume: function (v) { volume = v; fire('audioVolumeChange', v); },
    _setPosition: function (x, y, w, h) { position = { x: x, y: y, width: w, height: h }; fire('sizeChange', w, h); },
    _fireReady: function () { fire('ready'); }
  };
  window.MRAID_ENV = { version: '3.0', sdk: 'CloudX', sdkVersion: '4.10.0', ifa: __IFA__, limitAdTracking: __LAT__, documentStart: __DOCUMENT_START__ };
  document.addEventListener('error', function (e) {
    var t = e.target;
    if (t && (t.tagName === 'IMG' || t.tagName === 'VIDEO' || t.tagName === 'SOURCE')) {
      mraid._reportContentError(t.tagName === 'IMG' ? 'image' : (t.tagName === 'SOURCE' ? 'video-source' : 'video'), t.src || '', 'load failed');
    }
  }, true);
})();
""".trimIndent()
