/*
 * Runnable that performs one fixed static call chosen by taskKind, letting many SDK call sites
 * post work to executors or handlers as a single type. Each run repeats the same call; kinds 16
 * and 17 do nothing, 14 and 15 resume or pause SessionManager's instance, and any kind outside 0
 * to 25 runs ud.H.
 */
package unnamed;

import com.appsflyer.internal.AFj1rSDK;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.internal.interruption.InterruptionController;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;
import com.inmobi.media.f60;
import com.inmobi.media.gf0;
import com.inmobi.media.lf0;
import com.inmobi.media.s9;
import com.inmobi.media.ud;
import com.mbridge.msdk.config.component.vc.VCCpt;
import com.tiktok.appevents.TTAppEventLogger;
import com.tiktok.appevents.TTCrashHandler;
import com.vungle.ads.internal.AnalyticsClient;

import io.bidmachine.AdRequest;
import io.bidmachine.SessionManager;
import io.bidmachine.media3.exoplayer.video.l;

public final class SdkTaskRunner implements Runnable {

    /**
     * Final, so an instance always runs the same branch.
     */
    public final int taskKind;

    public SdkTaskRunner(int taskKind) {
        this.taskKind = taskKind;
    }

    /**
     * Only the kind is set, to 16; the l argument is not stored, so the task does nothing when
     * run.
     */
    public SdkTaskRunner(l renderer) {
        this.taskKind = 16;
    }

    private void noOp() {}

    private void emptyTask() {}

    @Override
    public final void run() {
        // Branches are independent; none falls through into another except 16, which shares 17's
        // empty body.
        switch (taskKind) {
            case 0:
                int i = AlarmManagerSchedulerBroadcastReceiver.a;
                break;
            case 1:
                AnalyticsClient.a();
                break;
            case 2:
                Chartboost.b();
                break;
            case 3:
                InterruptionController.h();
                break;
            case 4:
                TTAppEventLogger.d();
                break;
            case 5:
                TTCrashHandler.initCrashReporter();
                break;
            case 6:
                TTCrashHandler.persistToFile();
                break;
            case 7:
                VCCpt.q();
                break;
            case 8:
                AFj1rSDK.a();
                break;
            case 9:
                com.mbridge.msdk.config.component.common.util.d.d();
                break;
            case 10:
                f60.c();
                break;
            case 11:
                gf0.b();
                break;
            case 12:
                AdRequest.j();
                break;
            case 13:
                AdRequest.e();
                break;
            case 14:
                // Any Throwable from fetching or resuming the session is swallowed, so it never
                // reaches the thread or executor running this task.
                try {
                    SessionManager.get().resume();
                } catch (Throwable e) {
                }
                break;
            case 15:
                try {
                    // Pausing is guarded the same way, so a failure lets the task finish silently.
                    SessionManager.get().pause();
                } catch (Throwable e) {
                }
                break;
            case 16:
            case 17:
                break;
            case 18:
                com.applovin.impl.u7.c();
                break;
            case 19:
                lf0.d();
                break;
            case 20:
                s9.a();
                break;
            case 21:
                ud.F();
                break;
            case 22:
                ud.N();
                break;
            case 23:
                ud.L();
                break;
            case 24:
                ud.J();
                break;
            case 25:
                ud.P();
                break;
            // Catches every unlisted value, including negatives, so a wrong kind still runs ud.H
            // rather than failing.
            default:
                ud.H();
                break;
        }
    }
}
