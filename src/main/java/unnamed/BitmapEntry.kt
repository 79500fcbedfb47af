/*
 * Pairs a bitmap drawable with a flag under value equality: entries are equal only when both
 * fields are, and equal entries hash alike.
 */
package unnamed

import android.graphics.drawable.BitmapDrawable

class BitmapEntry(
  val drawable: BitmapDrawable,
  val flag: Boolean,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is BitmapEntry) return false
    return drawable == other.drawable && flag == other.flag
  }

  override fun hashCode(): Int = drawable.hashCode() * 31 + flag.hashCode()
}
