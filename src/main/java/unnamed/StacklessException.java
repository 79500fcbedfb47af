/*
 * Throwable whose kind 0 skips stack capture, while other kinds capture as usual.
 */
package unnamed;

public final class StacklessException extends Throwable {
    public final int kind;

    public StacklessException(String message, int kind) {
        super(message);
        this.kind = kind;
    }

    @Override // java.lang.Throwable
    public final Throwable fillInStackTrace() {
        // The Throwable constructor calls this before kind is assigned, while it still reads 0, so
        // construction never captures a stack; kind only affects later calls.
        switch (this.kind) {
            case 0:
                synchronized (this) {
                }
                return this;
            default:
                return super.fillInStackTrace();
        }
    }
}
