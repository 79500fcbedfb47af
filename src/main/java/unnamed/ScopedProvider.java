/*
 * Caches the first value a delegate provider returns and gives it back on every later get, then
 * drops the delegate. create returns a ScopedProvider argument unchanged, so wrapping never nests.
 */
package unnamed;

public final class ScopedProvider implements ValueProvider {
    /**
     * Compared by identity, so even a null from the delegate is cached as a real value.
     */
    public static final Object UNINITIALIZED = new Object();
    public volatile ValueProvider provider;
    public volatile Object value;

    public static ScopedProvider create(ValueProvider delegate) {
        if ((Object) delegate instanceof ScopedProvider) {
            return (ScopedProvider) (Object) delegate;
        }
        ScopedProvider provider = new ScopedProvider();
        provider.value = UNINITIALIZED;
        provider.provider = delegate;
        return provider;
    }

    @Override
    public final Object get() {
        Object local = this.value;
        Object uninitialized = UNINITIALIZED;
        if (local == uninitialized) {
            // Double-checked locking: the delegate is asked only once
            synchronized (this) {
                local = this.value;
                if (local == uninitialized) {
                    local = provider.get();
                    Object currentValue = this.value;
                    // Java monitors are reentrant, so if the delegate's get calls back into this
                    // get on the same thread and stores a value, that value is seen here. A second
                    // result that is a different object then throws, while the same object is
                    // accepted.
                    if (currentValue != uninitialized && currentValue != local) {
                        throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + currentValue + " & " + local + ". This is likely due to a circular dependency.");
                    }
                    this.value = local;
                    // The delegate is released once the value is set, since it is no longer needed
                    // and can then be collected.
                    this.provider = null;
                }
            }
        }

        return local;
    }
}
