/*
 * Stores the arguments of one of three calls and runs that call when invoked with the missing last
 * argument. Each constructor fixes kind: the telemetry constructor sets 2, and the two WebView
 * constructors, which differ only in parameter order, set 1 and 0. The shared Object fields hold
 * different things for each kind, so invoke must cast them back to what that kind's constructor
 * stored. Kinds 0 and 1 build ad chrome from a Context; kind 2 fills event fields from a
 * JSONObject.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview;

import android.content.Context;
import android.webkit.WebView;

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdRendererConfig;

import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker;
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function10;

import kotlinx.coroutines.flow.MutableStateFlow;

import org.json.JSONObject;

public final class WebViewDispatcher implements Function1 {
    /**
     * Set by whichever constructor is used and never passed in; it decides which casts invoke
     * applies to the shared fields.
     */
    public final int kind;
    public final Object owner;
    public final Object subject;
    public final Object state;
    public final Object handler;
    public final int number;
    public final Object callback;
    public final Object extra;
    public final Object option;

    /**
     * Telemetry form. owner holds the auction context; subject, state, handler and extra hold the
     * four strings in order; callback holds the tracker and option holds the flag.
     */
    public WebViewDispatcher(TelemetryAuctionContext auctionContext, String first, String second, String third, int number, EventTelemetryTracker tracker, String fourth, Boolean flag) {
        this.kind = 2;
        this.owner = auctionContext;
        this.subject = first;
        this.state = second;
        this.handler = third;
        this.number = number;
        this.callback = tracker;
        this.extra = fourth;
        this.option = flag;
    }

    /**
     * Kind 1 form. It takes the config before the two Function0 values and stores the first in
     * callback and the second in extra.
     */
    public WebViewDispatcher(Function10 function10, WebView webView, int i, MutableStateFlow mutableStateFlow, Function1 function1, AdRendererConfig adRendererConfig, Function0 function0, Function0 function02) {
        this.kind = 1;
        this.owner = function10;
        this.subject = webView;
        this.number = i;
        this.state = mutableStateFlow;
        this.handler = function1;
        this.option = adRendererConfig;
        this.callback = function0;
        this.extra = function02;
    }

    /**
     * Kind 0 form. It takes the config between the two Function0 values; the field layout matches
     * kind 1, so only kind tells the two apart.
     */
    public WebViewDispatcher(Function10 function10, WebView webView, int i, MutableStateFlow mutableStateFlow, Function1 function1, Function0 function0, AdRendererConfig adRendererConfig, Function0 function02) {
        this.kind = 0;
        this.owner = function10;
        this.subject = webView;
        this.number = i;
        this.state = mutableStateFlow;
        this.handler = function1;
        this.callback = function0;
        this.option = adRendererConfig;
        this.extra = function02;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // The argument fills the last parameter of each call: a Context for kinds 0 and 1, a
        // JSONObject otherwise. Any other type throws ClassCastException.
        switch (this.kind) {
            case 0:
                return WebViewEffects.createAdChrome((Function10) this.owner, (WebView) this.subject, this.number, (MutableStateFlow) this.state, (Function1) this.handler, (Function0) this.callback, (AdRendererConfig) this.option, (Function0) this.extra, (Context) obj);
            case 1:
                return WebViewEffects.Variant.createAdChrome((Function10) this.owner, (WebView) this.subject, this.number, (MutableStateFlow) this.state, (Function1) this.handler, (AdRendererConfig) this.option, (Function0) this.callback, (Function0) this.extra, (Context) obj);
            default:
                return EventTelemetryTracker.putEventFields((TelemetryAuctionContext) this.owner, (String) this.subject, (String) this.state, (String) this.handler, this.number, (EventTelemetryTracker) this.callback, (String) this.extra, (Boolean) this.option, (JSONObject) obj);
        }
    }
}
