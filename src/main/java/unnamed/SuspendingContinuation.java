/*
 * Continuation for SdkController.fetchNotifications. When resumed, invokeSuspend stores the
 * result, sets the top bit of labelBits while keeping its lower bits, and calls that method again
 * with itself.
 */
package unnamed;

public final class SuspendingContinuation extends BlockReceiver
{
    public final SdkController owner;
    public Object result;
    public int labelBits;
    
    public SuspendingContinuation(final SdkController owner, final BlockReceiver completion) {
        super(completion);
        this.owner = owner;
    }
    
    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.labelBits |= Integer.MIN_VALUE;
        return this.owner.fetchNotifications(this);
    }
}
