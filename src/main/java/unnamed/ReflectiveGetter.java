/*
 * Property accessor whose get passes both arguments straight to the call method of getGetter() and
 * returns the result.
 */
package unnamed;

public final class ReflectiveGetter extends ReflectiveProperty {

    @Override
    public final Object get(Object obj, Object obj2) {
        return getGetter().call(obj, obj2);
    }

    public ReflectiveGetter(Object obj, Class cls, String str, String str2, int i) {
        super(obj, cls, str, str2, i);
    }
}
