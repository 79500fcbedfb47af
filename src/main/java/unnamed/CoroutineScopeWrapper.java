/*
 * Exposes a fixed CoroutineContext as a kotlinx CoroutineScope and carries a JobHolder alongside
 * it.
 */
package unnamed;

import java.util.Objects;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineScope;

/**
 * A {@link CoroutineScope} that also holds a reference to an owner object.
 */
public final class CoroutineScopeWrapper implements CoroutineScope {

    public final JobHolder owner;
    public final CoroutineContext coroutineContext;

    public CoroutineScopeWrapper(JobHolder jobHolder, CoroutineContext coroutineContext) {
        // Only the context is null-checked, so a null owner is accepted and stored as is.
        Objects.requireNonNull(coroutineContext);
        this.owner = jobHolder;
        this.coroutineContext = coroutineContext;
    }

    @Override
    public final CoroutineContext getCoroutineContext() {
        return this.coroutineContext;
    }
}
