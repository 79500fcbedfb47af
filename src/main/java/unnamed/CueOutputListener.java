/*
 * Implements TextOutput by handing every CueGroup it receives straight to the static
 * DownloadHelper.a, keeping no state of its own.
 */
package unnamed;

import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.text.TextOutput;

/**
 * TextOutput that forwards cues to {@link DownloadHelper}.
 */
public final class CueOutputListener implements TextOutput {
    @Override
    public void onCues(CueGroup cueGroup) {
        DownloadHelper.a(cueGroup);
    }
}
