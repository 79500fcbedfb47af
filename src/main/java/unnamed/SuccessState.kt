/*
 * Pairs a painter with its result and compares instances by both values, so two SuccessState
 * objects holding equal painters and equal results are equal and hash alike.
 */
package unnamed

import androidx.compose.ui.graphics.painter.Painter

internal class SuccessState(
    override val painter: Painter,
    val result: yf1
) : PainterProvider() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other
            !is SuccessState
        ) return false

        if (painter != other.painter) return false
        if (result != other.result) return false

        return true
    }

    override fun hashCode(): Int {
        var hash = painter.hashCode()
        hash = hash * 31 + result.hashCode()
        return hash
    }

    override fun toString() = "Success(painter=$painter, result=$result)"
}
