package unnamed;

/**
 * The reverse of an Ordering; reversing it again gives back that Ordering.
 */
public final class ReversedOrdering extends Ordering {
    public final Ordering forward;

    public ReversedOrdering(Ordering forward) {
        this.forward = forward;
    }

    @Override
    public int compare(Object a, Object b) {
        return this.forward.compare(b, a);
    }

    @Override
    public Ordering reverse() {
        return this.forward;
    }
}
