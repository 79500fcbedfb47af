/*
 * Comparator with two modes chosen at construction: kind 0 orders keyed items through a captured
 * ComparatorHolder's comparator, and any other kind orders MaterialButtons within a captured
 * toggle group.
 */
package unnamed;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Comparator;

public final class SortComparator implements Comparator {
    public final int kind;
    public final Object context;

    public SortComparator(Object context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final int compare(Object first, Object second) {
        Object context = this.context;
        switch (this.kind) {
            case 0:
                SortableItem left = (SortableItem) first;
                SortableItem right = (SortableItem) second;
                boolean bothKeyed = true;
                // Both items must carry a key; a null key on either side fails StateChecks.check
                // before any comparing.
                if (left.key == null || right.key == null) {
                    bothKeyed = false;
                }
                StateChecks.check(bothKeyed);
                ComparatorHolder holder = (ComparatorHolder) context;
                // Each item becomes a pair of its key and its origin's order, and the holder's
                // comparator, cast to ItemOrdering, decides between the pairs.
                return ((ItemOrdering) holder.comparator).compare(new KeyOrderPair(left.key, left.origin.order), new KeyOrderPair(right.key, right.origin.order));
            default:
                MaterialButton button = (MaterialButton) first;
                MaterialButton otherButton = (MaterialButton) second;
                MaterialButtonToggleGroup toggleGroup = (MaterialButtonToggleGroup) context;
                // Buttons are ordered by the m flag (false first), then by pressed state
                // (unpressed first), then by position in the group. For two unpressed buttons with
                // equal m at indexes 3 and 1, the result is positive, which puts index 1 first.
                int compareTo = Boolean.valueOf(button.m).compareTo(Boolean.valueOf(otherButton.m));
                if (compareTo == 0) {
                    int pressedCompare = Boolean.valueOf(button.isPressed()).compareTo(Boolean.valueOf(otherButton.isPressed()));
                    if (pressedCompare == 0) {
                        return Integer.valueOf(toggleGroup.indexOfChild(button)).compareTo(Integer.valueOf(toggleGroup.indexOfChild(otherButton)));
                    }
                    return pressedCompare;
                }
                return compareTo;
        }
    }
}
