/*
 * Readable property that also accepts a new value for a receiver and property.
 */
package unnamed;

import kotlin.reflect.KProperty;

public interface WritableProperty extends ReadableProperty {
    void setValue(Object thisRef, KProperty property, Object value);
}
