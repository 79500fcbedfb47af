/*
 * Forwards a progress update for one AdController element as a Kotlin suspend lambda that finishes
 * without suspending. invoke builds a fresh copy through create, bound to the given scope. That
 * copy's invokeSuspend looks the element up by id, requires it to be a ProgressTarget, and posts a
 * ProgressUpdateTask carrying startTime, endTime and rate through TaskRunner. A missing or
 * mistyped element is only logged, under the command name "progress".
 */
package io.bidmachine.rendering.internal.controller;

import io.bidmachine.rendering.internal.ProgressTarget;
import io.bidmachine.rendering.utils.TaskRunner;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import unnamed.CoroutineSingletons;
import unnamed.ResultKt;
import unnamed.SuspendLambda;

public final class ProgressCoroutine extends SuspendLambda implements Function2 {

    /**
     * Receiver scope, assigned by create on each copy; it stays null on an instance built directly
     * from the constructor.
     */
    public Object scope;
    public final AdController controller;
    public final String elementId;
    public final long startTime;
    public final long endTime;
    public final float rate;

    public ProgressCoroutine(AdController controller, String str, Continuation continuation, long j, long j2, float f) {
        super(2, continuation);
        this.controller = controller;
        this.elementId = str;
        this.startTime = j;
        this.endTime = j2;
        this.rate = f;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        long time = this.endTime;
        float fraction = this.rate;
        // The copy keeps the controller, the element id and all three progress values unchanged;
        // only the continuation and the scope are new.
        ProgressCoroutine progressCoroutine = new ProgressCoroutine(this.controller, this.elementId, continuation, this.startTime, time, fraction);
        progressCoroutine.scope = obj;
        return progressCoroutine;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ProgressCoroutine) create((CoroutineScope) scope, (Continuation) continuation))
                .invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object type = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        CoroutineScope scope = (CoroutineScope) this.scope;
        String str = this.elementId;
        AdController controller = this.controller;
        Object element = controller.getElement(str);
        if (element == null) {
            AdController.logMissingElement(controller, "progress", str);
            return Unit.INSTANCE;
        }
        Object delayedAction = null;
        // Class.cast throws on an element that is not a ProgressTarget; the empty catch leaves the
        // variable null, so the wrong-type log runs.
        try {
            delayedAction = ProgressTarget.class.cast(element);
        } catch (Throwable th) {
        }
        if (delayedAction == null) {
            AdController.logWrongType(controller, "progress", str, ProgressTarget.class.getSimpleName());
            return Unit.INSTANCE;
        }
        // Posting means the element receives the values later, not within this call, and
        // invokeSuspend returns Unit at once.
        TaskRunner.post(new ProgressUpdateTask(delayedAction, scope, startTime, endTime, rate));
        return Unit.INSTANCE;
    }
}
