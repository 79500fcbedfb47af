/*
 * Resumes InAppScreenPresenter.awaitActivity: invokeSuspend keeps the resumed value in result, ORs
 * Integer.MIN_VALUE into labelBits and calls awaitActivity(null, this), returning whatever that
 * call yields.
 */
package unnamed;

/**
 * Continuation wrapper for {@link InAppScreenPresenter#awaitActivity}.
 */
public final class SuspendingContinuation2 extends ContinuationBase {
    public Object result;
    public int labelBits;
    public final InAppScreenPresenter owner;

    public SuspendingContinuation2(InAppScreenPresenter owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.labelBits |= Integer.MIN_VALUE;
        return this.owner.awaitActivity(null, this);
    }
}
