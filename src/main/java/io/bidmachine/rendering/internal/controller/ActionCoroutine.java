/*
 * Carries out one element command for an AdController as a Kotlin suspend lambda that finishes
 * without ever suspending. The instance holding controller, element id and action type acts as a
 * template: invoke calls create to build a fresh copy bound to the given scope and continuation,
 * then runs that copy's invokeSuspend. The body looks the element up by id and checks that it
 * implements the interface the command needs: Playable for types 0 and 1, Repeatable for 2, and
 * Lockable otherwise. A missing or mistyped element is only logged through AdController; otherwise
 * an ElementActionTask carrying the element, the scope and the type is posted through TaskRunner.
 */
package io.bidmachine.rendering.internal.controller;

import io.bidmachine.rendering.internal.Playable;
import io.bidmachine.rendering.internal.Repeatable;
import io.bidmachine.rendering.utils.Lockable;
import io.bidmachine.rendering.utils.TaskRunner;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import unnamed.CoroutineSingletons;
import unnamed.ResultKt;
import unnamed.SuspendLambda;

/**
 * Runs a pause (0), play (1), repeat (2) or unlock visibility (3) command on an element of the controller.
 */
public final class ActionCoroutine extends SuspendLambda implements Function2 {

    /**
     * Receiver scope, set by create on each copy it returns. An instance built straight from the
     * constructor leaves it null, and invokeSuspend then passes null on to the task.
     */
    public Object scope;
    /**
     * Selects the command; any value other than 0, 1 or 2 behaves as 3 in both create and
     * invokeSuspend.
     */
    public final int actionType;
    public final AdController controller;
    public final String elementId;

    /**
     * The continuation comes before the action type in the parameter list; the arity 2 given to
     * the base class matches the two arguments invoke takes.
     */
    public ActionCoroutine(AdController controller, String str, Continuation continuation, int i) {
        super(2, continuation);
        this.actionType = i;
        this.controller = controller;
        this.elementId = str;
    }

    /**
     * Copies the command into a new instance for the given continuation and records obj as its
     * scope. The default branch normalizes the type: a template with type 5 yields a copy whose
     * type is 3, the visibility-unlock command.
     */
    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        int i = this.actionType;
        String str2 = this.elementId;
        AdController adController = this.controller;
        switch (i) {
            case 0:
                ActionCoroutine actionCoroutine = new ActionCoroutine(adController, str2, continuation, 0);
                actionCoroutine.scope = obj;
                return actionCoroutine;
            case 1:
                ActionCoroutine actionCoroutine2 = new ActionCoroutine(adController, str2, continuation, 1);
                actionCoroutine2.scope = obj;
                return actionCoroutine2;
            case 2:
                ActionCoroutine actionCoroutine3 = new ActionCoroutine(adController, str2, continuation, 2);
                actionCoroutine3.scope = obj;
                return actionCoroutine3;
            default:
                ActionCoroutine requestCoroutine = new ActionCoroutine(adController, str2, continuation, 3);
                requestCoroutine.scope = obj;
                return requestCoroutine;
        }
    }

    /**
     * The cast of scope to CoroutineScope throws ClassCastException for any other receiver before
     * any work is done; the Unit passed on stands for a successful resumption result.
     */
    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ActionCoroutine) create((CoroutineScope) scope, (Continuation) continuation))
                .invokeSuspend(Unit.INSTANCE);
    }

    /**
     * Returns Unit on every path and never COROUTINE_SUSPENDED, so the caller sees it complete at
     * once; the element work happens later in the posted task. throwOnFailure rethrows if result
     * carries a failure.
     */
    @Override
    public final Object invokeSuspend(Object result) {
        int i = this.actionType;
        Object target = null;
        String str = this.elementId;
        AdController controller = this.controller;
        switch (i) {
            case 0: {
                Object type = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(result);
                CoroutineScope scope = (CoroutineScope) this.scope;
                Object element = controller.getElement(str);
                // A missing element is only logged with the command name; nothing is posted.
                if (element == null) {
                    AdController.logMissingElement(controller, "pause", str);
                    return Unit.INSTANCE;
                }
                // Class.cast on the non-null element either returns it or throws
                // ClassCastException; the empty catch turns that into a null target, which the
                // next check logs as a wrong type.
                try {
                    target = Playable.class.cast(element);
                } catch (Throwable th) {
                }
                if (target == null) {
                    AdController.logWrongType(controller, "pause", str, Playable.class.getSimpleName());
                    return Unit.INSTANCE;
                }
                // Hands the cast element, the scope and code 0 to an ElementActionTask queued with
                // TaskRunner.post; this method does not wait for it to run.
                TaskRunner.post(new ElementActionTask(target, scope, 0));
                return Unit.INSTANCE;
            }
            case 1: {
                Object type2 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(result);
                CoroutineScope scope = (CoroutineScope) this.scope;
                Object element = controller.getElement(str);
                if (element == null) {
                    AdController.logMissingElement(controller, "play", str);
                    return Unit.INSTANCE;
                }
                try {
                    target = Playable.class.cast(element);
                } catch (Throwable th) {
                }
                if (target == null) {
                    AdController.logWrongType(controller, "play", str, Playable.class.getSimpleName());
                    return Unit.INSTANCE;
                }
                TaskRunner.post(new ElementActionTask(target, scope, 1));
                return Unit.INSTANCE;
            }
            case 2: {
                Object type3 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(result);
                CoroutineScope scope = (CoroutineScope) this.scope;
                Object element = controller.getElement(str);
                if (element == null) {
                    AdController.logMissingElement(controller, "repeat", str);
                    return Unit.INSTANCE;
                }
                try {
                    // Repeat needs Repeatable rather than Playable, so an element that only
                    // implements Playable is logged as the wrong type here.
                    target = Repeatable.class.cast(element);
                } catch (Throwable th) {
                }
                if (target == null) {
                    AdController.logWrongType(controller, "repeat", str, Repeatable.class.getSimpleName());
                    return Unit.INSTANCE;
                }
                TaskRunner.post(new ElementActionTask(target, scope, 2));
                return Unit.INSTANCE;
            }
            default: {
                Object type4 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(result);
                CoroutineScope scope = (CoroutineScope) this.scope;
                Object element = controller.getElement(str);
                if (element == null) {
                    AdController.logMissingElement(controller, "unlockVisibility", str);
                    return Unit.INSTANCE;
                }
                try {
                    // Every type other than 0, 1 and 2 lands here and requires the element to be
                    // Lockable.
                    target = Lockable.class.cast(element);
                } catch (Throwable th) {
                }
                if (target == null) {
                    AdController.logWrongType(controller, "unlockVisibility", str, Lockable.class.getSimpleName());
                    return Unit.INSTANCE;
                }
                TaskRunner.post(new ElementActionTask(target, scope, 3));
                return Unit.INSTANCE;
            }
        }
    }
}
