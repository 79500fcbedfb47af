/*
 * A FrameLayout container that reports each incoming touch event to DetectTouchUtils under the
 * "io.cloudx.sdk" tag before normal dispatch. It also narrows the transparent region the window
 * reports by cutting out the area of each visible, rotated, non-empty child. Measurement follows
 * FrameLayout unchanged.
 */
package io.cloudx.sdk.jni_bridge.internal

import android.content.Context
import android.graphics.Region
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.safedk.android.analytics.brandsafety.DetectTouchUtils

internal class AdViewRootLayout(context: Context) : FrameLayout(context) {
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        DetectTouchUtils.viewOnTouch("io.cloudx.sdk", this, ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Reused buffer for getLocationInWindow, so no array is allocated on each pass; index 0 holds
     * x and index 1 holds y.
     */
    private val windowLocation = IntArray(2)

    override fun gatherTransparentRegion(region: Region?): Boolean {
        // The base result is computed first and returned as is; the child cutouts below only edit
        // the region object in place.
        val transparentRegionGathered = super.gatherTransparentRegion(region)
        region?.let {
            getLocationInWindow(windowLocation)
            for (index in 0 until childCount) {
                val child = getChildAt(index)
                // Only visible children with a non-zero rotation and both sizes above zero are cut
                // out; a child at rotation 0f leaves the region as the base class gathered it.
                if (child.visibility != View.VISIBLE || child.rotation == 0f || child.width == 0 || child.height == 0) {
                    continue
                }

                // Remove the rotated child's on-window bounds from the transparent region.
                val bounds = rotatedViewBounds(child)
                // The rotatedViewBounds result is shifted by this layout's window offset so it
                // matches window coordinates, e.g. a left of 10 with the layout at x 40 starts the
                // cut at x 50.
                region.op(
                    bounds.left + windowLocation[0],
                    bounds.top + windowLocation[1],
                    bounds.right + windowLocation[0],
                    bounds.bottom + windowLocation[1],
                    Region.Op.DIFFERENCE
                )
            }
        }

        return transparentRegionGathered
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The zero-size branch is never taken; normal measurement always applies.
        if (1 != 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            setMeasuredDimension(0, 0)
        }
    }
}
