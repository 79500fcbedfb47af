/*
 * Immutable value key pairing an int index with a boolean flag, compared field by field.
 */
package unnamed;

public final class CacheKey {
    public final int index;
    public final boolean enabled;

    public CacheKey(int i, boolean z) {
        this.index = i;
        this.enabled = z;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        CacheKey cacheKey = (CacheKey) obj;
        return this.index == cacheKey.index && this.enabled == cacheKey.enabled;
    }

    @Override
    public final int hashCode() {
        int i = this.index;
        // Index times 31 plus 1 when enabled, so index 5 gives 155 when disabled and 156 when
        // enabled.
        return i * 31 + (this.enabled ? 1 : 0);
    }
}
