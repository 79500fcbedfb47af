/*
 * Continuation frame for MessagePoller.handleFetchError: on resume it stores the result, sets the
 * top bit of label, and calls handleFetchError again with itself and a null first argument.
 */
package unnamed;

public final class OwnerDelegatingContinuation extends Continuation2 {
    public int label;
    public Object result;
    public final MessagePoller owner;

    public OwnerDelegatingContinuation(MessagePoller messagePoller, Continuation2 continuation) {
        super(continuation);
        this.owner = messagePoller;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.handleFetchError(null, this);
    }
}
