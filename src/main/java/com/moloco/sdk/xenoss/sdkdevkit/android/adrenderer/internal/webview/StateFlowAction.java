/*
 * Packs a MutableStateFlow and a Function0 into one no-argument function. Its invoke picks a
 * WebViewEffects handler by the kind given at construction, passes both stored values to it and
 * returns whatever that handler returns.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.flow.MutableStateFlow;

public final class StateFlowAction implements Function0 {
    public final int kind;
    public final MutableStateFlow flow;
    public final Function0 action;

    public StateFlowAction(MutableStateFlow mutableStateFlow, Function0 action, int kind) {
        this.kind = kind;
        this.flow = mutableStateFlow;
        this.action = action;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Kinds 0 to 3 select the four top-level handlers; any other value, negative included,
        // falls through to the Variant handler.
        switch (this.kind) {
            case 0:
                return WebViewEffects.handleStateEvent(this.flow, this.action);
            case 1:
                return WebViewEffects.handleStateUpdate(this.flow, this.action);
            case 2:
                return WebViewEffects.handleStateReset(this.flow, this.action);
            case 3:
                return WebViewEffects.handleStateCheck(this.flow, this.action);
            default:
                return WebViewEffects.Variant.handleStateEvent(this.flow, this.action);
        }
    }
}
