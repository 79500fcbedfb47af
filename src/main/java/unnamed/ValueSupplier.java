/*
 * Defers one of six static calls on a stored int until invoke runs, selected by kind. Kind 0 calls
 * AdViewManager.f, 1 calls VastMacros.c, 2 and 3 call the a method of classes c and e, 4 calls
 * k30.b, and any other kind calls k30.a. Each call receives value as its only argument, and its
 * result is returned unchanged.
 */
package unnamed;

import io.cloudx.sdk.internal.ads.banner.AdViewManager;
import io.cloudx.sdk.internal.renderer.vast.VastMacros;

import kotlin.jvm.functions.Function0;

public final class ValueSupplier implements Function0 {
    public ValueSupplier(final int value, final int kind) {
        this.kind = kind;
        this.value = value;
    }

    public final int kind;

    public final int value;

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return AdViewManager.f(this.value);
            case 1:
                return VastMacros.c(this.value);
            case 2:
                return com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.rewardedcountdowntimer.c.a(this.value);
            case 3:
                return com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.rewardedcountdowntimer.e.a(this.value);
            case 4:
                return com.inmobi.media.k30.b(this.value);
            default:
                return com.inmobi.media.k30.a(this.value);
        }
    }
}
