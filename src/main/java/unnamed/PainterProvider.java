/*
 * Abstract source of a Compose Painter, supplied by each subclass.
 */
package unnamed;

import androidx.compose.ui.graphics.painter.Painter;

public abstract class PainterProvider {
    public abstract Painter getPainter();
}
