/*
 * Read-only view of an outgoing request. Method, url, body and attributes are taken from the
 * builder once, at construction, so later reassignment of the builder's fields does not show here.
 * The coroutine context is looked up on the call each time it is asked for.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;

public final class RequestDelegate implements OutgoingRequest {
    public final ClientCall request;
    public final HttpMethod method;
    public final HttpRequestInfo url;
    public final RequestContent body;
    public final AttributeHolder attributes;
    public RequestDelegate(ClientCall request, ConnectRequest builder) {
        this.request = request;
        this.method = builder.method;
        this.url = builder.url;
        this.body = builder.body;
        this.attributes = builder.attributes;
    }

    @Override
    public final MessageContent getBody() {
        return this.body;
    }

    @Override
    public final AttributeHolder getAttributes() {
        return this.attributes;
    }

    @Override
    public final CoroutineContext getCoroutineContext() {
        // Not stored, so it always reflects the call's current context.
        return this.request.getCoroutineContext();
    }

    @Override
    public final HttpMethod getMethod() {
        return this.method;
    }

    @Override
    public final HttpRequestInfo getUrl() {
        return this.url;
    }
}
