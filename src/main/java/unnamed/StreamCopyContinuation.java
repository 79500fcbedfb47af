/*
 * Continuation frame for StreamCopier.copy: resuming stores the result, sets the top bit of label,
 * and calls copy again with null streams and this frame.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import kotlin.coroutines.Continuation;

public final class StreamCopyContinuation extends Continuation2 {
    public int label;
    public Object result;
    public OutputStream output;

    public StreamCopyContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) throws IOException {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return StreamCopier.copy(null, null, this);
    }
}
