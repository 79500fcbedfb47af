/*
 * Checks DisplaySizeProvider and ZeroSizeResolver on a Robolectric screen of 400 by 900 dp at
 * xhdpi.
 */
package unnamed

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SizeResolutionTest {
    @Test
    @Config(qualifiers = "w400dp-h900dp-xhdpi")
    fun displaySizeUsesTheLargerSideForBoth() {
        val context: Context = RuntimeEnvironment.getApplication()
        val size = DisplaySizeProvider(context).getSize(SizeRequest())
        // At xhdpi's factor of 2 that is 800 by 1800 px, and the provider gives 1800 for both
        // sides.
        assertEquals(PixelSize(MaxDimension(1800), MaxDimension(1800)), size)
        assertNotEquals(PixelSize(MaxDimension(1800), MaxDimension(800)), PixelSize(MaxDimension(800), MaxDimension(1800)))

        assertEquals(PixelSize.ZERO, ZeroSizeResolver().size(SizeRequest()))
        // PixelSize.ZERO prints both sides as Undefined, not as zero pixels.
        assertEquals("Size(width=Dimension.Undefined, height=Dimension.Undefined)", PixelSize.ZERO.toString())
    }
}
