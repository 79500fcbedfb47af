/*
 * Serializable pair of a progress value and its target, with field-based equality, hashing and a
 * readable string form. One constructor is for the serialization plugin and checks that both
 * fields were read; the other is for direct construction.
 */
package unnamed;

import kotlinx.serialization.Serializable;
import kotlinx.serialization.internal.PluginExceptionsKt;

@Serializable
public final class BridgeTaskProgressResponse {
    public final long target;
    public final long value;

    public BridgeTaskProgressResponse(int seen, long value, long target){
        // Bits 0 and 1 of seen record that the two fields were present. For example, seen = 1
        // gives 1 & 3 = 1, not 3, so the missing-field exception is raised before any field is
        // assigned.
        if((seen & 3) != 3){
            PluginExceptionsKt.throwMissingFieldException(seen, 3, BridgeTaskProgressResponseSerializer.INSTANCE.getDescriptor());
        }
        this.value = value;
        this.target = target;
    }

    public BridgeTaskProgressResponse(long value, long target) {
        this.value = value;
        this.target = target;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if(!(other instanceof BridgeTaskProgressResponse)) {
            return false;
        }

        BridgeTaskProgressResponse that = (BridgeTaskProgressResponse)other;

        if (this.value != that.value) {
            return false;
        }
        return this.target == that.target;
    }

    @Override
    public final int hashCode() {
        // Mixes value and then target with the 31 multiplier, the same two fields equals compares,
        // so equal objects get equal hashes.
        int result = 0;
        result = (result * 31) + Long.hashCode(this.value);
        result = (result * 31) + Long.hashCode(this.target);
        return result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BridgeTaskProgressResponse(value=").append(this.value);
        sb.append(", target=").append(this.target);
        sb.append(")");

        return sb.toString();
    }
}
