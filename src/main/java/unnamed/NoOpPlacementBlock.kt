package unnamed

import androidx.compose.ui.layout.Placeable

// Cached no-op lambda
val NoOpPlacementBlock: Placeable.PlacementScope.() -> Unit = {}
