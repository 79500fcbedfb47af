/*
 * Immutable config holding one generate flag, serialized through AlIDConfigSerializer; equality,
 * hash code and string form all depend only on that flag.
 */
package unnamed;

import kotlinx.serialization.Serializable;

@Serializable(with = AlIDConfigSerializer.class)
public final class AlIDConfig {
    public final boolean generate;

    /**
     * The no-argument form leaves generate false.
     */
    public AlIDConfig() {
        this.generate = false;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AlIDConfig)) {
            return false;
        }
        return this.generate == ((AlIDConfig) obj).generate;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(this.generate);
    }

    @Override
    public final String toString() {
        return "AlIDConfig(generate=" + this.generate + ")";
    }

    public AlIDConfig(boolean z) {
        this.generate = z;
    }
}
