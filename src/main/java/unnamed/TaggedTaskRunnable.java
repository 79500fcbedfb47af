/*
 * Runs one of several actions on three untyped objects, chosen by a selector fixed at
 * construction. The two constructors differ only in parameter order: one takes first, second and a
 * Parcelable third, the other takes third ahead of first and second, so each caller has to place
 * values in the slots its selector casts. Selectors 0 to 6 treat third as the receiver, while 7, 8
 * and the default treat first as the receiver and pass the other two as arguments.
 */
package unnamed;

import android.app.job.JobParameters;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.gms.measurement.internal.zzaf;
import com.google.android.gms.measurement.internal.zzah;
import com.google.android.gms.measurement.internal.zzbg;
import com.google.android.gms.measurement.internal.zzgu;
import com.google.android.gms.measurement.internal.zzjd;
import com.google.android.gms.measurement.internal.zznl;
import com.google.android.gms.measurement.internal.zznt;
import com.google.android.gms.measurement.internal.zzpl;
import com.google.android.gms.measurement.internal.zzr;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.database.core.Path;
import com.google.firebase.database.core.Repo;
import com.google.firebase.database.core.SnapshotHolder;
import com.google.firebase.database.core.view.QuerySpec;
import com.google.firebase.database.snapshot.Node;

import java.util.Locale;

public final class TaggedTaskRunnable implements Runnable {

    public final Object first;
    public final Object second;
    public final Object third;
    public final int selector;

    public TaggedTaskRunnable(Object first, Object second, Parcelable third, int selector) {
        this.selector = selector;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public TaggedTaskRunnable(Object third, Object first, Object second, int selector) {
        this.selector = selector;
        this.third = third;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        switch (this.selector) {
            case 0: {
                Repo repo = ((RepoHolder) third).repo;
                SnapshotHolder snapshotHolder = repo.d;
                Path path = ((QuerySpec) first).a;
                Node node = snapshotHolder.a.d(path);
                // Nothing happens for an empty node: only a non-empty node found at the query's
                // path goes to repo.m, and only then is the handler called with null.
                if (!node.isEmpty()) {
                    repo.m(repo.n.g(path, node));
                    ((ExceptionHandler) second).handle(null);
                }
                break;
            }
            case 1: {
                ReportSendQueue queue = (ReportSendQueue) third;
                QueuedReport report = (QueuedReport) first;
                TaskCompletionSource completion = (TaskCompletionSource) second;
                queue.sendReport(report, completion);
                // The report is sent and dropCounter.count is reset to 0 before the delay is
                // computed, so the sleep below follows the send.
                queue.dropCounter.count.set(0);
                // Exponential backoff, capped at one hour.
                double delay = ((double) 60000) / (double) queue.ratePerMinute;
                // Worked example: ratePerMinute 10 gives 6000 ms; with base 2 and
                // backoffExponent() 3 that becomes 48000 ms, logged as "48.00 s"; any product
                // above 3600000 is held at one hour.
                delay = Math.min((double) 3600000.0F, delay * Math.pow((double) queue.base, (double) queue.backoffExponent()));
                StringBuilder builder = new StringBuilder().append("Delay for: ");
                Locale locale = Locale.US;
                Object[] formatArgs = new Object[1];
                formatArgs[0] = delay / (double) 1000;
                String message = builder.append(String.format(locale, "%.2f", formatArgs)).append(" s for report: ").append(report.reportId).toString();
                // The message is built every time but written only when the FirebaseCrashlytics
                // tag allows DEBUG, level 3.
                if (Log.isLoggable("FirebaseCrashlytics", 3)) {
                    Log.d("FirebaseCrashlytics", message, (Throwable) null);
                }

                try {
                    // This sleep blocks whichever thread runs the task; an interrupt ends it early
                    // and run returns normally.
                    Thread.sleep((long) delay);
                } catch (InterruptedException ignored) {
                }
                break;
            }
            case 2:
                ((ServiceConnectionCallback) third).onServiceConnected((ComponentName) first, (IBinder) second);
                break;
            case 3: {
                zzjd scheduler = (zzjd) third;
                zzah property = (zzah) first;
                zzr metadata = (zzr) second;
                // zzZ runs first in cases 3, 5 and 6; the branch taken afterwards depends only on
                // whether property.zzc.zza() is null.
                scheduler.zzL().zzZ();
                if (property.zzc.zza() == null) {
                    scheduler.zzL().zzam(property, metadata);
                } else {
                    scheduler.zzL().zzak(property, metadata);
                }
                break;
            }
            case 4: {
                zzjd scheduler = (zzjd) third;
                zzbg event = (zzbg) first;
                zzr metadata = (zzr) second;
                // The result of zzc on the event and metadata is passed to zzb together with the
                // same metadata.
                scheduler.zzb(scheduler.zzc(event, metadata), metadata);
                break;
            }
            case 5: {
                zzjd scheduler = (zzjd) third;
                zzbg event = (zzbg) first;
                String appId = (String) second;
                scheduler.zzL().zzZ();
                scheduler.zzL().zzD(event, appId);
                break;
            }
            case 6: {
                zzjd scheduler = (zzjd) third;
                zzpl attribute = (zzpl) first;
                zzr metadata = (zzr) second;
                scheduler.zzL().zzZ();
                // A null attribute value sends only its zzb name to zzad; otherwise the whole
                // attribute goes to zzac.
                if (attribute.zza() == null) {
                    String name = attribute.zzb;
                    scheduler.zzL().zzad(name, metadata);
                } else {
                    scheduler.zzL().zzac(attribute, metadata);
                }
                break;
            }
            case 7:
                ((zzjd) first).zzJ((zzr) second, (zzaf) third);
                break;
            case 8:
                ((zznl) first).zzU((zzr) second, (zzaf) third);
                break;
            // Selector 9 and any other value not listed land here.
            default:
                ((zznt) first).zzg((zzgu) second, (JobParameters) third);
                break;
        }
    }
}
