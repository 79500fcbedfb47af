// Stand-in for androidx.webkit's WebViewFeature (served only as an AAR): the features the SDK
// checks, which this stand-in's WebViewCompat provides.
package androidx.webkit;

public final class WebViewFeature {
    public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

    private WebViewFeature() {}

    public static boolean isFeatureSupported(String feature) {
        return DOCUMENT_START_SCRIPT.equals(feature) || WEB_MESSAGE_LISTENER.equals(feature);
    }
}
