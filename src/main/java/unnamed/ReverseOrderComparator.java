/*
 * A shared comparator that orders Comparable values from largest to smallest by asking b to
 * compare itself with a; null arguments are rejected, and reversed() returns Kotlin's natural
 * order.
 */
package unnamed;

import java.util.Comparator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class ReverseOrderComparator implements Comparator {

    @NotNull
    public static final ReverseOrderComparator INSTANCE = new ReverseOrderComparator();

    @Override
    public final int compare(Object a, Object b) {
        Comparable a2 = (Comparable) a;
        Comparable b2 = (Comparable) b;
        Objects.requireNonNull(a2);
        Objects.requireNonNull(b2);
        return b2.compareTo(a2);
    }

    @Override
    public final Comparator reversed() {
        return kotlin.comparisons.ComparisonsKt.naturalOrder();
    }
}
