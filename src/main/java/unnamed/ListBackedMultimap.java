/*
 * Multimap over a caller-supplied backing map in which each key's values are held in a List
 * obtained from valuesSupplier. Its asMap and key-set views are chosen by the backing map's type,
 * so a navigable or sorted map gets a matching view.
 */
package unnamed;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedMap;

/**
 * Multimap whose value collections are lists obtained from a supplier.
 */
public final class ListBackedMultimap extends MapBasedMultimap {

    /**
     * Must be set before createCollection runs, since it is read there with no null check; being
     * transient, it is left out of default serialization.
     */
    public transient ValueCollectionSupplier valuesSupplier;

    @Override
    public final Map createAsMap() {
        Map map = this.map;
        // NavigableMap extends SortedMap, so this test must come first or navigable maps would get
        // the sorted view.
        if (map instanceof NavigableMap) {
            return new NavigableAsMapView(this, (NavigableMap) map);
        }
        if (map instanceof SortedMap) {
            return new SynchronizedSortedMap(this, (SortedMap) map);
        }
        return new AsMapView(this, map);
    }

    @Override
    public final Collection createCollection() {
        return (List) this.valuesSupplier.get();
    }

    @Override
    public final Set createKeySet() {
        Map map = this.map;
        if (map instanceof NavigableMap) {
            return new NavigableEntriesView(this, (NavigableMap) map);
        }
        if (map instanceof SortedMap) {
            return new SortedEntriesView(this, (SortedMap) map);
        }
        return new EntriesView(this, map);
    }

    public ListBackedMultimap(Map map) {
        super(map);
    }
}
