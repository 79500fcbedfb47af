/*
 * Shares one process-wide boolean flag, initially false, that threads can update atomically.
 */
package io.bidmachine;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BidMachineFlags {
    public static final AtomicBoolean flag = new AtomicBoolean(false);
}
