/*
 * Passes every compare straight to the stored Comparator, so this Ordering sorts exactly as that
 * Comparator does; ReversedOrdering builds on it.
 */
package unnamed;

import java.util.Comparator;

/**
 * An Ordering that compares with a plain Comparator.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class WrappingOrdering extends Ordering {
    public final Comparator comparator;

    public WrappingOrdering(Comparator comparator) {
        this.comparator = comparator;
    }

    @Override
    public int compare(Object a, Object b) {
        return this.comparator.compare(a, b);
    }
}
