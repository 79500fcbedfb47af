// Stand-in for androidx.webkit (served only as an AAR): the members the SDK calls, on the platform API.
// Document-start scripts and message listeners are kept per WebView, where a page host (or a test)
// finds them: documentStartScripts(view) and postWebMessage(view, name, data).
package androidx.webkit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.net.Uri;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class WebViewCompat {
    private WebViewCompat() {}

    /** The installed WebView provider's package; null below API 26 or when there is none. */
    public static PackageInfo getCurrentWebViewPackage(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;
        try {
            return WebView.getCurrentWebViewPackage();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy);
    }

    private static final Map<WebView, List<String>> scripts = new WeakHashMap<>();
    private static final Map<WebView, Map<String, WebMessageListener>> listeners = new WeakHashMap<>();

    public static synchronized ScriptHandler addDocumentStartJavaScript(WebView view, String script, Set<String> allowedOriginRules) {
        List<String> list = scripts.computeIfAbsent(view, v -> new ArrayList<>());
        list.add(script);
        return () -> {
            synchronized (WebViewCompat.class) {
                list.remove(script);
            }
        };
    }

    public static synchronized void addWebMessageListener(WebView view, String jsObjectName, Set<String> allowedOriginRules, WebMessageListener listener) {
        listeners.computeIfAbsent(view, v -> new HashMap<>()).put(jsObjectName, listener);
    }

    /** The document-start scripts installed on [view], in order. */
    public static synchronized List<String> documentStartScripts(WebView view) {
        return new ArrayList<>(scripts.getOrDefault(view, new ArrayList<>()));
    }

    /** Delivers a main-frame message that the page posted to [jsObjectName]; false when nothing listens. */
    public static boolean postWebMessage(WebView view, String jsObjectName, String data) {
        WebMessageListener listener;
        synchronized (WebViewCompat.class) {
            Map<String, WebMessageListener> byName = listeners.get(view);
            listener = byName == null ? null : byName.get(jsObjectName);
        }
        if (listener == null) return false;
        listener.onPostMessage(view, new WebMessageCompat(data), Uri.parse("https://appassets.androidplatform.net"), true,
            new JavaScriptReplyProxy() {
                @Override
                public void postMessage(String message) {}
            });
        return true;
    }
}
