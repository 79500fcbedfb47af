/*
 * An abstract coroutine scope that requires a non-null payload at construction, throwing
 * NullPointerException otherwise. It leaves processing messages, reading, awaiting and updating a
 * value to subclasses.
 */
package unnamed;

import java.util.Objects;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.CoroutineScope;

public abstract class StateHolderScope implements CoroutineScope {
    public final Object payload;

    public StateHolderScope(Object obj) {
        Objects.requireNonNull(obj);
        this.payload = obj;
    }

    public abstract Object processMessage(Object obj, ContinuationBase t);

    public abstract Object currentValue();

    public abstract Object awaitValue(Continuation c);

    public abstract Object updateValue(Object obj, Continuation c);
}
