/*
 * Hosts one full-size ad chrome view, built by a caller-supplied factory around the given WebView,
 * inside a FrameLayout with a black background. The container owns a Boolean state flow that
 * starts true only when displayPosition is 0, and hands that flow to the factory, which can change
 * it. invokeOnVisible runs the rendered callback only while the flow holds true, and
 * callInvokeOnVisible adapts it to a Unit-returning static call. Touch events are reported to
 * DetectTouchUtils before normal dispatch.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.compose.ui.unit.Dp;

import com.moloco.sdk.acm.services.ViewClickHandler;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdRendererConfig;
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.callback.events.ServiceCallbackEvent;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function10;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressLint({"ViewConstructor"})
@StabilityInferred(parameters = 0)
public final class WebViewContainer extends FrameLayout {
    public static final int $stable = 8;

    @NotNull
    public final Function0<Unit> onVisible;

    @NotNull
    public final MutableStateFlow<Boolean> visibleState;

    // Returns Unit.INSTANCE so it can stand where a Kotlin Unit-returning function is expected.
    public static final Unit callInvokeOnVisible(WebViewContainer container) {
        container.invokeOnVisible();
        return Unit.INSTANCE;
    }

    public final void invokeOnVisible() {
        // Reads the current value once; if it is false, the call does nothing and the callback is
        // not held for later.
        if (this.visibleState.getValue().booleanValue()) {
            this.onVisible.invoke();
        }
    }

    @Override // android.view.ViewGroup, android.view.View
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Reports the touch under the "com.moloco" tag with this view before dispatch; the result
        // still comes only from the normal FrameLayout dispatch.
        DetectTouchUtils.viewOnTouch("com.moloco", this, ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override // android.view.View
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Constant-false condition: measuring is always left to FrameLayout.
        if (1 == 0) {
            setMeasuredDimension(0, 0);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public WebViewContainer(@NotNull Context context, @NotNull WebView webView, int displayPosition, @NotNull Function1<? super ServiceCallbackEvent, Unit> onServiceCallbackEvent, @NotNull Function0<Unit> onWebViewRendered, @NotNull Function10<? super Context, ? super WebView, ? super Integer, ? super MutableStateFlow<Boolean>, ? super Function1<? super ServiceCallbackEvent, Unit>, ? super Function0<Unit>, ? super Function0<Unit>, ? super AdRendererConfig, ? super Dp, ? super Boolean, ? extends View> adChromeFactory, @Nullable AdRendererConfig adRendererConfig, @NotNull Function0<Unit> closeAction) {
        super(context);
        this.onVisible = onWebViewRendered;
        MutableStateFlow<Boolean> MutableStateFlow = StateFlowKt.MutableStateFlow(Boolean.valueOf(displayPosition == 0));
        this.visibleState = MutableStateFlow;
        // MEASURED_STATE_MASK is 0xff000000, which as a color is opaque black.
        setBackgroundColor(View.MEASURED_STATE_MASK);
        // The factory receives the context, the WebView, the position, the visibility flow, the
        // event callback, a click handler tied to this container, closeAction, the config, the
        // default chrome size boxed as Dp, and false. The view it returns fills the container,
        // because -1 is MATCH_PARENT in both directions.
        addView(adChromeFactory.invoke(context, webView, Integer.valueOf(displayPosition), MutableStateFlow, onServiceCallbackEvent, new ViewClickHandler(this, 18), closeAction, adRendererConfig, Dp.box_impl(WebViewEffects.defaultChromeSize()), false), new FrameLayout.LayoutParams(-1, -1));
    }
}
