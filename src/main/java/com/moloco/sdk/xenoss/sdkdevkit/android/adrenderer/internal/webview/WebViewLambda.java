/*
 * Wraps a WebView as a one-argument function. Kind 0 passes a Context to
 * WebViewComposables.createView; any other kind passes a DisposableEffectScope to disposeEffect,
 * each together with the stored WebView.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview;

import android.content.Context;
import android.webkit.WebView;

import androidx.compose.runtime.DisposableEffectScope;

import kotlin.jvm.functions.Function1;

public final class WebViewLambda implements Function1 {
    public final int kind;
    public final WebView webView;

    public WebViewLambda(WebView webView, int kind) {
        this.kind = kind;
        this.webView = webView;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // The argument type must match the kind, or the cast throws ClassCastException.
        switch (this.kind) {
            case 0:
                return WebViewComposables.createView(this.webView, (Context) obj);
            default:
                return WebViewComposables.disposeEffect(this.webView, (DisposableEffectScope) obj);
        }
    }
}
