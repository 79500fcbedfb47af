/*
 * Packs several unrelated suspend actions into one class: the integer kind picks a branch, and the
 * two captured values are cast to whatever that branch needs. Each invocation runs one branch and
 * returns its value, or Unit where the branch only has side effects. Only the caller keeps kind
 * and argument types matched, and a mismatch throws ClassCastException at the cast. Kinds 3 and 5,
 * and kinds 4 and 6, make the same calls on differently typed first arguments.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorPlacementType
import co.gartelor.sdk.api.GartelorScreen
import java.net.URLEncoder
import kotlinx.coroutines.withContext

/**
 * Suspend block whose body is chosen by [kind]; [firstArg] and [secondArg] are the
 * values it captured.
 */
class LinkingSuspendLambda(
    private val firstArg: Any?,
    private val secondArg: Any?,
    private val kind: Int,
) {
    /**
     * The cursor goes into firstArg and the API into secondArg, which is the order branch 1 reads
     * them back in.
     */
    constructor(api: LinkAccountApi, after: String?) : this(after, api, 1)

    suspend operator fun invoke(): Any? {
        when (kind) {
            // 0 — opens the given screen, its result is ignored
            0 -> {
                val u = firstArg as ScreenPresenter
                val screen = secondArg as GartelorScreen
                ScreenPresenter.showScreen(u, screen)
                return Unit
            }
            // 1 — loads link-account messages, optionally after a cursor
            1 -> {
                val api = secondArg as LinkAccountApi
                val after = firstArg as String?
                val encoded = if (after != null) URLEncoder.encode(after, "UTF-8") else null
                // For example, a cursor of "a b" is form-encoded to "a+b", giving "?after=a+b". A
                // null cursor adds no query at all.
                val query = if (encoded != null) "?after=".plus(encoded) else ""
                return api.client.get("/link-account/messages".plus(query), MessagesResponseHandler(api, 0))
            }
            // 2 — sends user events
            2 -> {
                val sender = firstArg as UserEventsSender
                val body = secondArg as String
                sender.requestClient.request(
                    sender.settings.baseUrl,
                    "/link-account/user-events",
                    2,
                    body,
                    UserEventsResponseHandler,
                    UserEventsErrorHandler
                )
                return Unit
            }
            3 -> {
                val background = firstArg as io.bidmachine.rendering.internal.meanbackground.v
                return io.bidmachine.ads.networks.adaptiverendering.f.b(background.c, secondArg as Bitmap)
            }
            4 -> {
                val a = firstArg as io.bidmachine.rendering.internal.meanbackground.v
                val renderer = a.b
                val view = io.bidmachine.rendering.internal.meanbackground.b0.a(secondArg as View)
                // Runs SuspendBlock in the context returned by renderer.b.b() and returns whatever
                // that block produces.
                return withContext(renderer.b.b(), SuspendBlock(renderer, view, null, 11))
            }
            5 -> {
                val y2 = firstArg as io.bidmachine.rendering.internal.meanbackground.y
                return io.bidmachine.ads.networks.adaptiverendering.f.b(y2.c, secondArg as Bitmap)
            }
            6 -> {
                val a = firstArg as io.bidmachine.rendering.internal.meanbackground.y
                val renderer = a.b
                val view = io.bidmachine.rendering.internal.meanbackground.b0.a(secondArg as View)
                return withContext(renderer.b.b(), SuspendBlock(renderer, view, null, 11))
            }
            // default — Gartelor.startLinking
            else -> {
                // Any kind outside 0 to 6, including a negative one, ends up here.
                val context = firstArg as Context
                val placementType = secondArg as GartelorPlacementType
                Gartelor.startLinking(context, placementType)
                return Unit
            }
        }
    }
}
