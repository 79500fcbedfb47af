/*
 * Resumes a suspended call by re-entering it with this frame; label, result and the captured
 * instance are the state kept between suspension and resumption.
 */
package unnamed;

import co.gartelor.sdk.api.Gartelor;

import kotlin.coroutines.Continuation;

/**
 * Coroutine frame for Gartelor.invokeOnLinkFailed_gIAlu_s$sdk. Its finished outcome is wrapped in
 * an OperationResult.
 */
public final class LinkFailureContinuation extends uq {
    public int label;
    public Object result;
    public final Gartelor gartelor;

    public LinkFailureContinuation(Gartelor gartelor, Continuation<? super LinkFailureContinuation> completion) {
        super(completion);
        this.gartelor = gartelor;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit of label marks this frame as resumed before it is handed back to
        // the suspending function.
        this.label |= Integer.MIN_VALUE;
        Object outcome = this.gartelor.invokeOnLinkFailed_gIAlu_s$sdk(null, this);
        // The suspension marker passes through unwrapped, so the caller suspends too.
        if (outcome == ar.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return new OperationResult(outcome);
    }
}
