/*
 * Defers building a message from a Boolean until get() is called; the kind number chooses which
 * BidMachine describer runs.
 */
package io.bidmachine;

import io.bidmachine.utils.lazy.LazyValue;

public final class BooleanValue implements LazyValue {
    public final int kind;
     public final Boolean flag;

     public BooleanValue(int kind, Boolean flag) {
         this.kind = kind;
         this.flag = flag;
     }

     @Override
     public final Object get() {
         // Kinds 0 and 1 each have their own describer; any other value, such as 2 or -1, uses the
         // change describer.
         switch (this.kind) {
             case 0:
                 return BidMachine.describeFlag(this.flag);
             case 1:
                 return BidMachine.describeFlagSet(this.flag);
             default:
                 return BidMachine.describeFlagChange(this.flag);
         }
     }
}
