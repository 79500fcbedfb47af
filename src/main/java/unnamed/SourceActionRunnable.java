/*
 * Runnable that performs one of three actions on a media period, chosen by kind: call e(), request
 * continued loading, or set G to true.
 */
package unnamed;

import com.google.android.exoplayer2.util.Assertions;

public final class SourceActionRunnable implements Runnable {
    public final int kind;
    public final com.google.android.exoplayer2.source.n mediaPeriod;

    public SourceActionRunnable(com.google.android.exoplayer2.source.n mediaPeriod, int kind) {
        this.kind = kind;
        this.mediaPeriod = mediaPeriod;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        com.google.android.exoplayer2.source.n mediaPeriod = this.mediaPeriod;
        switch (kind) {
            case 0:
                mediaPeriod.e();
                return;
            case 1:
                // The request goes to callback r only while M is false, and checkNotNull throws if
                // r is null.
                if (!mediaPeriod.M) {
                    Assertions.checkNotNull(mediaPeriod.r).onContinueLoadingRequested(mediaPeriod);
                    return;
                }
                return;
            default:
                mediaPeriod.G = true;
                return;
        }
    }
}
