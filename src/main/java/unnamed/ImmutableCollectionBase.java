package unnamed;

import java.util.AbstractList;

/**
 * A read-only list over a slice of an array: AbstractList refuses every change.
 */
public abstract class ImmutableCollectionBase extends AbstractList {
    public abstract int copyIntoArray(Object[] array);

    public abstract int startIndex();

    public abstract int endIndex();

    public abstract Object[] backingArray();
}
