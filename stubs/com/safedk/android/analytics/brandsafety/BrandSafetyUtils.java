// Stand-in for SafeDK's brand-safety analytics, which its build tool injects into the shipped app;
// here the WebView events and the intents that start activities are passed on to nobody.
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public final class BrandSafetyUtils {
    private BrandSafetyUtils() {}

    public static void onWebViewReceivedError(String sdk, WebView view, WebResourceRequest request, WebResourceError error) {}

    public static void onWebViewReceivedError(String sdk, WebView view, int code, String description, String failingUrl) {}

    public static void onShouldOverrideUrlLoading(String sdk, WebView view, WebResourceRequest request, boolean handled) {}

    public static void onShouldOverrideUrlLoading(String sdk, WebView view, String url, boolean handled) {}

    public static void onWebViewPageStarted(String sdk, WebView view, String url) {}

    public static void detectAdClick(Intent intent, String sdkPackage) {}
}
