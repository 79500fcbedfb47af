/*
 * Forwards every JobHolder member to delegate, except that joinAndRun first suspends until
 * delegate.join returns and only then runs action; if join throws, action is skipped.
 */
package unnamed

class DelegatingJob(
    val delegate: JobDelegate,
    val action: JobAction
) : JobHolder {

    override val context: JobContext
        get() = delegate.context

    override val exception: Throwable?
        get() = delegate.exception

    override suspend fun joinAndRun() {
        delegate.join()
        action.invoke()
    }

    override fun await(input: JobInput): Any? = delegate.await(input)

    override fun cancel(cause: Throwable?) = delegate.cancel(cause)
}
