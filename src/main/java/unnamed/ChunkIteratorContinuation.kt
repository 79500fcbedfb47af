/*
 * Emits, as a cold flow, the offset of each six-int entry, counted across all chunks in order, and
 * skips entries whose lookup returns -1.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun IntTable.chunkIndices(): Flow<Int> = flow {
  val v = chunks
  var k = 0
  v.forEach { chunk ->
    var j = 0
    while(j < chunk.size) {
      if(lookup(k) != -1) {
        emit(k)
      }
      // Each entry spans six ints.
      j += 6
      k += 6
    }
  }
}
