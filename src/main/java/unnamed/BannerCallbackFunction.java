/*
 * Kotlin zero-argument function that binds a banner callback, a banner and an adapter object. On
 * invoke it forwards all three to one of two static d2 methods, picked by mode, and returns that
 * method's result unchanged.
 */
package unnamed;

import com.chartboost.sdk.ads.Banner;
import com.chartboost.sdk.callbacks.BannerCallback;
import com.chartboost.sdk.impl.d2;

import kotlin.jvm.functions.Function0;

public final class BannerCallbackFunction implements Function0
{
    public final int mode;
    public final BannerCallback callback;
    public final Banner banner;
    public final com.chartboost.sdk.impl.d.a adapter;
    
    public BannerCallbackFunction(final BannerCallback callback, final Banner banner, final com.chartboost.sdk.impl.d.a adapter, final int mode) {
        this.mode = mode;
        this.callback = callback;
        this.banner = banner;
        this.adapter = adapter;
    }
    
    @Override
    public final Object invoke() {
        final int mode = this.mode;
        final com.chartboost.sdk.impl.d.a adapter = this.adapter;
        final Banner banner = this.banner;
        final BannerCallback callback = this.callback;
        // Mode 0 selects d2.b, and any other mode, for example 1, selects d2.a.
        switch (mode) {
            default: {
                return d2.a(callback, banner, adapter);
            }
            case 0: {
                return d2.b(callback, banner, adapter);
            }
        }
    }
}
