/*
 * Predicate whose test depends on kind. Kind 0 and any unlisted kind accept any non-null object.
 * Kinds 1 and 4 accept a map entry with a non-null key. Kinds 2 and 3 pass a string to static
 * checks on two HttpDataSource classes.
 */
package unnamed;

import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.util.Map;

public final class ValidationPredicate implements ObjectPredicate {
    public final int kind;
    
    public ValidationPredicate(final int kind) {
        this.kind = kind;
    }
    
    @Override
    public final boolean apply(final Object o) {
        switch (this.kind) {
            default: {
                return o != null;
            }
            case 4: {
                // A null object, or one that is not a Map.Entry, throws here instead of returning
                // false.
                return ((Map.Entry)o).getKey() != null;
            }
            case 3: {
                return androidx.media3.datasource.HttpDataSource.a((String)o);
            }
            case 2: {
                return HttpDataSource.b((String)o);
            }
            case 1: {
                return ((Map.Entry)o).getKey() != null;
            }
            case 0: {
                return o != null;
            }
        }
    }
}
