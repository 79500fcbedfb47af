package co.gartelor.internal

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import unnamed.InAppScreenDialog

/** The client of a popup window: its first page goes to the host as an external link. */
internal class PopupWebViewClient(private val host: InAppScreenDialog, private val popup: WebView) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        host.openExternalUrl(request.url.toString())
        if (host.webViews.remove(popup)) popup.destroy()
        return true
    }
}
