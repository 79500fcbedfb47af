/*
 * Coroutine body for two element commands chosen by mode: mode 0 changes an AdView2's visibility,
 * any other mode locks a Lockable element's visibility. Both paths look up the element by id
 * through the controller, log and stop if it is missing or of the wrong type, and otherwise post a
 * VisibilityRunnable through TaskExecutor with the requested visible flag, using type 0 for mode 0
 * and type 1 otherwise. create clones the command with the given scope and its mode, and invoke
 * runs the clone immediately without suspending.
 */
package io.bidmachine.rendering.internal.controller;

import io.bidmachine.rendering.internal.AdView2;
import io.bidmachine.rendering.utils.Lockable;
import io.bidmachine.rendering.utils.TaskExecutor;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import unnamed.CoroutineSingletons;
import unnamed.ResultKt;
import unnamed.SuspendLambda;

public final class ControllerCommand extends SuspendLambda implements Function2 {

    /**
     * Holds the CoroutineScope given to create; invokeSuspend passes it on to the runnable.
     */
    public Object L$0;
    /**
     * 0 selects the changeActivity path on an AdView2; any other value selects lockVisibility.
     */
    public final int mode;
    public final AdController controller;
    public final String id;
    public final boolean visible;

    public ControllerCommand(AdController adController, String id, Continuation continuation, boolean visible, int mode) {
        super(2, continuation);
        this.mode = mode;
        this.controller = adController;
        this.id = id;
        this.visible = visible;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // For example, a command built with mode 5 is cloned with mode 1, which takes the same
        // default branch in invokeSuspend.
        switch (mode) {
            case 0: {
                ControllerCommand command = new ControllerCommand(controller, id, completion, visible, 0);
                command.L$0 = value;
                return command;
            }
            default: {
                ControllerCommand command = new ControllerCommand(controller, id, completion, visible, 1);
                command.L$0 = value;
                return command;
            }
        }
    }

    @Override
    public final Object invoke(Object o1, Object o2) {
        CoroutineScope scope = (CoroutineScope) o1;
        Continuation continuation = (Continuation) o2;
        switch (mode) {
            case 0:
                return ((ControllerCommand) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((ControllerCommand) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj1) {
        switch (mode) {
            case 0: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                // Rethrows a failed resumed result before the element is looked up.
                ResultKt.throwOnFailure(obj1);
                CoroutineScope $this$withContext = (CoroutineScope) L$0;
                Object objFindElement = controller.findElement(id);
                if (objFindElement == null) {
                    // The operation names logged, changeActivity and lockVisibility, show which
                    // path failed to find or use the element.
                    AdController.logMissingElement(controller, "changeActivity", id);
                    return Unit.INSTANCE;
                }
                AdView2 adView2 = AdView2.class.isInstance(objFindElement) ? AdView2.class.cast(objFindElement) : null;
                if (adView2 == null) {
                    AdController.logWrongElementType(controller, "changeActivity", id, AdView2.class.getSimpleName());
                    return Unit.INSTANCE;
                }
                // VisibilityRunnable type 0 updates the view's visible flag and fires its shown or
                // hidden hooks.
                TaskExecutor.execute(new VisibilityRunnable(adView2, $this$withContext, visible, 0));
                return Unit.INSTANCE;
            }
            default: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(obj1);
                CoroutineScope $this$withContext = (CoroutineScope) L$0;
                Object objFindElement = controller.findElement(id);
                if (objFindElement == null) {
                    AdController.logMissingElement(controller, "lockVisibility", id);
                    return Unit.INSTANCE;
                }
                // The lock path requires only Lockable rather than AdView2.
                Lockable lockable = Lockable.class.isInstance(objFindElement) ? Lockable.class.cast(objFindElement) : null;
                if (lockable == null) {
                    AdController.logWrongElementType(controller, "lockVisibility", id, Lockable.class.getSimpleName());
                    return Unit.INSTANCE;
                }
                // VisibilityRunnable type 1 applies the requested visibility to the element and
                // leaves it locked.
                TaskExecutor.execute(new VisibilityRunnable(lockable, $this$withContext, visible, 1));
                return Unit.INSTANCE;
            }
        }
    }

}
