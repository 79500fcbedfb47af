/*
 * Singleton marker whose equality depends only on type. Any LastSentinel equals any other,
 * hashCode is a fixed constant that agrees with that, and toString prints "Last".
 */
package unnamed;

public final class LastSentinel extends ResultChecks {
    public static final LastSentinel INSTANCE = new LastSentinel();

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (!(object instanceof LastSentinel)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        return 967869129;
    }

    @Override
    public final String toString() {
        return "Last";
    }
}
