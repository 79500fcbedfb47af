/*
 * Returns a copy of the state with one flag set to receiver: kind 0 replaces the second copy
 * argument, and any other kind replaces the third.
 */
package unnamed

class FlagUpdateLambda(val receiver: Boolean, val kind: Int) : Function1<UiState, UiState> {
    override fun invoke(state: UiState): UiState = when (kind) {
        0 -> {
            state.copy(state.component1(), receiver)
        }

        else -> {
            state.copy(state.component1(), state.component2(), receiver)
        }
    }
}
