/*
 * Combines a list of ObjectPredicate values into one predicate that holds only when every element
 * accepts the input. Elements are checked in list order, and checking stops at the first
 * rejection. Equality and hashing follow the list, so two instances with equal lists are equal.
 * toString prints the elements separated by commas.
 */
package unnamed;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public final class AndPredicate implements ObjectPredicate, Serializable {
    public final List predicates;

    public AndPredicate(List predicates) {
        this.predicates = predicates;
    }

    @Override
    public final boolean apply(Object x) {
        // An empty list skips the loop and yields true; each element is cast only when reached, so
        // a non-predicate element throws ClassCastException only if every earlier element
        // accepted.
        for (int i = 0; i < this.predicates.size(); ++i) {
            if (!((ObjectPredicate)this.predicates.get(i)).apply(x)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof AndPredicate) {
            AndPredicate that = (AndPredicate)obj;
            return this.predicates.equals(that.predicates);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // A fixed offset is added to the list hash, so equal lists still give equal hashes, as
        // equals requires.
        return this.predicates.hashCode() + 306654252;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Predicates.and(");
        boolean first = true;

        Object predicate;
        // The element is appended in the loop's update step, after the comma check, so elements a
        // and b give Predicates.and(a,b).
        for(Iterator iterator = this.predicates.iterator(); iterator.hasNext(); sb.append(predicate)) {
            predicate = iterator.next();
            if (!first) {
                sb.append(',');
            }

            first = false;
        }

        sb.append(')');
        return sb.toString();
    }
}
