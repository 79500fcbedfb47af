/*
 * Coroutine body that resolves a click: it looks up an element by key through the controller and,
 * when that element is an AdView2, posts a ClickRunnable through TaskExecutor to pass the click
 * URL and ad model to it. create copies the captured key, click params and model into a fresh
 * instance bound to the coroutine scope, and invoke builds that instance and runs invokeSuspend on
 * it at once. The lookup never suspends, and a missing element or one of another type is only
 * logged under the operation name onClickResolved.
 */
package io.bidmachine.rendering.internal.controller;

import io.bidmachine.rendering.internal.AdView2;
import io.bidmachine.rendering.model.AdModel;
import io.bidmachine.rendering.utils.TaskExecutor;
import io.bidmachine.util.ClickParams;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import unnamed.CoroutineSingletons;
import unnamed.ResultKt;
import unnamed.SuspendLambda;

public final class ClickCommand extends SuspendLambda implements Function2 {

    /**
     * Receives the CoroutineScope handed to create; invokeSuspend reads it back as the scope given
     * to ClickRunnable.
     */
    public Object mParams;

    public final AdController controller;

    public final String key;

    public final ClickParams mClickParams;

    public final AdModel model;

    public ClickCommand(AdController adcontroller, String key, Continuation completion, ClickParams clickparam, AdModel model) {
        // The arity 2 matches Function2's two arguments, the scope and the continuation.
        super(2, completion);
        this.controller = adcontroller;
        this.key = key;
        this.mClickParams = clickparam;
        this.model = model;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        ClickCommand command = new ClickCommand(controller, key, completion, mClickParams, model);
        command.mParams = value;
        return command;
    }

    @Override
    public final Object invoke(Object o1, Object o2) {
        CoroutineScope scope = (CoroutineScope) o1;
        Continuation continuation = (Continuation) o2;
        // Each call runs on a new instance, so the scope stored by create never overwrites this
        // instance's mParams.
        return ((ClickCommand) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object objectQ) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows if the resumed value carries a failure, before any lookup runs.
        ResultKt.throwOnFailure(objectQ);

        final CoroutineScope this_$ = (CoroutineScope) mParams;
        Object element = controller.findElement(key);
        if (element != null) {
            // Elements of other types yield null here and fall through to the type-mismatch log
            // instead of raising a cast exception.
            AdView2 adView2 = AdView2.class.isInstance(element) ? AdView2.class.cast(element) : null;
            if (adView2 != null) {
                // The click itself runs later as a task; this method returns Unit at once and
                // never returns the suspended marker.
                TaskExecutor.execute(
                        new ClickRunnable(
                                adView2, this_$, mClickParams, model
                        )
                );
                return Unit.INSTANCE;
            }

            AdController.logWrongElementType(controller, "onClickResolved", key, AdView2.class.getSimpleName());
            return Unit.INSTANCE;

        } else {
            AdController.logMissingElement(controller, "onClickResolved", key);
            return Unit.INSTANCE;
        }
    }

}
