/*
 * Zero-argument factory whose constructor value, kind, fixes which static creator invoke() calls.
 * Kinds 0 through 28 each map to one call on an ad, SDK or device-data class. Several classes
 * supply two kinds through different methods, such as AdRevenueDispatcher at 3 and 4 or
 * CachedConfigRepository at 26 and 27. Any other kind returns Unit.INSTANCE instead of an object.
 */
package unnamed;

import com.chartboost.sdk.internal.Model.openrtb26.BidRequest;
import com.chartboost.sdk.internal.Model.openrtb26.BrandVersion;
import com.chartboost.sdk.internal.vast.CandidateData;
import com.unity3d.ads.core.data.datasource.AppForegroundDurationObserver;
import com.unity3d.ads.core.data.repository.AccelerometerRepository;

import io.cloudx.adapter.googlewaterfall.prefetch.AdViewLoader;
import io.cloudx.sdk.internal.AdMediator;
import io.cloudx.sdk.internal.AdNetwork;
import io.cloudx.sdk.internal.CXSdk;
import io.cloudx.sdk.internal.CXSdkContext;
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory;
import io.cloudx.sdk.internal.ads.AuctionCoordinator;
import io.cloudx.sdk.internal.ads.banner.AdViewManager;
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinator;
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings;
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenManager;
import io.cloudx.sdk.internal.arbiter.CXArbiterCoordinator;
import io.cloudx.sdk.internal.bid.BidSignalsProvider;
import io.cloudx.sdk.internal.common.service.AppUptime;
import io.cloudx.sdk.internal.config.CachedConfigRepository;
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher;
import io.cloudx.sdk.internal.initialization.AdapterMetadataResolver;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LazyServiceFactory implements Function0 {
    /**
     * Not checked against any range at construction, and read on every invoke(), so one instance
     * returns from the same creator on every call.
     */
    public final int kind;

    public LazyServiceFactory(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke() {
        // Each case returns at once, so only unmatched kinds reach the Unit return below; callers
        // get Object and must cast to the type their kind produces, for example kind 15 from
        // AppUptime.a() and kind 16 from AppUptime.b().
        switch (this.kind) {
                case 0:
                return AccelerometerRepository.a();
            case 1:
                return AdMediator.a();
            case 2:
                return AdNetwork.a();
            case 3:
                return AdRevenueDispatcher.b();
            case 4:
                return AdRevenueDispatcher.e();
            case 5:
                return AdUnitCoordinator.b();
            case 6:
                return AdUnitCoordinator.a();
            case 7:
                return ((AdUnitLiveSettings.Companion) null).c();
            case 8:
                return AdViewLoader.a();
            case 9:
                return AdViewManager.c();
            case 10:
                return AdapterMetadataResolver.b();
            case 11:
                return AdapterParamsFactory.a();
            case 12:
                return AppForegroundDurationObserver.a();
            case 13:
                return AppForegroundDurationObserver.b();
            case 14:
                return AppOpenManager.b();
            case 15:
                return AppUptime.a();
            case 16:
                return AppUptime.b();
            case 17:
                return AuctionCoordinator.a();
            case 18:
                return BidRequest.a();
            case 19:
                return BidSignalsProvider.b();
            case 20:
                return BrandVersion.a();
            case 21:
                return CXArbiterCoordinator.b();
            case 22:
                return CXArbiterCoordinator.a();
            case 23:
                return CXSdk.c();
            case 24:
                return CXSdkContext.a();
            case 25:
                return CXSdkContext.b();
            case 26:
                return CachedConfigRepository.a();
            case 27:
                return CachedConfigRepository.b();
            case 28:
                return CandidateData.a();
        }
        // Reached for kinds such as 29 or -1, which get the Unit singleton instead of a created
        // service.
        Unit unit = Unit.INSTANCE;
        return unit;
    }
}
