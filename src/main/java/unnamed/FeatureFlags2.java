/*
 * Immutable, serializable holder for one boolean flag; equality, hash code and text form all
 * depend on that value alone, so two instances with the same flag are interchangeable.
 */
package unnamed;

import kotlinx.serialization.Serializable;

/**
 * Feature flags.
 */
@Serializable
public final class FeatureFlags2 {

    /**
     * Whether to display the payout structure.
     */
    public final boolean displayPayoutStructure;

    public FeatureFlags2() {
        this.displayPayoutStructure = false;
    }

    /**
     * kotlinx.serialization compiler-generated constructor for optional fields.
     */
    public FeatureFlags2(int seenMask, boolean displayPayoutStructure) {
        // Bit 0 of seenMask says whether the flag was present: seenMask 0 with true still yields
        // false, while seenMask 1 with true yields true.
        if ((seenMask & 1) == 0) {
            this.displayPayoutStructure = false;
        } else {
            this.displayPayoutStructure = displayPayoutStructure;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return other instanceof FeatureFlags2
                && this.displayPayoutStructure == ((FeatureFlags2) other).displayPayoutStructure;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(this.displayPayoutStructure);
    }

    @Override
    public String toString() {
        return "FeatureFlags(displayPayoutStructure=" + this.displayPayoutStructure + ")";
    }
}
