/*
 * Wraps one of twelve static calls on l0 as a Kotlin no-argument function, each passed the stored
 * target and chosen by the stored kind.
 */
package unnamed;

import com.chartboost.sdk.impl.l0;

import kotlin.jvm.functions.Function0;

public final class ChartboostInvoker implements Function0 {

    public final l0 target;
    public final int kind;

    public ChartboostInvoker(l0 target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 10 each map to a fixed method; any other value, including negatives, runs
        // l0.i, and the call's return value is passed back as is.
        switch (this.kind) {
            case 0:
                return l0.b(this.target);
            case 1:
                return l0.h(this.target);
            case 2:
                return l0.g(this.target);
            case 3:
                return l0.d(this.target);
            case 4:
                return l0.l(this.target);
            case 5:
                return l0.a(this.target);
            case 6:
                return l0.e(this.target);
            case 7:
                return l0.j(this.target);
            case 8:
                return l0.f(this.target);
            case 9:
                return l0.c(this.target);
            case 10:
                return l0.k(this.target);
            default:
                return l0.i(this.target);
        }
    }
}
