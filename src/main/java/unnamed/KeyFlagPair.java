/*
 * Value object pairing a CacheKey2 with a boolean, equal to another pair only when both the key
 * and the flag match.
 */
package unnamed;

public final class KeyFlagPair {
    public final CacheKey2 key;
    public final boolean flag;

    public KeyFlagPair(CacheKey2 key, boolean flag) {
        this.key = key;
        this.flag = flag;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof KeyFlagPair) {
            KeyFlagPair keyFlagPair = (KeyFlagPair) obj;
            if (keyFlagPair.key.equals(this.key)) {
                if (keyFlagPair.flag == this.flag) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int i = this.key.hashCode();
        // Mixes the key hash with the flag hash using the 1000003 multiplier; equal pairs always
        // hash alike because the same two inputs drive equals.
        return (i ^ 1000003) * 1000003 ^ Boolean.valueOf(this.flag).hashCode();
    }
}
