/*
 * Holds a tag and two lists, entries and pending, fixed at construction; the lists are stored as
 * given, not copied.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ItemBundle {
    public final List entries;
    public final List pending;
    public final Object tag;

    public ItemBundle(Object tag, ArrayList list, ArrayList list2) {
        this.entries = list;
        this.pending = list2;
        this.tag = tag;
    }
}
