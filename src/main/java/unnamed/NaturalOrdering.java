/*
 * Two shared singletons compare Comparable values in natural order (kind 0) or reversed (any other
 * kind). reverse() flips between them, so reversing twice lands on the shared instance for the
 * starting direction.
 */
package unnamed;

import java.io.Serializable;

/**
 * Natural ordering of comparable values, or its reverse when the kind is not 0.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class NaturalOrdering extends Ordering implements Serializable {
    public static final NaturalOrdering NATURAL = new NaturalOrdering(0);

    public static final NaturalOrdering REVERSE = new NaturalOrdering(1);

    public final int kind;

    public NaturalOrdering(int i) {
        super(0);
        this.kind = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                Comparable comparable = (Comparable) obj;
                Comparable comparable2 = (Comparable) obj2;
                // getClass() is called only to throw NullPointerException early on a null
                // argument.
                comparable.getClass();
                comparable2.getClass();
                return comparable.compareTo(comparable2);
            default:
                Comparable comparable3 = (Comparable) obj;
                Comparable comparable4 = (Comparable) obj2;
                // Only the first argument is null-checked up front; identical objects return 0
                // without compareTo, and otherwise the operands swap, so compare(1, 2) becomes
                // 2.compareTo(1), which is positive.
                comparable3.getClass();
                if (comparable3 == comparable4) {
                    return 0;
                }
                return comparable4.compareTo(comparable3);
        }
    }

    @Override
    public final Ordering reverse() {
        switch (this.kind) {
            case 0:
                return REVERSE;
            default:
                return NATURAL;
        }
    }

    @Override
    public final String toString() {
        switch (this.kind) {
            case 0:
                return "Ordering.natural()";
            default:
                return "Ordering.natural().reverse()";
        }
    }
}
