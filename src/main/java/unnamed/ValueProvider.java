package unnamed;

/**
 * Supplies a value on each call to get.
 */
public interface ValueProvider {
    Object get();
}
