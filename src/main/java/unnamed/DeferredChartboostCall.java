/*
 * Holds an m1 and a q1 so a later invoke can pass both to he.a when kind is 0, or to kl.a for any
 * other kind, returning that call's result.
 */
package unnamed;

import com.chartboost.sdk.impl.he;
import com.chartboost.sdk.impl.kl;
import com.chartboost.sdk.impl.m1;
import com.chartboost.sdk.impl.q1;

import kotlin.jvm.functions.Function0;

public final class DeferredChartboostCall implements Function0 {
    public final m1 owner;
    public final q1 argument;
    public final int kind;

    public DeferredChartboostCall(m1 owner, q1 argument, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        switch(this.kind) {
            case 0:
                return he.a(this.owner, this.argument);
            default:
                return kl.a(this.owner, this.argument);
        }
    }
}
