/*
 * Defers a call on a stored target until invoke runs, choosing by kind. Kind 0 returns gi.a
 * applied to the target, and any other kind returns gi.b applied to it.
 */
package unnamed;

import kotlin.jvm.functions.Function0;

public final class GiSupplier implements Function0 {

    public final int kind;

    public final com.chartboost.sdk.impl.gi target;

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return com.chartboost.sdk.impl.gi.a(this.target);
            default:
                return com.chartboost.sdk.impl.gi.b(this.target);
        }
    }

    public GiSupplier(final com.chartboost.sdk.impl.gi target, final int kind) {
        this.kind = kind;
        this.target = target;
    }
}
