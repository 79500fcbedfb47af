/*
 * Wraps one captured bl instance as a no-argument Kotlin function. On invoke it hands that
 * instance to one of four static helpers on bl or uj, chosen by kind, and returns the helper's
 * result unchanged.
 */
package unnamed;

import kotlin.jvm.functions.Function0;

public final class BooleanSwitchCallable implements Function0 {

    public final int kind;
    public final com.chartboost.sdk.impl.bl target;

    public BooleanSwitchCallable(com.chartboost.sdk.impl.bl blVar, int i) {
        this.kind = i;
        this.target = blVar;
    }

    @Override
    public final Object invoke() {
        // Any kind above 2, and any negative kind, takes the uj.b branch.
        switch (this.kind) {
            case 0:
                return com.chartboost.sdk.impl.bl.r(this.target);
            case 1:
                return com.chartboost.sdk.impl.bl.q(this.target);
            case 2:
                return com.chartboost.sdk.impl.uj.a(this.target);
            default:
                return com.chartboost.sdk.impl.uj.b(this.target);
        }
    }
}
