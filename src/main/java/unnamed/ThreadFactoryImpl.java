/*
 * Hands each runnable to a new daemon thread, numbering threads with one atomic counter that all
 * calls share.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named after a prefix and a running count.
 */
public final class ThreadFactoryImpl implements ThreadFactory {
    public final String namePrefix;
    public final AtomicInteger count = new AtomicInteger();

    public ThreadFactoryImpl(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // The count is incremented before naming, so a prefix "io" gives "io-1" and then "io-2",
        // and threads created at the same time never get the same number.
        Thread thread = new Thread(runnable, this.namePrefix + "-" + this.count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
