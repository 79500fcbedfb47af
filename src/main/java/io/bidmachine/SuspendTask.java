/*
 * Coroutine body with two jobs selected by kind. Kind 0 takes an activity manager, context and
 * timestamp; it sorts the ApplicationExitInfo list obtained for the app's package and reports the
 * first ANR exit later than that timestamp. Kind 1 takes an ad controller, element name and time;
 * it looks up the named element, checks that it is Schedulable and posts a DelayedTask to the main
 * thread. create copies the arguments into a fresh instance and stores the scope, and invoke runs
 * create and then invokeSuspend with Unit.
 */
package io.bidmachine;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import io.bidmachine.rendering.internal.Schedulable;
import io.bidmachine.rendering.internal.controller.AdController;
import io.bidmachine.rendering.internal.controller.DelayedTask;
import io.bidmachine.rendering.utils.MainThreadUtils;

import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import unnamed.CoroutineSingletons;
import unnamed.ResultKt;
import unnamed.SuspendLambda;

public final class SuspendTask extends SuspendLambda implements Function2 {
    /**
     * Set by create on the fresh instance and cast to CoroutineScope in invokeSuspend; only kind 1
     * passes it on.
     */
    public Object scope;
    /**
     * 0 selects the ANR exit check and 1 the element scheduling; fixed by whichever constructor
     * was used.
     */
    public final int kind;
    public final Object receiver;
    /**
     * The context for kind 0, or the element name for kind 1.
     */
    public final Object arg2;
    /**
     * For kind 0, the lower bound on exit timestamps; for kind 1, the value handed to DelayedTask.
     */
    public final long time;

        public SuspendTask(ActivityManager activityManager, Context context, long timestamp, Continuation continuation) {
            super(2, continuation);
            this.kind = 0;
            this.receiver = activityManager;
            this.arg2 = context;
            this.time = timestamp;
        }

        @Override
        public final Continuation create(Object obj, Continuation continuation) {
            switch (this.kind) {
                case 0:
                    // create switches on kind so the new instance keeps the same arguments; each
                    // run gets its own instance holding its own scope.
                    SuspendTask suspendTask = new SuspendTask((ActivityManager) this.receiver, (Context) this.arg2, this.time, continuation);
                    suspendTask.scope = obj;
                    return suspendTask;
                default:
                    SuspendTask suspendTask2 = new SuspendTask((AdController) this.receiver, (String) this.arg2, continuation, this.time);
                    suspendTask2.scope = obj;
                    return suspendTask2;
            }
        }

        @Override
        public final Object invoke(Object coroutineScope, Object continuation) {
            switch (this.kind) {
                case 0:
                    // Both branches do the same thing: build a fresh instance with create, then
                    // run its body with Unit as the resumed value.
                    return ((SuspendTask) create((CoroutineScope) coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
                default:
                    return ((SuspendTask) create((CoroutineScope) coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
            }
        }

        @Override
        public final Object invokeSuspend(Object result) {
            CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
            Object obj = null;
            switch (this.kind) {
                case 0: {
                    // Rethrows if the resumed value is a failure result, before any work starts.
                    ResultKt.throwOnFailure(result);
                    CoroutineScope coroutineScope = (CoroutineScope) this.scope;
                    ActivityManager activityManager = (ActivityManager) this.receiver;
                    Context context = (Context) this.arg2;
                    long timestamp = this.time;
                    Iterator iterator;
                    // Any failure while getting or sorting the exit list ends the task with Unit
                    // and no report.
                    try {
                        List exitInfos = com.appsflyer.internal.m.f(activityManager, context.getPackageName());
                        exitInfos.getClass();
                        iterator = CollectionsKt.sortedWith(exitInfos, new AnrTracker$reportHistoricalAnrs$1$invokeSuspend$lambda$3$$inlined$sortedBy$1()).iterator();
                    } catch (Throwable throwable) {
                        return Unit.INSTANCE;
                    }
                    // Failures while looking up or reporting the ANR are ignored
                    try {
                        // Example: with timestamp 1000, an ANR exit at 900 is skipped and one at
                        // 1200 is taken; the loop stops at the first match in sorted order.
                        while (iterator.hasNext()) {
                            Object next = iterator.next();
                            ApplicationExitInfo applicationExitInfo = (ApplicationExitInfo) next;
                            // Reason 6 is ApplicationExitInfo.REASON_ANR
                            if (applicationExitInfo.getReason() == 6 && applicationExitInfo.getTimestamp() > timestamp) {
                                obj = next;
                                break;
                            }
                        }
                        ApplicationExitInfo anrExitInfo = (ApplicationExitInfo) obj;
                        // obj stays null when no exit matches, so nothing is tracked.
                        if (anrExitInfo != null) {
                            AnrTracker.INSTANCE.trackAnr(anrExitInfo.getDescription(), timestamp, anrExitInfo.getTimestamp());
                        }
                    } catch (Throwable throwable) {
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    ResultKt.throwOnFailure(result);
                    CoroutineScope coroutineScope2 = (CoroutineScope) this.scope;
                    AdController adController = (AdController) this.receiver;
                    String name = (String) this.arg2;
                    // A missing element is reported with the action name "schedule", and nothing
                    // is scheduled.
                    Object element = adController.findByName(name);
                    if (element == null) {
                        AdController.onNotFound(adController, "schedule", name);
                    } else {
                        try {
                            // Class.cast throws ClassCastException for a non-Schedulable element;
                            // the catch leaves obj null, so the mismatch branch reports it.
                            obj = Schedulable.class.cast(element);
                        } catch (Throwable throwable) {
                        }
                        if (obj == null) {
                            AdController.onTypeMismatch(adController, "schedule", name, Schedulable.class.getSimpleName());
                        } else {
                            MainThreadUtils.runOnMainThread(new DelayedTask((Schedulable) obj, coroutineScope2, this.time));
                        }
                    }
                    return Unit.INSTANCE;
                }
            }
        }

    /**
     * Kind 1 constructor; its argument order differs from kind 0's, with the continuation before
     * the long.
     */
    public SuspendTask(AdController adController, String name, Continuation continuation, long timestamp) {
        super(2, continuation);
        this.kind = 1;
        this.receiver = adController;
        this.arg2 = name;
        this.time = timestamp;
    }
}
