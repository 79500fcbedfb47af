/*
 * Coroutine body that shows or hides an element by id in answer to an event, with the direction
 * picked by mode. It looks the element up through the controller; if it is missing or not an
 * AdElement, the problem is logged and the fallback action runs at once. Otherwise an
 * EventRunnable is posted through TaskExecutor to dispatch the event with its completion action.
 * create clones the command with the same captured values and the given scope, and invoke runs
 * that clone immediately.
 */
package io.bidmachine.rendering.internal.controller;

import io.bidmachine.rendering.internal.adform.AdElement;
import io.bidmachine.rendering.internal.event.Action;
import io.bidmachine.rendering.internal.event.EventHandler;
import io.bidmachine.rendering.utils.TaskExecutor;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import unnamed.CoroutineSingletons;
import unnamed.ResultKt;
import unnamed.SuspendLambda;

public final class EventCommand extends SuspendLambda implements Function2 {

    /**
     * Coroutine scope set by create and handed on to EventRunnable.
     */
    public Object scope;

    public final int mode;

    public final AdController controller;

    public final String id;

    /**
     * Runs in place of the dispatch when the element cannot be used here, and again inside
     * EventRunnable if dispatching throws.
     */
    public final Action fallback;

    public final EventHandler event;

    /**
     * Passed through to dispatchEvent; this class never invokes it.
     */
    public final Action completion;

    public EventCommand(AdController controller, String id, Action fallback, Continuation continuation, EventHandler event, Action completion, int mode) {
        super(2, continuation);
        this.mode = mode;
        this.controller = controller;
        this.id = id;
        this.fallback = fallback;
        this.event = event;
        this.completion = completion;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Any mode other than 0 is cloned as 1, so the show path stays selected.
        switch (mode) {
            case 0: {
                EventCommand command = new EventCommand(controller, id, fallback, continuation, event, completion, 0);
                command.scope = value;
                return command;
            }
            default: {
                EventCommand command = new EventCommand(controller, id, fallback, continuation, event, completion, 1);
                command.scope = value;
                return command;
            }
        }
    }

    @Override
    public final Object invoke(Object o1, Object o2) {
        CoroutineScope coroutineScope = (CoroutineScope) o1;
        Continuation continuation = (Continuation) o2;
        switch (mode) {
            case 0:
                return ((EventCommand) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((EventCommand) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj1) {
        // Mode 0 hides the element, other modes show it
        switch (mode) {
            case 0: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                // A failed resumed result is rethrown before the lookup, so the fallback does not
                // run in that case.
                ResultKt.throwOnFailure(obj1);

                final CoroutineScope this_$ = (CoroutineScope) scope;
                Object objFindElement = controller.findElement(id);
                if (objFindElement == null) {
                    AdController.logMissingElement(controller, "hide", id);
                    // When the element cannot be found, the fallback runs immediately on this
                    // coroutine instead of being posted as a task.
                    fallback.invoke();
                    return Unit.INSTANCE;
                }
                AdElement adElement = AdElement.class.isInstance(objFindElement) ? AdElement.class.cast(objFindElement) : null;
                if (adElement == null) {
                    AdController.logWrongElementType(controller, "hide", id, AdElement.class.getSimpleName());
                    // A wrong element type is handled like a missing one: logged under hide, then
                    // the fallback runs.
                    fallback.invoke();
                    return Unit.INSTANCE;
                }
                // Type 0 makes EventRunnable dispatch with visible set to false.
                TaskExecutor.execute(
                        new EventRunnable(adElement, this_$, fallback, event, completion, 0)
                );
                return Unit.INSTANCE;
            }
            default: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(obj1);

                final CoroutineScope this_$ = (CoroutineScope) scope;
                Object objFindElement = controller.findElement(id);
                if (objFindElement == null) {
                    AdController.logMissingElement(controller, "show", id);
                    fallback.invoke();
                    return Unit.INSTANCE;
                }
                AdElement adElement = AdElement.class.isInstance(objFindElement) ? AdElement.class.cast(objFindElement) : null;
                if (adElement == null) {
                    AdController.logWrongElementType(controller, "show", id, AdElement.class.getSimpleName());
                    fallback.invoke();
                    return Unit.INSTANCE;
                }
                // Type 1 makes EventRunnable dispatch with visible set to true.
                TaskExecutor.execute(
                        new EventRunnable(adElement, this_$, fallback, event, completion, 1)
                );
                return Unit.INSTANCE;
            }
        }
    }

}
