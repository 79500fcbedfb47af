/*
 * Size-zero byte source reachable through one shared instance.
 */
package unnamed;

/**
 * Content that holds nothing; its size is zero.
 */
public final class EmptyContent extends AbstractByteSource {
    public static final EmptyContent instance = new EmptyContent();

    /**
     * Fixed value, so all instances, which equals treats as equal, hash alike as the equals
     * contract requires.
     */
    @Override public int hashCode() {
        return 1450860306;
    }

    @Override public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof EmptyContent)) {
            return false;
        }
        return true;
    }

    @Override public String toString() {
        return "EmptyContent";
    }

    /**
     * Reports a boxed zero rather than null.
     */
    @Override public Long getSize() {
        return 0L;
    }
}
