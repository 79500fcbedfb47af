/*
 * Records and sends heartbeats through a HeartbeatStorage that is built lazily on first use.
 * flushHeartbeats checks, under the storage lock, whether the global key is due at the current
 * time; if so, it submits the formatted date to the storage's writer. sendHeartbeatsIfUnlocked
 * does nothing when no components are registered or the device user is still locked. Otherwise it
 * runs a TaggedCallable on the given executor.
 */
package unnamed;

import android.content.Context;

import androidx.core.os.UserManagerCompat;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.components.Lazy;
import com.google.firebase.inject.Provider;

import java.util.Set;
import java.util.concurrent.Executor;

public final class HeartbeatController implements HeartbeatCodeSource, HeartbeatSender {
    public final Lazy lazyStore;
    public final Set components;
    public final Executor executor;
    public final Provider provider;
    public final Context context;

    public HeartbeatController(Context context, String str, Set set, Provider provider, Executor executor) {
        super();
        Lazy lazy = new Lazy(new TaggedProvider(1, context, str));
        this.lazyStore = lazy;
        this.components = set;
        this.executor = executor;
        this.provider = provider;
        this.context = context;
    }

    // Returns 1 when no heartbeat is due, 3 after one has been queued for storage.
    public final int flushHeartbeats() {
        // Holding this controller's lock across both the check and the submit stops two concurrent
        // flushes from both seeing a heartbeat as due.
        synchronized (this) {
            long currentTimeMillis = System.currentTimeMillis();
            HeartbeatStorage storage = (HeartbeatStorage) this.lazyStore.get();
            boolean shouldRecord;
            synchronized (storage) {
                shouldRecord = storage.shouldRecord(HeartbeatStorage.GLOBAL_KEY, currentTimeMillis);
            }
            if (!shouldRecord) {
                return 1;
            }
            synchronized (storage) {
                final String str = storage.formatDate(System.currentTimeMillis());
                storage.writer.submit(new CompletionHandlerAdapter(8, storage, str));
            }
        }
        return 3;
    }

    public final void sendHeartbeatsIfUnlocked() {
        if (this.components.size() <= 0) {
            Tasks.forResult(null);
            return;
        }
        // The Tasks created on every path here are not kept, so the caller gets no result or
        // completion signal.
        if (!UserManagerCompat.isUserUnlocked(this.context)) {
            Tasks.forResult(null);
            return;
        }
        Tasks.call(this.executor, new TaggedCallable(this, 1));
    }
}
