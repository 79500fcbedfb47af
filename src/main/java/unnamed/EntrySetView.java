/*
 * Presents the entries of an AsMapView as a set, taking membership and size from that view's
 * submap. Removals write through to the MapBasedMultimap behind the view. Removing an entry drops
 * its whole key from the multimap's backing map, clears the detached value collection and lowers
 * the multimap's running total by that collection's size. Bulk retain and remove first try the
 * inherited set logic. If that throws UnsupportedOperationException, they fall back to key-based
 * or per-element removal.
 */
package unnamed;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public final class EntrySetView extends AbstractSetView {
    public EntrySetView(AsMapView map) {
        super(0);
        this.map = map;
    }

    public final AsMapView map;

    @Override
    public final Iterator iterator() {
        return new WrappedIterator(this.map);
    }

    @Override
    public final boolean contains(Object obj) {
        Collection entries = this.map.submap.entrySet();
        // getClass here acts only as a null check on the entry set.
        entries.getClass();
        // A lookup that the entry set rejects with ClassCastException or NullPointerException is
        // treated as not present instead of propagating.
        try {
            return entries.contains(obj);
        } catch (ClassCastException | NullPointerException e) {
            return false;
        }
    }

    @Override
    public final boolean remove(Object obj) {
        // contains gates the removal, so an object that does not match a current entry leaves the
        // map untouched and returns false.
        if (!contains(obj)) {
            return false;
        }
        Map.Entry entry = (Map.Entry) obj;
        Objects.requireNonNull(entry);
        MapBasedMultimap multimap = this.map.multimap;
        Object key = entry.getKey();
        Map backingMap = multimap.backingMap;
        backingMap.getClass();
        Object removed = null;
        try {
            // The whole key is removed, so all of its values go together.
            removed = backingMap.remove(key);
        } catch (ClassCastException | NullPointerException e) {
            // the key cannot be in this map
        }
        Collection values = (Collection) removed;
        if (values != null) {
            int size = values.size();
            // Clearing the detached collection and subtracting its size keeps totalSize equal to
            // the values still held; removing a key that holds 3 values lowers totalSize by 3.
            values.clear();
            multimap.totalSize -= size;
        }
        // This returns true even when the backing map yielded nothing, because contains has
        // already matched the entry.
        return true;
    }

    @Override
    public final int size() {
        return this.map.submap.size();
    }

    @Override
    public final void clear() {
        this.map.clear();
    }

    @Override
    public final boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override
    public final boolean retainAll(Collection<?> collection) {
        try {
            collection.getClass();
            return super.retainAll((Collection) collection);
        } catch (UnsupportedOperationException e) {
            int size = collection.size();
            // The fallback collects the keys of matching entries and then retains only those keys
            // through the map's key set.
            HashSet hashSet = new HashSet(IndexChecks.capacity(size));
            Iterator it = collection.iterator();
            while (it.hasNext()) {
                Object next = it.next();
                if (contains(next) && next instanceof Map.Entry) {
                    hashSet.add(((Map.Entry) next).getKey());
                }
            }
            return this.map.keySet().retainAll(hashSet);
        }
    }

    @Override
    public final boolean removeAll(Collection<?> collection) {
        try {
            collection.getClass();
            return super.removeAll((Collection) collection);
        } catch (UnsupportedOperationException e) {
            Iterator it = collection.iterator();
            boolean z = false;
            while (it.hasNext()) {
                // The non-short-circuit |= tries every element and reports true if any removal
                // happened.
                z |= remove(it.next());
            }
            return z;
        }
    }
}
