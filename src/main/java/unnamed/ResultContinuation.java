/*
 * Resumes PersistentStore2.runSafely by storing the value, setting the top bit of labelBits and
 * calling runSafely(null, this); a COROUTINE_SUSPENDED answer is passed through, and any other
 * value is wrapped in a new OperationResult.
 */
package unnamed;

/**
 * Continuation wrapper for {@link PersistentStore2#runSafely}.
 */
public final class ResultContinuation extends ContinuationBase {
    public Object result;
    public int labelBits;
    public final PersistentStore2 owner;

    public ResultContinuation(PersistentStore2 owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.labelBits |= Integer.MIN_VALUE;
        Object raw = this.owner.runSafely(null, this);
        return raw == CoroutineSingletons.COROUTINE_SUSPENDED ? raw : new OperationResult(raw);
    }
}
