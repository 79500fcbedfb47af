package unnamed

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

/**
 * Request / response pipeline steps and the session-store fallback, selected by [kind].
 * [target] is the value the selected step works with (a transform, a validator list, a client, ...).
 */
@Suppress("UNCHECKED_CAST")
internal class RequestFlowHandler(private val kind: Int, private val target: Any?) {

    /**
     * `first` and `second` are cast unchecked to the selected step's types, so a mismatch throws
     * ClassCastException. Any kind other than 0–5 runs `transformBody` and ignores `second`.
     */
    suspend operator fun invoke(first: Any?, second: Any?): Any? = when (kind) {
        0 -> proceedWithTransformed(first as ey0<Any, Any>, second as ef0)
        1 -> saveBody(first as ey0<Any, Any>, second as ef0)
        2 -> sendAndValidate(first as u71, second as te0)
        3 -> receiveResponse(first as ey0<Any, Any>, second as Any)
        4 -> sendFollowingRedirects(first as u71, second as te0)
        5 -> emitFallbackSession(first as FlowCollector<h91>, second as Throwable)
        else -> transformBody(first as ey0<Any, Any>)
    }

    /** Replaces the response with the transformed one, if the transform returns any. */
    private suspend fun proceedWithTransformed(context: ey0<Any, Any>, response: ef0) {
        val transform = target as suspend (ef0) -> ef0?
        val transformed = transform(response)
        // A null transform result leaves the current response in place.
        if (transformed != null) context.d(transformed)
    }

    /** Saves the response body once, then continues with the response of the saved call. */
    private suspend fun saveBody(context: ey0<Any, Any>, response: ef0) {
        val call = response.b()
        val attributes = call.attributes
        // A call already carrying the `v00.a` key returns without continuing the context.
        if (attributes.c().containsKey(v00.a)) {
            val logger = v00.a()
            if (logger.n()) logger.g("Skipping body saving for ${call.c().url}")
            return
        }
        val savedResponse = try {
            val logger = v00.a()
            if (logger.n()) logger.g("Saving body for ${call.c().url}")
            vd1.k(call).d()
        } finally {
            // Runs whether or not reading the body succeeded. Its exception is only logged, so it
            // never replaces the read error.
            runCatching { zq1.b(response.c()) }.exceptionOrNull()?.let { v00.a().e(it) }
        }
        // Set only after saving succeeded.
        attributes.e(v00.b, Unit)
        context.d(savedResponse)
    }

    /** Sends the request and validates the response against the validator list. */
    private suspend fun sendAndValidate(sender: u71, request: te0): hd0 {
        val call = sender.b.a(request)
        // Validators run before the call is returned, so a throwing validator fails the send.
        cd0.b(target as List<Any>, call.d())
        return call
    }

    /** Runs the client's response pipeline for the call and continues with the updated call. */
    private suspend fun receiveResponse(context: ey0<Any, Any>, subject: Any) {
        if (subject !is hd0) {
            throw IllegalStateException("Error: HttpClientCall expected, but found $subject(${subject::class}).")
        }
        val response = (target as fd0).i.a(Unit, subject.d()) as ef0
        // The call is updated in place and then passed on.
        subject.d = response
        context.d(subject)
    }

    /** Sends the request and follows redirects for the methods that allow it. */
    private suspend fun sendFollowingRedirects(sender: u71, request: te0): Any? {
        val call = sender.b.a(request)
        // Methods outside `qe0.a` return the first call without redirect handling.
        if (!qe0.a.contains(call.c().method)) return call
        return qe0.a(sender, request, call, (target as im).a)
    }

    /** Emits a fallback session when the session datastore could not be read. */
    private suspend fun emitFallbackSession(collector: FlowCollector<h91>, error: Throwable) {
        val fallback = (target as ib1).b.a(null)
        val state = h91(fallback, null, null)
        Log.d(
            "FirebaseSessions",
            "Init session datastore failed with exception message: ${error.message}. Emit fallback session ${fallback.a}"
        )
        collector.emit(state)
    }

    /** Transforms a response body and checks that the result has the expected type. */
    private suspend fun transformBody(context: ey0<Any, Any>): Any? {
        val container = context.b() as ff0
        val info = container.a
        val body = container.b
        // A body that is not `ph` is left untouched and the context is not continued.
        if (body !is ph) return Unit
        val transform = target as suspend (jj1, ef0, Any, ik1) -> Any?
        val result = transform(jj1(), (context.b as hd0).d(), body, info) ?: return Unit
        // An `fv0` result passes regardless of the expected type.
        if (result !is fv0 && !info.a.isInstance(result)) {
            d52.m("transformResponseBody returned ", result, " but expected value of type ", info)
            // Returns null rather than Unit on a type mismatch, without continuing the context.
            return null
        }
        context.d(ff0(info, result))
        return Unit
    }
}
