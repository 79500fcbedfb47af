package io.cloudx.adapter.mintegral

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.OnMBMediaViewListener
import com.mbridge.msdk.widget.MBAdChoice
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd

/**
 * A loaded Mintegral native ad: its campaign's assets and views, for the app or the SDK to render.
 * [isCurrentHandler] is false once the adapter has loaded a newer ad or was destroyed.
 */
class MintegralCloudXNativeAd(
    val nativeHandler: MBBidNativeHandler,
    val campaign: Campaign,
    val mediaView: MBMediaView,
    val adChoiceView: MBAdChoice,
    iconDrawable: Drawable?,
    private val logger: CloudXLogger,
    val isCurrentHandler: () -> Boolean,
    private val mediaViewLayoutNudger: MintegralMediaViewLayoutNudger?,
) : CloudXNativeAd {

    @Volatile
    var iconDrawable: Drawable? = iconDrawable
        private set

    fun clearIcon() {
        iconDrawable = null
    }

    /** Stops hearing the media view. */
    fun unregister() {
        mediaView.setOnMediaViewListener(null)
    }

    /** Takes the ad's views off screen. */
    fun destroyViews() {
        logger.d("Destroying Mintegral native ad views")
        mediaViewLayoutNudger?.stop()
        listOf(mediaView, adChoiceView).forEach { (it.parent as? ViewGroup)?.removeView(it) }
    }
}

/**
 * Mintegral's video media view may keep a stale size when it is attached after the ad loaded or
 * comes back from full screen: the nudger asks it for a fresh layout then.
 */
class MintegralMediaViewLayoutNudger(
    private val mediaView: MBMediaView,
    private val logger: CloudXLogger,
) {
    private val onAttach = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) = nudge()
        override fun onViewDetachedFromWindow(view: View) {}
    }

    fun start() {
        mediaView.removeOnAttachStateChangeListener(onAttach)
        mediaView.addOnAttachStateChangeListener(onAttach)
        if (mediaView.isAttachedToWindow) nudge()
    }

    fun stop() {
        mediaView.removeOnAttachStateChangeListener(onAttach)
    }

    private fun nudge() {
        logger.d("Requesting a fresh layout of the Mintegral media view")
        mediaView.post { mediaView.requestLayout() }
    }
}

/** Hears the media view of [adapter]'s ad; leaving full screen re-lays the video out. */
internal class MintegralMediaViewListener(
    private val adapter: MintegralNativeAdapter,
    private val placementId: String?,
    private val layoutNudger: MintegralMediaViewLayoutNudger?,
) : OnMBMediaViewListener {
    override fun onEnterFullscreen() {
        adapter.logger.d("Native ad video entered fullscreen for Mintegral placement: $placementId")
    }

    override fun onExitFullscreen() {
        adapter.logger.d("Native ad video exited fullscreen for Mintegral placement: $placementId")
        layoutNudger?.start()
    }
}
