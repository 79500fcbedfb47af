/*
 * Wraps a holder's proceed() call in a suspending handler chosen by variant. Variants 0 and 1
 * differ only in how the payload becomes the error context: an InterceptedSubject goes through
 * toErrorContext, an InterceptedResult is wrapped in ResultErrorContext. A null from the block
 * swallows the failure.
 */
package unnamed

private class ExceptionHandlingLambda(
    private val variant: Int,
    private val block: suspend (Any?, Any) -> Any?,
) {

    // Variants 0 and 1 hand a failure of proceed() to the block, which may return an error to rethrow
    suspend operator fun invoke(holder: StateHolderScope) {
        when (variant) {
            0 -> {
                try {
                    holder.proceed()
                } catch (ex: Throwable) {
                    val errorContext = (holder.payload as InterceptedSubject).toErrorContext()
                    val rethrown = block(errorContext, ex) as Throwable?
                    if (rethrown != null) {
                        throw rethrown
                    }
                }
            }
            1 -> {
                try {
                    holder.proceed()
                } catch (ex: Throwable) {
                    val errorContext = ResultErrorContext(holder.payload as InterceptedResult)
                    val rethrown = block(errorContext, ex) as Throwable?
                    if (rethrown != null) {
                        throw rethrown
                    }
                }
            }
            else -> {
                // Other variants hand the payload and a reference to proceed to the block, which
                // decides whether and when to continue.
                block(holder.payload, holder::proceed)
            }
        }
    }
}
