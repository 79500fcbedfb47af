/*
 * Holds the suspended state of HttpRequestHandler.execute across suspension points; the
 * constructor sets only owner, and the request fields are left for execute. On resume,
 * invokeSuspend stores the value in result, ORs Integer.MIN_VALUE into labelBits and calls execute
 * with null and this object, returning whatever execute returns.
 */
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;

import kotlin.coroutines.CoroutineContext;

/**
 * Continuation wrapper for {@link HttpRequestHandler#execute}.
 */
public final class HttpRequestContinuation extends ContinuationBase {
    public Object result;
    public int labelBits;
    public final HttpRequestHandler owner;
    public CoroutineContext context;
    public ConnectRequest requestState;
    public RequestSpec requestSpec;
    public HttpURLConnection connection;
    public ResponseSource responseSource;

    public HttpRequestContinuation(HttpRequestHandler owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) throws IOException {
        this.result = result;
        this.labelBits |= Integer.MIN_VALUE;
        return this.owner.execute(null, this);
    }
}
