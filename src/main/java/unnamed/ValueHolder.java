/*
 * Serializable abstract holder that exposes a value and whether it has been resolved.
 */
package unnamed;

import java.io.Serializable;

public abstract class ValueHolder implements Serializable {
    public abstract boolean isResolved();

    public abstract Object getValue();
}
