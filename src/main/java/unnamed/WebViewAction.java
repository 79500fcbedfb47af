/*
 * Runnable bound to one WebView. Mode 0 passes the view to a static helper, and any other mode
 * destroys it.
 */
package unnamed;

import android.webkit.WebView;

public final class WebViewAction implements Runnable {
    public final int mode;
    public final WebView webView;
    
    public WebViewAction(final WebView webView, final int mode) {
        this.mode = mode;
        this.webView = webView;
    }
    
    @Override
    public final void run() {
        final int mode = this.mode;
        final WebView webView = this.webView;
        switch (mode) {
            default: {
                webView.destroy();
                return;
            }
            case 0: {
                com.applovin.impl.adview.a.d(webView);
                return;
            }
        }
    }
}
