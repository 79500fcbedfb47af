/*
 * Exercises GradientConstantState. It checks that its opaque and rectangle flags follow its colors
 * and corner radius, and that the flags are refreshed by computeFlags. It also checks that the
 * copy constructor gives the copy arrays of its own, and that newDrawable yields a
 * GradientDrawable bound to the same state.
 */
package io.bidmachine.util.gradient

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GradientConstantStateTest {
    @Test
    fun opacityAndRectangleFollowColorsAndCorners() {
        val opaque = GradientConstantState(1, intArrayOf(0xFF336699.toInt(), 0xFF000000.toInt()))
        assertTrue(opaque.isOpaque)
        assertTrue(opaque.isRectangle)
        // Setting radius alone does not refresh the flags; after computeFlags, a radius of 4 keeps
        // the state opaque but no longer a rectangle.
        opaque.radius = 4f
        opaque.computeFlags()
        assertTrue(opaque.isOpaque)
        assertFalse(opaque.isRectangle)

        // An alpha of 0x80 in the only color makes the state non-opaque, and the test expects it
        // to report not a rectangle as well.
        val translucent = GradientConstantState(1, intArrayOf(0x80336699.toInt()))
        assertFalse(translucent.isOpaque)
        assertFalse(translucent.isRectangle)
        // Null colors count as not opaque when the first argument is 1, but with a first argument
        // of 0 the constructor throws NullPointerException.
        assertFalse(GradientConstantState(1, null).isOpaque)
        assertThrows(NullPointerException::class.java) { GradientConstantState(0, null) }
    }

    @Test
    fun copyKeepsItsOwnArraysAndDrawsTheColors() {
        val state = GradientConstantState(1, intArrayOf(0xFF00FF00.toInt(), 0xFF0000FF.toInt()))
        state.cornerRadii = floatArrayOf(1f, 1f, 2f, 2f, 3f, 3f, 4f, 4f)
        state.baseChangingConfigurations = Configuration.ORIENTATION_LANDSCAPE
        state.tint = ColorStateList.valueOf(0xFFFF0000.toInt())
        val copy = GradientConstantState(state)
        // Writes into the copy's corner radii and colors must leave the original at 1f and green,
        // so the copy must not share these arrays.
        copy.cornerRadii!![0] = 9f
        copy.colors!![0] = null
        assertEquals(1f, state.cornerRadii!![0])
        assertEquals(0xFF00FF00.toInt(), state.colors!![0]!!.defaultColor)
        // The changing configurations set on the original, including its tint, must carry over to
        // the copy unchanged.
        assertEquals(state.changingConfigurations, copy.changingConfigurations)

        // The drawable must hold this exact state object and draw both colors in their given
        // order.
        val drawable = state.newDrawable() as GradientDrawable
        assertSame(state, drawable.constantState)
        assertArrayEquals(intArrayOf(0xFF00FF00.toInt(), 0xFF0000FF.toInt()), drawable.colors)
    }
}
