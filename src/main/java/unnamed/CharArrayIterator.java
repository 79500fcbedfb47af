/*
 * Kotlin CharIterator that walks a char array from index 0 to its end.
 */
package unnamed;

import kotlin.collections.CharIterator;

public final class CharArrayIterator extends CharIterator {
    public final char[] chars;
    public int index;

    public CharArrayIterator(char[] array) {
        super();
        // getClass on a null array throws NullPointerException before the field is set.
        array.getClass();
        this.chars = array;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.index < this.chars.length;
    }

    @Override // kotlin.collections.CharIterator
    public final char nextChar() {
        try {
            char[] chars = this.chars;
            int current = this.index;
            this.index = current + 1;
            return chars[current];
        } catch (ArrayIndexOutOfBoundsException e) {
            // Past the end, the increment is undone so index stays at length, the message goes to
            // Logger2.noSuchElement, and (char) 0 is returned if that call returns.
            this.index--;
            Logger2.noSuchElement(e.getMessage());
            return (char) 0;
        }
    }
}
