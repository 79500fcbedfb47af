package io.bidmachine.util.gradient

import android.content.res.ColorStateList

/**
 * Extracts the default color from a [ColorStateList].
 */
val ColorStateListDefaultColor: ColorStateList?.() -> Int? = { this?.defaultColor }
