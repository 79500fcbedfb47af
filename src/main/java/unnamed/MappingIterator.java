/*
 * Applies a transform to each item of a wrapped collection or sequence, one item at a time as it
 * is iterated. Kind 0 is built from a collection and passes remove through to its iterator. Kind 1
 * is built from a sequence and rejects remove. Each value is transformed when next is called and
 * is not cached.
 */
package unnamed;

import java.util.Iterator;

public final class MappingIterator implements Iterator, IteratorMarker {
    public final int kind;
    public final Object source;
    public final Iterator iterator;
    public MappingIterator(MappedCollection collection) {
        this.kind = 0;
        this.source = collection;
        this.iterator = collection.items.iterator();
    }

    public MappingIterator(MappedSequence sequence) {
        this.kind = 1;
        this.source = sequence;
        this.iterator = sequence.items.iterator();
    }

    @Override
    public final boolean hasNext() {
        // Only the wrapped iterator is asked, so no transform runs until next.
        switch (this.kind) {
            case 0:
                return this.iterator.hasNext();
            default:
                return this.iterator.hasNext();
        }
    }

    @Override
    public final Object next() {
        int kind = this.kind;
        Iterator iterator = this.iterator;
        Object source = this.source;
        switch (kind) {
            case 0:
                // The transform is read from the source on every call and applied to the raw
                // element just taken from the wrapped iterator.
                return ((MappedCollection) source).transform.invoke(iterator.next());
            default:
                return ((MappedSequence) source).transform.invoke(iterator.next());
        }
    }

    @Override
    public final void remove() {
        switch (this.kind) {
            case 0:
                // This removes from the underlying collection itself and follows its iterator's
                // rules. A standard iterator, for example, throws IllegalStateException if remove
                // comes before next.
                this.iterator.remove();
                return;
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }
}
