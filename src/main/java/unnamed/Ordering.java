/*
 * A comparator base type. from returns an existing Ordering unchanged and wraps any other
 * Comparator, while reverse wraps this in a ReversedOrdering.
 */
package unnamed;

import java.util.Comparator;

public abstract class Ordering implements Comparator {
    public Ordering() {}

    public static Ordering from(Comparator comparator) {
        if (comparator instanceof Ordering) {
            return (Ordering) comparator;
        }
        return new WrappingOrdering(comparator);
    }

    public Ordering reverse() {
        return new ReversedOrdering(this);
    }

    public Ordering(int i) {}
}
