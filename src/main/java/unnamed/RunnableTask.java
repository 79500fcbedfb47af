/*
 * Future that runs a wrapped task. If the task throws, the throwable is stored as the future's
 * exception before it propagates.
 */
package unnamed;

public final class RunnableTask extends BaseFuture implements Runnable {
    public final Runnable task;

    public RunnableTask(Runnable task) {
        // getClass throws NullPointerException for a null task, so the failure happens here rather
        // than at run time.
        task.getClass();
        this.task = task;
    }

    @Override
    public final String describe() {
        return "task=[" + this.task + "]";
    }

    @Override
    public final void run() {
        try {
            this.task.run();
        } catch (Throwable e) {
            this.setException(e);
            // Rethrown after being recorded, so the thread running the task still sees the
            // failure.
            throw e;
        }
    }
}
