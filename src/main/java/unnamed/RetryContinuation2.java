/*
 * Keeps the state HttpClient.retryWithBackoff needs across suspensions in name, block, retryFlag,
 * attempt and error. invokeSuspend stores the resumed value, sets the top bit of labelBits and
 * calls retryWithBackoff(null, false, null, this), returning its result unchanged.
 */
package unnamed;

import kotlin.jvm.functions.Function2;

/**
 * Continuation wrapper for {@link HttpClient#retryWithBackoff}.
 */
public final class RetryContinuation2 extends ContinuationBase {
    public Object result;
    public int labelBits;
    public final HttpClient owner;
    public String name;
    public Function2 block;
    public boolean retryFlag;
    public int attempt;
    public Exception error;

    public RetryContinuation2(HttpClient owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.labelBits |= Integer.MIN_VALUE;
        return this.owner.retryWithBackoff(null, false, null, this);
    }
}
