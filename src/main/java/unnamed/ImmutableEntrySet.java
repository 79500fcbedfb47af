/*
 * Exposes a map's entries as an immutable set: the entries array and size come from the caller,
 * iteration goes through an EntryListView over this set, and copying and list iteration are
 * delegated to asList().
 */
package unnamed;

import java.util.Map;

public final class ImmutableEntrySet extends ImmutableSetBase {
    public final transient ImmutableMapBase map;
    public final transient Object[] entries;
    public final transient int size;

    public ImmutableEntrySet(ImmutableMapBase map, Object[] entries, int size) {
        this.map = map;
        this.entries = entries;
        this.size = size;
    }

    @Override
    public ImmutableListBase createUnmodifiableIterator() {
        return new EntryListView(this);
    }

    @Override
    public boolean contains(Object object) {
        if (object instanceof Map.Entry) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) object;
            Object key = entry.getKey();
            Object value = entry.getValue();
            // Membership comes from a lookup in map rather than a scan of entries; an entry with a
            // null value is never contained, and the value must equal the one mapped to its key.
            return value != null && value.equals(this.map.get(key));
        }
        return false;
    }

    @Override
    public int copyIntoArray(int offset, Object[] dest) {
        return this.asList().copyIntoArray(offset, dest);
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public boolean isPartialView() {
        return true;
    }

    @Override
    public ReadOnlyListIterator createListIterator() {
        return this.asList().listIterator(0);
    }
}
