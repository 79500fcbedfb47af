/*
 * Builds a GradientDrawable from the colors, corners, center, radius, size, dither and tint of a
 * GradientConstantState, and returns that same state object as its constant state.
 */
package io.bidmachine.util.gradient

import android.graphics.drawable.GradientDrawable

/**
 * The drawable of a [GradientConstantState]: its colors, corners, center, radius and size.
 */
internal class GradientStateDrawable(private val state: GradientConstantState) : GradientDrawable() {
    init {
        val colors = state.colors
        if (colors != null) {
            // A null entry in the color list becomes 0 in the color array. The gradient positions
            // are passed as they are, even when null.
            setColors(IntArray(colors.size) { colors[it]?.defaultColor ?: 0 }, state.gradientPositions)
        } else if (state.solidColor != null) {
            color = state.solidColor
        }
        val radii = state.cornerRadii
        // Per-corner radii take precedence over the single radius.
        if (radii != null) cornerRadii = radii else cornerRadius = state.radius
        // A width of 0 and a height of 40 still call setSize(0, 40).
        if (state.width > 0 || state.height > 0) setSize(state.width, state.height)
        setGradientCenter(state.centerX, state.centerY)
        gradientRadius = state.centerRadius
        setDither(state.dither)
        if (state.tint != null) setTintList(state.tint)
    }

    override fun getConstantState(): ConstantState = state
}
