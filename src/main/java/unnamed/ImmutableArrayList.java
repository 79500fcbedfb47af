/*
 * Read-only list backed directly by an object array, whose range always runs from 0 to the array
 * length. EMPTY is one shared instance with no elements.
 */
package unnamed;

import java.util.Objects;

public final class ImmutableArrayList extends ImmutableCollectionBase {
    public static final ImmutableArrayList EMPTY;
    public final transient Object[] elements;
    
    public ImmutableArrayList(final Object[] elements) {
        this.elements = elements;
    }
    
    @Override
    public final int copyIntoArray(final Object[] array) {
        // The target needs at least elements.length slots from index 0, or arraycopy throws, and
        // the return value is the number of elements copied.
        System.arraycopy(this.elements, 0, array, 0, this.elements.length);
        return this.elements.length;
    }
    
    @Override
    public final Object get(final int n) {
        // An index outside 0 to length minus 1 fails the check, and a null slot makes
        // requireNonNull throw instead of returning null.
        IndexChecks.checkElementIndex(n, this.elements.length);
        final Object element = this.elements[n];
        Objects.requireNonNull(element);
        return element;
    }
    
    @Override
    public final int startIndex() {
        return 0;
    }
    
    @Override
    public final int endIndex() {
        return this.elements.length;
    }
    
    @Override
    public final Object[] backingArray() {
        // Returns the live array, not a copy, so a caller writing to it changes this list.
        return this.elements;
    }
    
    @Override
    public final int size() {
        return this.elements.length;
    }
    
    static {
        EMPTY = new ImmutableArrayList(new Object[0]);
    }
}
