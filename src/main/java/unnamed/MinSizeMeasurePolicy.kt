/*
 * Measure policy that never measures its children and sizes the layout to the incoming minimums,
 * so minWidth 0 and minHeight 48 give a 0×48 layout.
 */
package unnamed

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

internal object MinSizeMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult = layout(
        constraints.minWidth,
        constraints.minHeight,
        placementBlock = NoOpPlacementBlock.instance
    )
}
