package io.cloudx.sdk.internal.renderer

import android.view.View

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** Default orientation value for the fullscreen ad Activities. */
internal const val FULLSCREEN_DEFAULT_ORIENTATION = 2

/**
 * Safe-area for fullscreen ads: pads [this] by the union of the system-bar and display-cutout insets,
 * then consumes the insets.
 */
internal fun View.padForSafeArea() {
  ViewCompat.setOnApplyWindowInsetsListener(this) { v, compat ->
    val insets = compat.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
    v.setPadding(insets.left, insets.top, insets.right, insets.bottom)
    // Consuming stops child views from applying the same insets a second time.
    WindowInsetsCompat.CONSUMED
  }
  // Requests a pass so the listener also runs when the view is already attached.
  ViewCompat.requestApplyInsets(this)
}
