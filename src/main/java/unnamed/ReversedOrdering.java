package unnamed;

import java.util.Collections;

/**
 * The reverse of an Ordering; reversing it again gives back that Ordering.
 */
@SuppressWarnings("unchecked")
public final class ReversedOrdering extends WrappingOrdering {
    public final Ordering forward;

    public ReversedOrdering(Ordering forward) {
        super(Collections.reverseOrder(forward));
        this.forward = forward;
    }

    @Override
    public Ordering reverse() {
        return this.forward;
    }
}
