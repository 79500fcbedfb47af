/*
 * Queues friendly obstructions until a page finishes loading, then creates an Open Measurement
 * session through the factory and replays the queue into it. Impressions and finish go to the
 * session while it exists and do nothing otherwise.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.view.View
import android.webkit.WebView
import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.omid.OmidSession
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory

/** An MRAID creative's Open Measurement: the session starts once its page has loaded. */
internal class MraidOmidController(
    private val creativeInfo: OmidCreativeInfo,
    private val omidManager: OmidManager,
    private val omidSessionFactory: OmidSessionFactory,
    private val rendererTelemetry: RendererTelemetry,
) {
    private var session: OmidSession? = null
    private val pendingObstructions = mutableListOf<Triple<View, FriendlyObstructionPurpose, String>>()

    /** The markup to load; the measurement script joins it while Open Measurement runs. */
    fun injectInto(html: String): String = html

    fun onPageFinished(webView: WebView) {
        // The factory returns null when Open Measurement is inactive. The queue is cleared either
        // way, so obstructions added before a page finish with no session are dropped.
        session = omidSessionFactory.create(omidManager, creativeInfo, webView)?.also { session ->
            pendingObstructions.forEach { (view, purpose, reason) -> session.addFriendlyObstruction(view, purpose, reason) }
            rendererTelemetry.track("renderer_omid_session_started")
        }
        pendingObstructions.clear()
    }

    fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose, reason: String) {
        // Goes straight to a live session; otherwise it waits in the queue for the next
        // onPageFinished.
        session?.addFriendlyObstruction(view, purpose, reason) ?: pendingObstructions.add(Triple(view, purpose, reason))
    }

    fun fireImpression() {
        session?.impressionOccurred()
    }

    fun finish() {
        session?.finish()
        // Dropping the session makes later impressions no-ops and sends new obstructions back to
        // the queue.
        session = null
    }
}
