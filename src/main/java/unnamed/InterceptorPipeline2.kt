/*
 * Runs a list of suspend interceptors over a shared subject, and any interceptor may replace the
 * subject and continue the rest of the chain from inside its own call. index points at the next
 * interceptor, and -1 marks the chain as finished. processMessage resets both index and subject
 * before running.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

class InterceptorPipeline2(
    payload: Any,
    private val interceptors: List<suspend (InterceptorPipeline2, Any) -> Any?>,
    private var subject: Any,
    private val context: CoroutineContext,
) : StateHolderScope<Any>(payload) {
    private var index = 0

    override suspend fun processMessage(message: Any): Any? {
        index = 0
        subject = message
        return awaitValue()
    }

    override fun currentValue(): Any? = subject

    override suspend fun awaitValue(): Any? = when {
        index < 0 -> subject
        index >= interceptors.size -> {
            index = -1
            subject
        }
        else -> runInterceptors()
    }

    override suspend fun updateValue(value: Any): Any? {
        subject = value
        return awaitValue()
    }

    override val coroutineContext: CoroutineContext
        get() = context

    private suspend fun runInterceptors(): Any? {
        while (index != -1 && index < interceptors.size) {
            // index is advanced before the call, so a nested updateValue or awaitValue resumes
            // with the next interceptor and then sets index to -1, which ends this loop. The
            // interceptors' return values are ignored.
            val interceptor = interceptors[index++]
            interceptor(this, subject)
        }
        index = -1
        return subject
    }
}
