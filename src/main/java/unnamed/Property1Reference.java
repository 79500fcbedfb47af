/*
 * Base for one-receiver property references. Delegate and getter lookups go to the reflected
 * KProperty1, and invoke means the same as get.
 */
package unnamed;

import kotlin.reflect.KCallable;
import kotlin.reflect.KProperty1;

public abstract class Property1Reference extends PropertyReference1Base implements KProperty1 {
    public Property1Reference() {
    }

    public Property1Reference(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }

    @Override
    public KCallable computeReflected() {
        p31.a.getClass();
        // Returns the reference itself as its reflected form.
        return this;
    }

    @Override
    public Object getDelegate(Object receiver) {
        return ((KProperty1) getReflected()).getDelegate(receiver);
    }

    @Override
    public KProperty1.Getter getGetter() {
        return ((KProperty1) getReflected()).getGetter();
    }

    @Override
    public Object invoke(Object receiver) {
        // Lets the reference be called as a one-argument function; subclasses supply get.
        return get(receiver);
    }
}
