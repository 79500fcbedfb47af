// Stand-in for androidx.webkit's JavaScriptReplyProxy (served only as an AAR): replies to a page's message.
package androidx.webkit;

public abstract class JavaScriptReplyProxy {
    public abstract void postMessage(String message);
}
