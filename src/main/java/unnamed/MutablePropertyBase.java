/*
 * Abstract mutable property reference. Only the five-argument constructor passes values to the
 * superclass, and the int constructor ignores its argument.
 */
package unnamed;

import kotlin.reflect.KMutableProperty;

public abstract class MutablePropertyBase extends PropertyReference1Base implements KMutableProperty
{
    public MutablePropertyBase() {
    }
    
    public MutablePropertyBase(final int n) {
    }
    
    public MutablePropertyBase(final Object o, final Class clazz, final String s, final String s2, final int n) {
        super(o, clazz, s, s2, n);
    }
}
