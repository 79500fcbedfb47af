/*
 * SortedMap view over a MultiMap's sorted backing map, tied to a ListBackedMultimap that is kept
 * as lock and passed to every range view it creates. Query methods forward to the backing map.
 * headMap, subMap and tailMap wrap the backing map's range views in new instances that share the
 * same multimap.
 */
package unnamed;

import java.util.Comparator;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

public class SynchronizedSortedMap extends MultiMap implements SortedMap {
    public SortedSet cachedKeySet;
    public final ListBackedMultimap lock;

    public SynchronizedSortedMap(ListBackedMultimap multimap, SortedMap sortedMap) {
        super(multimap, sortedMap);
        this.lock = multimap;
    }

    public SortedSet createKeySet() {
        return new SortedEntriesView(this.lock, getSortedMap());
    }

    public SortedMap getSortedMap() {
        // Casts backingMap to SortedMap; every accessor here depends on it holding one.
        return (SortedMap) this.backingMap;
    }

    // Lazily creates the key set view and caches it.
    public SortedSet sortedKeySet() {
        SortedSet sortedSet = this.cachedKeySet;
        // The view is built on the first keySet call and reused afterward; subclasses can override
        // createKeySet to change it.
        if (sortedSet != null) {
            return sortedSet;
        }
        SortedSet createKeySet = createKeySet();
        this.cachedKeySet = createKeySet;
        return createKeySet;
    }

    @Override // java.util.SortedMap
    public final Comparator comparator() {
        return getSortedMap().comparator();
    }

    @Override // java.util.SortedMap
    public final Object firstKey() {
        return getSortedMap().firstKey();
    }

    @Override // java.util.SortedMap
    public SortedMap headMap(Object toKey) {
        return new SynchronizedSortedMap(this.lock, getSortedMap().headMap(toKey));
    }

    @Override
    public Set keySet() {
        return sortedKeySet();
    }

    @Override // java.util.SortedMap
    public final Object lastKey() {
        return getSortedMap().lastKey();
    }

    @Override // java.util.SortedMap
    public SortedMap subMap(Object fromKey, Object toKey) {
        return new SynchronizedSortedMap(this.lock, getSortedMap().subMap(fromKey, toKey));
    }

    @Override // java.util.SortedMap
    public SortedMap tailMap(Object fromKey) {
        return new SynchronizedSortedMap(this.lock, getSortedMap().tailMap(fromKey));
    }
}
