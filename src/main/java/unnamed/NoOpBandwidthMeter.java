/*
 * Bandwidth meter that measures nothing: listeners are neither stored nor called, the bitrate
 * estimate is always 0 and no transfer listener is offered.
 */
package unnamed;

import android.os.Handler;

import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.TransferListener;

public final class NoOpBandwidthMeter implements BandwidthMeter {
   @Override
   public final void addEventListener(Handler eventHandler, EventListener eventListener) {
   }

   @Override
   public final long getBitrateEstimate() {
      return 0L;
   }

   @Override
   public final TransferListener getTransferListener() {
      return null;
   }

   @Override
   public final void removeEventListener(EventListener eventListener) {
   }
}
