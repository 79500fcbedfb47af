package unnamed

import kotlinx.coroutines.CoroutineScope

class VariantSuspendLambda(
    val owner: ExceptionHandlerOwner,
    val loader: MOLoader,
    val variant: Int,
) : suspend (CoroutineScope) -> Any? {
    // Both variants load through the owner; they differ only in the mode handed over.
    override suspend fun invoke(scope: CoroutineScope): Any? =
        when (variant) {
            // Variant 0 selects mode 0, and every other variant value, not only 1, selects mode 1.
            0 -> ExceptionHandlerOwner.load(owner, loader, 0)
            else -> ExceptionHandlerOwner.load(owner, loader, 1)
        }
}
