package co.gartelor.internal

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import co.gartelor.sdk.api.GartelorInAppScreenResult
import co.gartelor.sdk.api.debug
import co.gartelor.sdk.api.error
import unnamed.InAppScreenDialog
import unnamed.LoadErrorAction

/**
 * Handles the main-frame lifecycle for an in-app screen WebView: sets the loaded flag once the page finishes, signals a load error
 * for genuine failures (while discarding `ERR_ABORTED` and errors of a page other than the one being shown), completes with a failure
 * when the WebView render process dies, and routes main-frame navigation that is not allowed to the host instead of loading it.
 *
 * HTTP/SSL errors are left to the WebView defaults.
 */
internal class ScreenWebViewClient(private val host: InAppScreenDialog) : WebViewClient() {

  /**
   * The webview's own loaded (or currently loading) URL. Tracks every main-frame page start so the main-frame error handler can tell a
   * failure on the page being shown apart from one for a superseded navigation. Seeded with the screen URL.
   */
  private var pageUrl: String? = host.url

  override fun onPageFinished(view: WebView, url: String) {
    // Set on every finish, including later pages, and never cleared here.
    host.loaded = true
  }

  override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
    // Overwritten on every page start, so an error still arriving for an earlier navigation no
    // longer matches.
    pageUrl = url
  }

  override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
    // Only report failures of the page being shown; a failed sub-resource must not tear down the whole screen.
    if (!request.isForMainFrame) return
    val failedUrl = request.url.toString()
    val description = error.description?.toString()

    // An error for a URL other than the one loaded in the webview, or an `ERR_ABORTED`, is not shown as a failure. Without a known
    // page URL every main-frame error is treated as a real load failure.
    val current = pageUrl
    val suppressed = current != null && (failedUrl != current ||
      description?.contains("ERR_ABORTED", ignoreCase = true) == true)
    debug(host.logger, "Gartelor.WebView", "${host.screen} main-frame error (code=${error.errorCode}, fatal=${!suppressed}, description=$description, url=$failedUrl, current=$current)")
    if (suppressed) return

    // The failure is handled through the host's main-thread runner, not inline.
    host.runOnMainThread(LoadErrorAction(host, description))
  }

  override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
    val crashed = detail.didCrash()
    error(host.logger, "Gartelor.WebView", "${host.screen} render process gone (crashed=$crashed)")
    // A WebView whose render process is gone cannot be reused, so it is dropped before the result
    // is delivered.
    host.releaseWebView()
    host.complete(
      GartelorInAppScreenResult.Failed(if(crashed) "WebView render process crashed" else "WebView render process was killed to reclaim memory")
    )
    // True marks the loss as handled; returning false would make the system terminate the whole
    // app.
    return true
  }

  override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
    // Only police main-frame navigation; in-frame sub-resource / AJAX loads must be allowed or the page breaks.
    if (!request.isForMainFrame) return false
    val url = request.url.toString()
    return if (host.config.isAllowed(url)) {
      false // allowed — let the WebView load it.
    } else {
      host.openExternalUrl(url) // handed to the host instead of loading in this WebView.
      true
    }
  }
}
