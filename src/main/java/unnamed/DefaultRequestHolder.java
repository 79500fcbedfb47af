/*
 * Keeps one initializer function per instance. When the class loads, it also creates a shared
 * SessionUtils default and a shared plugin key named "DefaultRequest", built from this class's
 * class reference and, when it can be resolved, its type reference.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

public final class DefaultRequestHolder {
    public static final SessionUtils defaultInstance = new SessionUtils(13);
    public static final PluginKey defaultRequestComponent;
    public final Function1 initializer;

    static {
        ClassReference classReference = ReflectionSupport.classOf(DefaultRequestHolder.class);
        TypeReference typeReference = null;
        try {
            typeReference = ReflectionSupport.typeOf(DefaultRequestHolder.class);
        } catch (Throwable e) {
            // the type reference is optional and stays null when it cannot be resolved
        }
        // Runs after the try, so the description and key are built whether or not the type lookup
        // succeeded.
        TypeDescription typeDescription = new TypeDescription(classReference, typeReference);
        defaultRequestComponent = new PluginKey("DefaultRequest", typeDescription);
    }

    public DefaultRequestHolder(Function1 initializer) {
        this.initializer = initializer;
    }
}
