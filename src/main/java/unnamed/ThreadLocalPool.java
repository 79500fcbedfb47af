package unnamed;

/**
 * Holds a slot constant of 0 and, when the class loads, fills a local four-element array with new
 * ThreadLocal instances.
 */
public abstract class ThreadLocalPool {
    public static final int DEFAULT_SLOT = 0;

    static {
        ThreadLocal[] threadLocals = new ThreadLocal[4];
        int i = 0;
        while (i < threadLocals.length) {
            threadLocals[i] = new ThreadLocal<>();
            i++;
        }
    }
}
