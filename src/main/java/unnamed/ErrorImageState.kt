/*
 * State of an image that failed to load, holding an optional painter and its ErrorState; it prints
 * as Error(...).
 */
package unnamed

import androidx.compose.ui.graphics.painter.Painter

public data class ErrorImageState(
  public override val painter: Painter?,
  val result: ErrorState,
) : PainterProvider() {
  override fun toString(): String = "Error(painter=$painter, result=$result)"
}
