/*
 * A single boolean test applied to an object, plus a shared SessionUtils constant.
 */
package unnamed;

public interface Evaluator {
    public static final SessionUtils DEFAULT_INSTANCE = new SessionUtils(20);

    public abstract boolean evaluate(Object obj);
}
