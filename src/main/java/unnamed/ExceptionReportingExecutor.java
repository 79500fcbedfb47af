/*
 * Single-thread scheduled executor that reports task failures to an ExceptionHandler and blocks on
 * close until its work ends. After each task, afterExecute takes the failure either from the
 * thrown cause or from the finished Future wrapping the task, and hands it to the handler. close
 * shuts the pool down and waits for termination.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ExceptionReportingExecutor extends ScheduledThreadPoolExecutor implements AutoCloseable {
    public final ExceptionHandler exceptionHandler;

    public ExceptionReportingExecutor(final ExceptionHandler exceptionHandler, final ThreadFactoryImpl threadFactory) {
        super(1, threadFactory);
        this.exceptionHandler = exceptionHandler;
    }

    @Override
    public final void afterExecute(final Runnable command, Throwable cause) {
        super.afterExecute(command, cause);
        // Tasks given through submit or schedule are wrapped in a Future that captures their
        // exception, so cause arrives null and the failure has to be read back through get.
        if (cause == null && command instanceof Future) {
            final Future future = (Future) command;
            try {
                // get runs only once the future is done, so it never blocks, and a periodic task
                // that has not finished is skipped.
                if (future.isDone()) {
                    future.get();
                }
            } catch (final CancellationException ignored) {
            } catch (final ExecutionException ee) {
                cause = ee.getCause();
            } catch (final InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        if (cause != null) {
            exceptionHandler.handleException(cause);
        }
    }

    @Override
    public final void close() {
        if ((ExecutorService) this != ForkJoinPool.commonPool()) {
            final boolean terminated = isTerminated();
            if (!terminated) {
                shutdown();
                boolean isInterrupted = false;
                boolean awaitTermination = terminated;
                // Waits in one-day slices until termination. The first interrupt calls shutdownNow
                // to cancel pending tasks, later interrupts are ignored, and the interrupt flag is
                // restored after waiting ends.
                while (!awaitTermination) {
                    try {
                        awaitTermination = this.awaitTermination(1L, TimeUnit.DAYS);
                    } catch (final InterruptedException ignored) {
                        if (isInterrupted) {
                            continue;
                        }
                        shutdownNow();
                        isInterrupted = true;
                    }
                }
                if (isInterrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
