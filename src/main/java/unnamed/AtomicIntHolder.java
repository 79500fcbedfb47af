package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class AtomicIntHolder {
    /**
     * The updater works only while a stays a volatile int field named a.
     */
    public static final AtomicIntegerFieldUpdater updater = AtomicIntegerFieldUpdater.newUpdater(AtomicIntHolder.class, "a");
    // Looked up by name through the field updater.
    public volatile int a;
}
