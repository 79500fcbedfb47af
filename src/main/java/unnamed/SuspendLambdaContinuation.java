/*
 * Resume frame for SharedUtils.invokeWithConnectTimeout that keeps a label, a result, a
 * ConnectRequest and a Throwable between suspensions.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public final class SuspendLambdaContinuation extends uq {
    public int label;
    public Object result;
    public ConnectRequest scope;
    public Throwable error;

    public SuspendLambdaContinuation(Continuation<? super SuspendLambdaContinuation> completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        // Resuming re-enters the function with this frame and returns its outcome unchanged,
        // suspension marker included.
        return SharedUtils.invokeWithConnectTimeout(null, null, null, this);
    }
}
