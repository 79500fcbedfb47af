/*
 * Kotlin Sequence that also returns sub-sequences through head(n) and tail(n).
 */
package unnamed;

import kotlin.sequences.Sequence;

public interface SplittableSequence extends Sequence {
    Sequence head(int n);

    Sequence tail(int n);
}
