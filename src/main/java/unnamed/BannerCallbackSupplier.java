/*
 * Holds a callback and a banner and runs one of three d2 calls on them only when invoke is called,
 * chosen by kind. Kinds 0 and 1 each have their own call, and every other kind falls to the
 * default branch.
 */
package unnamed;

import com.chartboost.sdk.ads.Banner;
import com.chartboost.sdk.callbacks.BannerCallback;
import com.chartboost.sdk.impl.d2;

import kotlin.jvm.functions.Function0;

public final class BannerCallbackSupplier implements Function0 {
    public final int kind;
    public final BannerCallback callback;
    public final Banner banner;
    public BannerCallbackSupplier(BannerCallback callback, Banner banner, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.banner = banner;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        Banner banner = this.banner;
        BannerCallback callback = this.callback;
        // Kind is final, so a given instance always makes the same call.
        switch (kind) {
            case 0:
                return d2.b(callback, banner);
            case 1:
                return d2.c(callback, banner);
            default:
                return d2.a(callback, banner);
        }
    }
}
