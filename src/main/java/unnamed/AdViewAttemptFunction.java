/*
 * Captures an ad-view wrapper factory, the ad unit's view config, a size, a container and two
 * callbacks, then serves as a two-argument function that takes a mediator attempt and a lifecycle
 * tracker. Each invoke call forwards all eight values to AdViewManagerFactory.k, captured ones
 * first, and returns what that call yields. One instance can therefore serve many attempts against
 * the same container and config.
 */
package unnamed;

import io.cloudx.sdk.adapter.CloudXAdViewSize;
import io.cloudx.sdk.internal.ads.banner.AdViewManagerFactory;
import io.cloudx.sdk.internal.ads.banner.CXAdViewContainer;
import io.cloudx.sdk.internal.config.Config;
import io.cloudx.sdk.internal.mediator.MediatorAdLifecycleTracker;
import io.cloudx.sdk.internal.mediator.MediatorAdViewWrapperFactory;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class AdViewAttemptFunction implements Function2 {
    public final MediatorAdViewWrapperFactory wrapperFactory;
    public final Config.AdUnit.AdView adView;
    public final CloudXAdViewSize adViewSize;
    public final CXAdViewContainer container;
    public final Function0 showCallback;
    public final Function0 hideCallback;

    public AdViewAttemptFunction(MediatorAdViewWrapperFactory factory,
                                 Config.AdUnit.AdView adView,
                                 CloudXAdViewSize size,
                                 CXAdViewContainer container,
                                 Function0 show,
                                 Function0 hide) {
        this.wrapperFactory = factory;
        this.adView = adView;
        this.adViewSize = size;
        this.container = container;
        this.showCallback = show;
        this.hideCallback = hide;
    }

    @Override
    public final Object invoke(Object arg1, Object arg2) {
        Config.MediatorAttempt attempt = (Config.MediatorAttempt) arg1;
        // Arguments arrive untyped through Function2, so anything other than an attempt first and
        // a tracker second fails here with ClassCastException before anything is forwarded.
        MediatorAdLifecycleTracker tracker = (MediatorAdLifecycleTracker) arg2;

        return AdViewManagerFactory.k(
                this.wrapperFactory,
                this.adView,
                this.adViewSize,
                this.container,
                this.showCallback,
                this.hideCallback,
                attempt,
                tracker
        );
    }
}
