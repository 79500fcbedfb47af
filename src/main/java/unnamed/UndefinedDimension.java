/*
 * Singleton AtomicHelper subclass whose only behaviour of its own is its fixed string form.
 */
package unnamed;

public final class UndefinedDimension extends AtomicHelper {
    public static final UndefinedDimension INSTANCE = new UndefinedDimension();

    @Override
    public final String toString() {
        return "Dimension.Undefined";
    }
}
