/*
 * Callback for reporting status codes, with or without a message, and failure codes, each tied to
 * its source.
 */
package unnamed;

public interface StatusCallback {
    void notifyStatus(StatusSource source, int code);

    void notifyStatus(StatusSource source, int code, String message);

    void notifyFailure(StatusSource source, int code);
}
