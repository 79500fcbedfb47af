/*
 * Wraps a Function1 and picks its behavior by mode: mode 0 passes the delegate and the input, cast
 * to Throwable, to ExceptionsConstructorKt.b, while any other mode calls the delegate and returns
 * the input unchanged.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.internal.ExceptionsConstructorKt;

public final class DualModeFunction1 implements Function1 {
    public final int mode;
    public final Function1 delegate;

    public DualModeFunction1(Function1 function1, int i) {
        this.mode = i;
        this.delegate = function1;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (this.mode) {
                case 0:
                return ExceptionsConstructorKt.b(this.delegate, (Throwable) p1);
            default:
                this.delegate.invoke(p1);
                return p1;
        }
    }
}
