/*
 * Sorted map over a binary tree of TreeNode, ordered by the given comparator. Lookups walk down
 * from the root comparing keys, and the iterators walk the same tree in either direction. Updates
 * build a new root and return a new map instead of reassigning this map's final fields, and
 * without returns this same instance when the key is absent.
 */
package unnamed;

import java.util.Comparator;
import java.util.Iterator;

public final class ImmutableTreeMap extends SortedMapBase {
    public final TreeNode root;
    public final Comparator comparator;

    public ImmutableTreeMap(TreeNode root, Comparator comparator) {
        this.root = root;
        this.comparator = comparator;
    }

    @Override
    public final Iterator descendingIterator() {
        Comparator comparator = this.comparator;
        TreeNode node = this.root;
        return new TreeIterator(node, comparator, true);
    }

    @Override
    public final boolean containsKey(Object obj) {
        return findNode(obj) != null;
    }

    @Override
    public final Object get(NodeKey key) {
        // A missing key yields null.
        TreeNode node = findNode(key);
        return node != null ? node.getValue() : null;
    }

    @Override
    public final Comparator comparator() {
        return this.comparator;
    }

    @Override
    public final boolean isEmpty() {
        return this.root.isEmpty();
    }

    @Override
    public final Iterator iterator() {
        Comparator comparator = this.comparator;
        TreeNode node = this.root;
        return new TreeIterator(node, comparator, false);
    }

    @Override
    public final Object lastKey() {
        return this.root.getMax().getKey();
    }

    @Override
    public final Object firstKey() {
        return this.root.getMin().getKey();
    }

    @Override
    public final Object lowerKey(Object obj) {
        TreeNode node = this.root;
        TreeNode predecessor = null;
        while (!node.isEmpty()) {
            int compare = this.comparator.compare(obj, node.getKey());
            // Example with root 20 and children 10 and 30: lowerKey(30) turns right at 20, matches
            // 30 with an empty left subtree and returns 20, while lowerKey(10) finds no such
            // ancestor and returns null.
            if (compare == 0) {
                if (!node.getLeft().isEmpty()) {
                    TreeNode left = node.getLeft();
                    while (!left.getRight().isEmpty()) {
                        left = left.getRight();
                    }
                    return left.getKey();
                } else if (predecessor != null) {
                    return predecessor.getKey();
                } else {
                    return null;
                }
            } else if (compare < 0) {
                node = node.getLeft();
            } else {
                // Going right means this node's key is smaller than obj, so it is the best
                // predecessor found so far.
                predecessor = node;
                node = node.getRight();
            }
        }
        // Reached only when the walk hits an empty node, meaning obj is not a key.
        Failures.fail(obj, "Couldn't find predecessor key of non-present key: ");
        return null;
    }

    @Override
    public final void forEachEntry(SharedUtils sharedUtils) {
        this.root.traverse(sharedUtils);
    }

    @Override
    public final SortedMapBase withEntries(Iterable iterable, Object obj) {
        TreeNode node = this.root;
        Comparator comparator = this.comparator;
        return new ImmutableTreeMap(((NonEmptyNode) node.insert(obj, iterable, comparator)).copy(2, null, null), comparator);
    }

    @Override
    public final SortedMapBase without(Object obj) {
        if (!containsKey(obj)) {
            return this;
        }
        TreeNode node = this.root;
        Comparator comparator = this.comparator;
        return new ImmutableTreeMap(node.remove(obj, comparator).copyNode(2, null, null), comparator);
    }

    /**
     * Binary search from the root: smaller keys go left and larger ones right, and null is
     * returned once an empty node is reached.
     */
    public final TreeNode findNode(Object obj) {
        TreeNode node = this.root;
        while (!node.isEmpty()) {
            int compare = this.comparator.compare(obj, node.getKey());
            if (compare < 0) {
                node = node.getLeft();
            } else if (compare == 0) {
                return node;
            } else {
                node = node.getRight();
            }
        }
        return null;
    }

    @Override
    public final int size() {
        return this.root.size();
    }
}
