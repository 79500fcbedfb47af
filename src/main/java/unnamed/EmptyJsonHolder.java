/*
 * Abstract Event base that passes null to its superclass and shares one empty JsonObject, built
 * once.
 */
package unnamed;

import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonObjectBuilder;

public abstract class EmptyJsonHolder extends Event {
    public static final JsonObject EMPTY = new JsonObjectBuilder().build();

    protected EmptyJsonHolder() {
        super(null);
    }
}
