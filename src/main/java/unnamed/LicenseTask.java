/*
 * Runnable that hands a LicenseData, a DrmSession and an OfflineLicenseHelper to one of three
 * static OfflineLicenseHelper methods, picked by kind, so the call can be queued as a task.
 */
package unnamed;

import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;

public final class LicenseTask implements Runnable {

    public final int kind;

    public final OfflineLicenseHelper helper;
    public final DrmSession session;
    public final LicenseData data;

    public LicenseTask(OfflineLicenseHelper offlineLicenseHelper, LicenseData data, DrmSession drmSession, int i) {
        this.kind = i;
        this.helper = offlineLicenseHelper;
        this.data = data;
        this.session = drmSession;
    }

    /**
     * This constructor fixes kind at 1, so run always calls a; its parameters come in a different
     * order from the four-argument constructor.
     */
    public LicenseTask(LicenseData data, DrmSession drmSession, OfflineLicenseHelper offlineLicenseHelper) {
        this.kind = 1;
        this.helper = offlineLicenseHelper;
        this.session = drmSession;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                OfflineLicenseHelper.e(this.data, this.session, this.helper);
                return;
            case 1:
                OfflineLicenseHelper.a(this.data, this.session, this.helper);
                return;
            default:
                OfflineLicenseHelper.c(this.data, this.session, this.helper);
                return;
        }
    }
}
