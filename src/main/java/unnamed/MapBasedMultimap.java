/*
 * A multimap that keeps each key's values in a collection stored in a backing map and tracks the
 * total value count in totalSize. Subclasses choose the per-key collection type through
 * createCollection. put and clear keep totalSize equal to the sum of the stored collection sizes,
 * which is why the constructor requires an empty map. asMap, entries and values build their views
 * once and then reuse them.
 */
package unnamed;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;

public abstract class MapBasedMultimap extends com.google.common.collect.a implements ListKeyedMultimap, Serializable {
    public final transient Map map;
    public transient int totalSize;

    public MapBasedMultimap(Map map) {
        super(0);
        ArgumentChecks.checkArgument(map.isEmpty());
        this.map = map;
    }

    @Override
    public final Map asMap() {
        Map e = this.e;
        if (e != null) {
            return e;
        }
        // Built on the first call and stored, so later calls return the same view.
        Map createAsMap = this.createAsMap();
        this.e = createAsMap;
        return createAsMap;
    }

    @Override
    public final Collection entries() {
        Collection b = this.b;
        if (b != null) {
            return b;
        }
        Collection entries = new MultimapCollectionView(this, 0);
        this.b = entries;
        return entries;
    }

    public final void clear() {
        Iterator iterator = this.map.values().iterator();
        while (iterator.hasNext()) {
            ((Collection) iterator.next()).clear();
        }
        this.map.clear();
        this.totalSize = 0;
    }

    public Map createAsMap() {
        return new AsMapView(this, this.map);
    }

    @Override
    public final List get(Object obj) {
        Collection collection = (Collection) this.map.get(obj);
        // A missing key yields a fresh empty collection, and get does not store it in the map.
        List list = (List) (collection == null ? this.createCollection() : collection);
        if (list instanceof RandomAccess) {
            return new RandomAccessWrappedList(this, obj, list, null);
        }
        return new WrappedList(this, obj, list, null);
    }

    public abstract Collection createCollection();

    public Set createKeySet() {
        return new EntriesView(this, this.map);
    }

    @Override
    public final boolean put(Object obj, Object obj2) {
        Collection collection = (Collection) this.map.get(obj);
        // A key is stored only once its new collection has accepted a value, so put never leaves
        // an empty collection in the map.
        if (collection == null) {
            Collection collection2 = this.createCollection();
            if (collection2.add(obj2)) {
                ++this.totalSize;
                this.map.put(obj, collection2);
                return true;
            }
            AssertionFailures.fail("New Collection violated the Collection spec");
            return false;
        }
        // A false add, as from a collection that rejects duplicates, leaves totalSize unchanged;
        // calling put(a, 1) twice on a list-backed key brings it from 0 to 2.
        if (!collection.add(obj2)) return false;
        ++this.totalSize;
        return true;
    }

    @Override
    public final int size() {
        return this.totalSize;
    }

    @Override
    public final Collection values() {
        Collection d = this.d;
        if (d != null) {
            return d;
        }
        Collection values = new MultimapCollectionView(this, 1);
        this.d = values;
        return values;
    }

}
