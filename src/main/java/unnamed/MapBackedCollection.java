/*
 * Presents the values stored under one key of a MapBasedMultimap as a live List, forwarding each
 * call to a delegate collection. Writes keep the multimap's totalSize in step with the change in
 * delegate size. They also register the key in the map when the view goes from empty to non-empty
 * and drop it when the view becomes empty. Sublists are further views pointing to the top-level
 * view as ancestor, and only that top view touches the map. Calls first run refreshIfEmpty to pick
 * up a collection the map now holds, or to detect that the ancestor's collection was replaced.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public class MapBackedCollection extends AbstractCollection implements List {
    /**
     * Null for a top-level view; for a sublist it is the top-level view it was cut from.
     */
    public final MapBackedCollection ancestor;
    /**
     * The ancestor's delegate as seen at construction, compared by identity in refreshIfEmpty.
     */
    public final Collection ancestorDelegate;
    public Collection delegate;
    public final Object key;
    /**
     * root and owner are both set to the same multimap, so totalSize updates through either field
     * reach the same counter.
     */
    public final MapBasedMultimap root;
    public final MapBasedMultimap owner;

    public MapBackedCollection(MapBasedMultimap multimap, Object obj, List list, MapBackedCollection multimapBackedCollection) {
        this.root = multimap;
        this.owner = multimap;
        this.key = obj;
        this.delegate = list;
        this.ancestor = multimapBackedCollection;
        this.ancestorDelegate = multimapBackedCollection == null ? null : multimapBackedCollection.delegate;
    }

    @Override
    public final void add(int i, Object obj) {
        // isEmpty is read after the refresh and before the add, so only the first element put into
        // an empty view triggers addToMap.
        refreshIfEmpty();
        boolean isEmpty = this.delegate.isEmpty();
        ((List) this.delegate).add(i, obj);
        this.root.totalSize++;
        if (isEmpty) {
            addToMap();
        }
    }

    @Override
    public final boolean add(Object obj) {
        refreshIfEmpty();
        boolean isEmpty = this.delegate.isEmpty();
        boolean add = this.delegate.add(obj);
        if (add) {
            this.owner.totalSize++;
            if (isEmpty) {
                addToMap();
            }
        }
        return add;
    }

    @Override
    public final boolean addAll(int i, Collection collection) {
        // An empty argument returns false at once, without refreshing or changing totalSize.
        if (collection.isEmpty()) {
            return false;
        }
        int size = size();
        boolean addAll = ((List) this.delegate).addAll(i, collection);
        if (addAll) {
            // The increase is measured, not taken from the argument size. For example, a view of 2
            // gaining 3 elements adds 5 - 2 = 3 to totalSize.
            int size2 = this.delegate.size() - size;
            this.root.totalSize += size2;
            if (size == 0) {
                addToMap();
            }
        }
        return addAll;
    }

    @Override
    public final boolean addAll(Collection collection) {
        if (collection.isEmpty()) {
            return false;
        }
        int size = size();
        boolean addAll = this.delegate.addAll(collection);
        if (addAll) {
            int size2 = this.delegate.size() - size;
            this.owner.totalSize += size2;
            if (size == 0) {
                addToMap();
            }
        }
        return addAll;
    }

    /**
     * Climbs to the top-level view, which stores its delegate under key; a sublist never writes
     * its own sub-range into the map.
     */
    public final void addToMap() {
        MapBackedCollection multimapBackedCollection = this.ancestor;
        if (multimapBackedCollection != null) {
            multimapBackedCollection.addToMap();
        } else {
            this.owner.map.put(this.key, this.delegate);
        }
    }

    @Override
    public final void clear() {
        int size = size();
        if (size != 0) {
            this.delegate.clear();
            this.owner.totalSize -= size;
            removeIfEmpty();
        }
    }

    @Override
    public final boolean contains(Object obj) {
        refreshIfEmpty();
        return this.delegate.contains(obj);
    }

    @Override
    public final boolean containsAll(Collection collection) {
        refreshIfEmpty();
        return this.delegate.containsAll(collection);
    }

    /**
     * A sublist refreshes its ancestor and then requires the ancestor's delegate to be the same
     * object it saw at construction; otherwise CollectionErrors.throwConcurrentModification is
     * called. A top-level view with an empty delegate adopts whatever collection the map now holds
     * for key, if there is one.
     */
    public final void refreshIfEmpty() {
        MapBackedCollection multimapBackedCollection = this.ancestor;
        if (multimapBackedCollection != null) {
            multimapBackedCollection.refreshIfEmpty();
            if (multimapBackedCollection.delegate != this.ancestorDelegate) {
                CollectionErrors.throwConcurrentModification();
            }
        } else if (this.delegate.isEmpty()) {
            Collection collection = (Collection) this.owner.map.get(this.key);
            if (collection != null) {
                this.delegate = collection;
            }
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        refreshIfEmpty();
        return this.delegate.equals(obj);
    }

    @Override
    public final Object get(int i) {
        refreshIfEmpty();
        return ((List) this.delegate).get(i);
    }

    @Override
    public final int hashCode() {
        refreshIfEmpty();
        return this.delegate.hashCode();
    }

    /**
     * Like addToMap, this delegates upward: only the top-level view removes key from the map, and
     * only when its delegate is empty.
     */
    public final void removeIfEmpty() {
        MapBackedCollection multimapBackedCollection = this.ancestor;
        if (multimapBackedCollection != null) {
            multimapBackedCollection.removeIfEmpty();
        } else if (this.delegate.isEmpty()) {
            this.owner.map.remove(this.key);
        }
    }

    @Override
    public final int indexOf(Object obj) {
        refreshIfEmpty();
        return ((List) this.delegate).indexOf(obj);
    }

    @Override
    public final Iterator iterator() {
        refreshIfEmpty();
        return new WrappedIterator(this);
    }

    @Override
    public final int lastIndexOf(Object obj) {
        refreshIfEmpty();
        return ((List) this.delegate).lastIndexOf(obj);
    }

    @Override
    public final ListIterator listIterator() {
        refreshIfEmpty();
        return new WrappedListIterator(this);
    }

    @Override
    public final ListIterator listIterator(int i) {
        refreshIfEmpty();
        return new WrappedListIterator(this, i);
    }

    @Override
    public final Object remove(int i) {
        refreshIfEmpty();
        Object remove = ((List) this.delegate).remove(i);
        // List.remove(int) either removes one element or throws, so the decrement follows only a
        // real removal.
        this.root.totalSize--;
        removeIfEmpty();
        return remove;
    }

    @Override
    public final boolean remove(Object obj) {
        refreshIfEmpty();
        boolean remove = this.delegate.remove(obj);
        if (remove) {
            this.owner.totalSize--;
            removeIfEmpty();
        }
        return remove;
    }

    @Override
    public final boolean removeAll(Collection collection) {
        if (collection.isEmpty()) {
            return false;
        }
        int size = size();
        boolean removeAll = this.delegate.removeAll(collection);
        if (removeAll) {
            // The delta is negative here: a view going from 5 to 3 elements adds -2 to totalSize.
            int size2 = this.delegate.size() - size;
            this.owner.totalSize += size2;
            removeIfEmpty();
        }
        return removeAll;
    }

    @Override
    public final boolean retainAll(Collection collection) {
        // getClass forces a NullPointerException for a null argument before any size is read.
        collection.getClass();
        int size = size();
        boolean retainAll = this.delegate.retainAll(collection);
        if (retainAll) {
            int size2 = this.delegate.size() - size;
            this.owner.totalSize += size2;
            removeIfEmpty();
        }
        return retainAll;
    }

    @Override
    public final Object set(int i, Object obj) {
        refreshIfEmpty();
        return ((List) this.delegate).set(i, obj);
    }

    @Override
    public final int size() {
        refreshIfEmpty();
        return this.delegate.size();
    }

    @Override
    public final List subList(int i, int i2) {
        refreshIfEmpty();
        List subList = ((List) this.delegate).subList(i, i2);
        // A sublist of a sublist still links to the top-level view, so ancestor chains stay one
        // level deep.
        MapBackedCollection multimapBackedCollection = this.ancestor;
        if (multimapBackedCollection == null) {
            multimapBackedCollection = this;
        }
        MapBasedMultimap multimap = this.root;
        Object obj = this.key;
        // Choosing the matching wrapper class carries over the RandomAccess marker of the
        // delegate's subList.
        if (subList instanceof RandomAccess) {
            return new WrappedRandomAccessList(multimap, obj, subList, multimapBackedCollection);
        }
        return new MapBackedCollection(multimap, obj, subList, multimapBackedCollection);
    }

    @Override
    public final String toString() {
        refreshIfEmpty();
        return this.delegate.toString();
    }
}
