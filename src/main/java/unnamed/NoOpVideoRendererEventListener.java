/*
 * Video renderer listener with no overrides; every callback uses the interface default.
 */
package unnamed;

import com.google.android.exoplayer2.video.VideoRendererEventListener;

public final class NoOpVideoRendererEventListener implements VideoRendererEventListener {
}
