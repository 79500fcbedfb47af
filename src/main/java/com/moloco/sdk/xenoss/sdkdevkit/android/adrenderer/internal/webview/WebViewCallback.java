/*
 * Wraps a WebViewActions object as a no-argument function that calls one of two static
 * WebViewActions methods on it, chosen by kind.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview;

import kotlin.jvm.functions.Function0;

public final class WebViewCallback implements Function0 {
    public final int kind;
    public final WebViewActions actions;

    public WebViewCallback(WebViewActions actions, int kind) {
        this.kind = kind;
        this.actions = actions;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Only kind 0 reaches performAction; every other value runs performAlternateAction.
        switch (this.kind) {
            case 0:
                return WebViewActions.performAction(this.actions);
            default:
                return WebViewActions.performAlternateAction(this.actions);
        }
    }
}
