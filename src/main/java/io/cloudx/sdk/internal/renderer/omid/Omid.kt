package io.cloudx.sdk.internal.renderer.omid

import android.content.Context
import android.view.View
import android.webkit.WebView
import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose

/** What an Open Measurement session says about its creative. */
internal data class OmidCreativeInfo(val bidId: String, val advertiserDomains: List<String>)

/**
 * Whether Open Measurement runs. Its SDK (the partner build) is not part of this app, so no
 * session starts and the renderers measure nothing through it.
 */
internal class OmidManager private constructor(val isActive: Boolean) {
    companion object {
        private val shared = OmidManager(isActive = false)

        fun instance(context: Context): OmidManager = shared
    }
}

/** One creative's measurement session: the views that may cover it, and its impression. */
internal class OmidSession(val creativeInfo: OmidCreativeInfo, val webView: WebView) {
    val obstructions = mutableListOf<Pair<View, FriendlyObstructionPurpose>>()
    var impressionFired = false
        private set
    var finished = false
        private set

    fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose, reason: String) {
        obstructions += view to purpose
    }

    fun removeAllFriendlyObstructions() = obstructions.clear()

    fun impressionOccurred() {
        impressionFired = true
    }

    fun finish() {
        finished = true
    }
}

/** Starts a session for a loaded creative while Open Measurement runs. */
internal object OmidSessionFactory {
    fun create(manager: OmidManager, creativeInfo: OmidCreativeInfo, webView: WebView): OmidSession? =
        if (manager.isActive) OmidSession(creativeInfo, webView) else null
}
