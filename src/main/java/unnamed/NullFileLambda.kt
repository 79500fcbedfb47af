/*
 * Works as a File function that ignores its argument and always returns null.
 */
package unnamed

import java.io.File

object NullFileLambda : Function1<File, Void?> {
    override fun invoke(p1: File): Void? {
        return null
    }
}
