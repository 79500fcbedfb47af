// Stand-in for androidx.webkit's ScriptHandler (served only as an AAR): removes the script it
// was returned for from WebViewCompat's register.
package androidx.webkit;

public interface ScriptHandler {
    void remove();
}
