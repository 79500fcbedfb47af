package unnamed;

/**
 * Receives the failures of tasks that ran on an executor.
 */
public interface ExceptionHandler {
    void handleException(Throwable throwable);
}
