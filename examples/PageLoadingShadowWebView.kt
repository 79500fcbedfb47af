package examples

import android.view.View
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The host device's WebView: under Robolectric a page loads as it does on a device, ending with the
 * client's page-started and page-finished callbacks (no script runs), and it takes the size its
 * layout gives it. Named in robolectric.properties.
 */
@Implements(WebView::class)
class PageLoadingShadowWebView : ShadowWebView() {
    @RealObject
    private lateinit var webView: WebView

    @Implementation
    protected fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val int = Int::class.javaPrimitiveType
        ReflectionHelpers.callInstanceMethod<Any>(
            webView, "setMeasuredDimension",
            ClassParameter.from(int, View.getDefaultSize(0, widthMeasureSpec)),
            ClassParameter.from(int, View.getDefaultSize(0, heightMeasureSpec)),
        )
    }

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean {
        val changed = webView.left != left || webView.top != top || webView.right != right || webView.bottom != bottom
        listOf("mLeft" to left, "mTop" to top, "mRight" to right, "mBottom" to bottom)
            .forEach { (field, value) -> ReflectionHelpers.setField(View::class.java, webView, field, value) }
        return changed
    }

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }
}
