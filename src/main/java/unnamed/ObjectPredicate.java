package unnamed;

/**
 * A test of one value.
 */
public interface ObjectPredicate {
    boolean apply(Object input);
}
