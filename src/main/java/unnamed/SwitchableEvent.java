/*
 * Holds one boolean plus a selector and serves both as a listener event and as a lazily computed
 * value. invoke casts the listener according to selector and reports the boolean as a shuffle-mode
 * or skip-silence change; get passes the boolean to BidMachine.j for selector 3 and to
 * BidMachine.e otherwise.
 */
package unnamed;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.ListenerSet;

import io.bidmachine.BidMachine;

public final class SwitchableEvent implements io.bidmachine.media3.common.util.g, ListenerSet.Event, io.bidmachine.utils.lazy.b {
    public final int selector;
    public final boolean enabled;

    public SwitchableEvent(boolean flag, int selector) {
        this.selector = selector;
        this.enabled = flag;
    }

    @Override
    public void invoke(Object listener) {
        switch (this.selector) {
            case 0:
                ((Player.Listener) listener).onShuffleModeEnabledChanged(this.enabled);
                break;
            case 1:
                ((Player.Listener) listener).onSkipSilenceEnabledChanged(this.enabled);
                break;
            case 2:
                ((Player.Listener) listener).onSkipSilenceEnabledChanged(this.enabled);
                break;
            case 5:
                ((io.bidmachine.media3.common.h0) listener).onShuffleModeEnabledChanged(this.enabled);
                break;
            // Any selector without its own label, 3 and 4 included, casts the listener to h0 and
            // reports skip silence; selectors 1 and 2 do the same on Player.Listener.
            default:
                ((io.bidmachine.media3.common.h0) listener).onSkipSilenceEnabledChanged(this.enabled);
        }

    }

    @Override
    public Object get() {
        Object o;
        switch (this.selector) {
            default:
                o = BidMachine.e(this.enabled);
                break;
            case 3:
                o = BidMachine.j(this.enabled);
        }

        return o;
    }
}
