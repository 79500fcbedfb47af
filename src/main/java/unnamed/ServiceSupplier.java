/*
 * Calls one of 30 parameterless factory methods, chosen by id, and returns its result when invoke
 * runs. Ids 0 to 4 call methods on other classes. Ids 5 to 28, and every other id, go to static
 * ServiceProvider methods. An id outside 0 to 28 does not fail; it returns the ServiceProvider.U1
 * result.
 */
package unnamed;

import com.chartboost.sdk.internal.Model.openrtb26.Regs;
import com.unity3d.services.core.di.ServiceProvider;

import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig;
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedManager;
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.channels.ProduceKt;

public final class ServiceSupplier implements Function0 {
    public final int id;
    /**
     * The id is not range-checked here. Its only use is the switch in invoke.
     */
    public ServiceSupplier(int id) {
        this.id = id;
    }

    @Override
    public final Object invoke() {
        // The id is final, so every invoke on one instance goes to the same method. Whether each
        // call returns a new object depends on that method.
        switch (this.id) {
            case 0:
                return ((PreloadConfig.Companion) null).b();
            case 1:
                return ProduceKt.a();
            case 2:
                return Regs.a();
            case 3:
                return RewardedManager.b();
            case 4:
                return SDKBlockProvider.a();
            case 5:
                return ServiceProvider.o2();
            case 6:
                return ServiceProvider.y2();
            case 7:
                return ServiceProvider.h0();
            case 8:
                return ServiceProvider.N1();
            case 9:
                return ServiceProvider.Z();
            case 10:
                return ServiceProvider.S();
            case 11:
                return ServiceProvider.J();
            case 12:
                return ServiceProvider.D0();
            case 13:
                return ServiceProvider.x();
            case 14:
                return ServiceProvider.z0();
            case 15:
                return ServiceProvider.e0();
            case 16:
                return ServiceProvider.P0();
            case 17:
                return ServiceProvider.X1();
            case 18:
                return ServiceProvider.y1();
            case 19:
                return ServiceProvider.I1();
            case 20:
                return ServiceProvider.B0();
            case 21:
                return ServiceProvider.h();
            case 22:
                return ServiceProvider.w();
            case 23: {
                return ServiceProvider.u();
            }
            case 24:
                return ServiceProvider.Z1();
            case 25:
                return ServiceProvider.R0();
            case 26:
                return ServiceProvider.G0();
            case 27:
                return ServiceProvider.B2();
            case 28:
                return ServiceProvider.C1();
            // Negative ids and ids above 28 all end up here.
            default:
                return ServiceProvider.U1();
        }
    }
}
