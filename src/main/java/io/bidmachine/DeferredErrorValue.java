/*
 * Defers formatting of an ErrorInfo into a log message until get() is called. Kind 0 uses the
 * request describer, and kinds 1 and 2 use the ad-process callback's two describers. Any other
 * value builds a tracking-fail text inline.
 */
package io.bidmachine;

import io.bidmachine.utils.ErrorInfo;
import io.bidmachine.utils.lazy.LazyValue;

public final class DeferredErrorValue implements LazyValue {
    public final int kind;
     public final ErrorInfo error;

     public DeferredErrorValue(ErrorInfo errorInfo, int kind) {
         this.kind = kind;
         this.error = errorInfo;
     }

     @Override
     public final Object get() {
         switch (this.kind) {
             case 0:
                 return AdRequest.describeError(this.error);
             case 1:
                 return AdResponseAdProcessCallback.describeError(this.error);
             case 2:
                 return AdResponseAdProcessCallback.describeFailure(this.error);
             default:
                 return "Dispatching tracking fail to server - " + this.error;
         }
     }
}
