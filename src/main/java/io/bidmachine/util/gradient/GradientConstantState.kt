package io.bidmachine.util.gradient

import android.content.res.ColorStateList
import android.graphics.BlendMode
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build

internal class GradientConstantState : Drawable.ConstantState {

    /**
     * The mode with which to apply a tint to the resulting gradient
     */
    var tintMode: BlendMode? = if (Build.VERSION.SDK_INT >= 29) BlendMode.SRC_IN else null

    /**
     * The type of the gradient
     */
    val type: Int

    /**
     * The colors to be distributed along the gradient line
     */
    var colors: Array<ColorStateList?>? = null

    /**
     * The solid fill color
     */
    var solidColor: ColorStateList? = null
    var innerRadius = -1
    var thickness = -1

    /**
     * The relative X position of the center of the gradient
     */
    var centerX = 0.5f

    /**
     * The relative Y position of the center of the gradient
     */
    var centerY = 0.5f
    var centerRadius = 0.5f

    /**
     * The tint to apply to the resulting gradient
     */
    var tint: ColorStateList? = null
    var baseChangingConfigurations = 0
    var density = 0
    var startColor: ColorStateList? = null

    /**
     * The relative positions of the colors
     */
    var gradientPositions: FloatArray? = null

    /**
     * The radius of the corners, or 0 for square corners
     */
    var radius = 0f

    /**
     * The radii of the individual corners, or null for
     * rectangular corners
     */
    var cornerRadii: FloatArray? = null
    var padding: Rect? = null
    var alpha = 0

    /**
     * Indicates if the opaque shape has square corners
     */
    var isRectangle = false

    /**
     * Indicates if all colors are fully opaque
     */
    var isOpaque = false
    var insetLevel = -1
    var width = -1
    var height = -1
    var dashWidth = 3.0f
    var dashGap = 9.0f
    var dither = false

    /**
     * A type of 0 is rejected, and each int color becomes a single-state ColorStateList.
     */
    constructor(type: Int, colors: IntArray?) {
        if (type == 0) {
            throw NullPointerException()
        }
        this.type = type
        this.colors = colors?.map { ColorStateList.valueOf(it) }?.toTypedArray<ColorStateList?>()
        solidColor = null
        computeFlags()
    }

    constructor(source: GradientConstantState) {
        baseChangingConfigurations = source.baseChangingConfigurations
        density = source.density
        type = source.type
        solidColor = source.solidColor
        startColor = source.startColor
        // Arrays and padding are cloned so edits on either state stay local, while the
        // ColorStateList objects themselves are shared.
        colors = source.colors?.clone()
        gradientPositions = source.gradientPositions?.clone()
        insetLevel = source.insetLevel
        radius = source.radius
        cornerRadii = source.cornerRadii?.clone()
        padding = source.padding?.let { Rect(it) }
        width = source.width
        height = source.height
        dashWidth = source.dashWidth
        dashGap = source.dashGap
        dither = source.dither
        innerRadius = source.innerRadius
        thickness = source.thickness
        centerX = source.centerX
        centerY = source.centerY
        centerRadius = source.centerRadius
        alpha = source.alpha
        isRectangle = source.isRectangle
        isOpaque = source.isOpaque
        tint = source.tint
        tintMode = source.tintMode
    }

    /**
     * Recompute boolean flags based on current gradient properties.
     */
    fun computeFlags() {
        // Both flags reset first so neither keeps a stale true.
        isRectangle = false
        isOpaque = false
        if (colors != null || solidColor != null) {
            // Opaque only if every non-null color has alpha byte 255: 0xFF336699 passes, but
            // 0x80336699 (alpha 128) fails. With colors null, the alpha of solidColor decides
            // instead.
            if ((colors?.any { it != null && (it.defaultColor shr 24 and 0xFF) != 255 }
                    ?: solidColor?.let { (it.defaultColor shr 24 and 0xFF) != 255 }) != true) {
                isOpaque = true
                // A rectangle also needs no radius and no per-corner radii.
                isRectangle = radius <= 0f && cornerRadii == null
            }
        }
    }

    /**
     * Combines its own configurations with those of the start, solid and tint lists.
     */
    override fun getChangingConfigurations(): Int {
        return (baseChangingConfigurations or
                (startColor?.changingConfigurations ?: 0) or
                (solidColor?.changingConfigurations ?: 0) or
                (tint?.changingConfigurations ?: 0))
    }

    override fun newDrawable(): Drawable {
        return GradientStateDrawable(this)
    }
}
