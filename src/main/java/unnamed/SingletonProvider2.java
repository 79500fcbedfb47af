/*
 * Memoizing wrapper that calls a delegate provider until one call returns, then hands that stored
 * value to every later caller, using double-checked locking on volatile fields. wrap returns an
 * existing wrapper unchanged rather than wrapping it twice.
 */
package unnamed;

public final class SingletonProvider2 implements c11 {
    public static final Object UNINITIALIZED = new Object();
    public volatile MarkerInterface delegate;
    public volatile Object instance;

    public static c11 wrap(MarkerInterface provider) {
        if ((Object) provider instanceof SingletonProvider2) {
            return (c11) provider;
        }
        SingletonProvider2 singletonProvider = new SingletonProvider2();
        singletonProvider.instance = UNINITIALIZED;
        singletonProvider.delegate = provider;
        return singletonProvider;
    }

    @Override
    public final Object get() {
        Object value = this.instance;
        Object uninitialized = UNINITIALIZED;
        // The unlocked read is the fast path. The sentinel is checked again under the lock because
        // another thread may have stored a value in the meantime.
        if (value == uninitialized) {
            synchronized (this) {
                value = this.instance;
                if (value == uninitialized) {
                    Object created = this.delegate.get();
                    // The lock is reentrant, so delegate.get may call get again on this thread and
                    // store a value first. That is accepted only when it is the same object;
                    // otherwise IllegalStateException is thrown.
                    Object current = this.instance;
                    if (current == uninitialized || current == created) {
                        this.instance = created;
                        // Once the value is stored, the delegate is released and never called
                        // again.
                        this.delegate = null;
                        value = created;
                    } else {
                        StringBuilder sb = new StringBuilder("Scoped provider was invoked recursively returning different results: ");
                        sb.append(current);
                        sb.append(" & ");
                        sb.append(created);
                        sb.append(". This is likely due to a circular dependency.");
                        throw new IllegalStateException(sb.toString());
                    }
                }
            }
        }
        return value;
    }
}
