/*
 * Turns window-open requests from a WebView into new WebViews: each user-initiated request gets a
 * fresh view that is added to host's list, given a PopupWebViewClient, and paired with a
 * DialogTask posted to host's main handler after 10 seconds.
 */
package unnamed;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import co.gartelor.internal.PopupWebViewClient;

import java.util.Objects;

/**
 * WebChromeClient used to capture window.open() popups and track them.
 */
public final class PopupWebChromeClient extends WebChromeClient {

    public final InAppScreenDialog host;

    public PopupWebChromeClient(InAppScreenDialog host) {
        super();
        this.host = host;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        Objects.requireNonNull(view);
        Objects.requireNonNull(resultMsg);

        // Ignore non-user-initiated popups.
        if (!isUserGesture) {
            // Returning false tells WebView that no window was created.
            return false;
        }

        // Create a WebView for this popup and track it.
        WebView popup = new WebView(view.getContext());
        host.getWebViews().add(popup);

        popup.setWebViewClient(new PopupWebViewClient(host, popup));
        host.getMainHandler().postDelayed(new DialogTask(1, host, popup), 10000L);

        ((WebView.WebViewTransport) Objects.requireNonNull(resultMsg.obj)).setWebView(popup);
        // Sending the message after setWebView delivers the new view to the WebView that asked for
        // it.
        resultMsg.sendToTarget();
        return true;
    }
}
