package unnamed

/**
 * Accepts a callback of any argument and result type; invoking has no effect.
 */
internal class CallbackCleanupAction : (Function1<*, *>) -> Unit {
    override fun invoke(callback: Function1<*, *>) {
        // The callback is accepted and deliberately not used.
    }
}
