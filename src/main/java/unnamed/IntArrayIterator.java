/*
 * Iterates an int array from index 0 upward without boxing; hasNext is true while index is below
 * the array length.
 */
package unnamed;

import kotlin.collections.IntIterator;

public final class IntArrayIterator extends IntIterator {
    public int index;
    public final int[] array;

    public IntArrayIterator(int[] iArr) {
        this.array = iArr;
    }

    @Override
    public final boolean hasNext() {
        return this.index < this.array.length;
    }

    @Override
    public final int nextInt() {
        try {
            int[] iArr = this.array;
            int i = this.index;
            this.index = i + 1;
            return iArr[i];
        } catch (ArrayIndexOutOfBoundsException e) {
            // Stepping the index back leaves the iterator where it was after a read past the end,
            // before the message goes to Preconditions2.throwNoSuchElement.
            this.index--;
            Preconditions2.throwNoSuchElement(e.getMessage());
            return 0;
        }
    }
}
