/*
 * Coroutine body that mutes (mode 0) or unmutes (any other mode) an element by key, forwarding a
 * boxed volume value. It looks the element up through the controller and, if it implements
 * VolumeControl, posts a VolumeRunnable through TaskExecutor with type 0 or 1. A missing element
 * or one of another type is only logged under mute or unmute. create clones the command with the
 * captured key and volume and binds the given scope, and invoke runs the clone at once without
 * suspending.
 */
package io.bidmachine.rendering.internal.controller;

import io.bidmachine.rendering.internal.VolumeControl;
import io.bidmachine.rendering.utils.TaskExecutor;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import unnamed.CoroutineSingletons;
import unnamed.ResultKt;
import unnamed.SuspendLambda;

public final class VolumeCommand extends SuspendLambda implements Function2 {

    /**
     * The CoroutineScope from create; invokeSuspend passes it to VolumeRunnable.
     */
    public Object instance;

    public final int mode;

    public final AdController controller;

    public final String key;

    /**
     * Passed through unchanged to mute or unmute; this class never reads its value.
     */
    public final Integer volume;

    public VolumeCommand(AdController controller, String id, Continuation completion, Integer volume, int mode) {
        super(2, completion);
        this.mode = mode;
        this.controller = controller;
        this.key = id;
        this.volume = volume;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // All nonzero modes are cloned as 1, which keeps the unmute path.
        switch (mode) {
            case 0: {
                VolumeCommand command = new VolumeCommand(controller, key, completion, volume, 0);
                command.instance = value;
                return command;
            }
            default: {
                VolumeCommand command2 = new VolumeCommand(controller, key, completion, volume, 1);
                command2.instance = value;
                return command2;
            }
        }
    }

    @Override
    public final Object invoke(Object o1, Object o2) {
        CoroutineScope scope = (CoroutineScope) o1;
        Continuation continuation = (Continuation) o2;
        switch (mode) {
            case 0:
                return ((VolumeCommand) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((VolumeCommand) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object objectQ) {
        if (mode == 0) {
            CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
            // A failed resumed result is rethrown before any lookup.
            ResultKt.throwOnFailure(objectQ);

            final CoroutineScope this_$ = (CoroutineScope) instance;
            Object element = controller.findElement(key);
            // The type test runs before the null check, but isInstance is false for null, so a
            // missing element still reaches the missing-element log first.
            VolumeControl volumeControl = VolumeControl.class.isInstance(element) ? VolumeControl.class.cast(element) : null;
            if (element == null) {
                AdController.logMissingElement(controller, "mute", key);
                return Unit.INSTANCE;
            } else if (volumeControl == null) {
                AdController.logWrongElementType(controller, "mute", key, VolumeControl.class.getSimpleName());
                return Unit.INSTANCE;
            } else {
                // Only posting happens here; the mute itself runs later, when the task runs.
                TaskExecutor.execute(
                        new VolumeRunnable(volumeControl, this_$, volume, 0)
                );
                return Unit.INSTANCE;
            }
        } else {
            CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
            ResultKt.throwOnFailure(objectQ);

            final CoroutineScope this_$i = (CoroutineScope) instance;
            Object element = controller.findElement(key);
            VolumeControl volumeControl = VolumeControl.class.isInstance(element) ? VolumeControl.class.cast(element) : null;
            if (element == null) {
                AdController.logMissingElement(controller, "unmute", key);
                return Unit.INSTANCE;
            } else if (volumeControl == null) {
                AdController.logWrongElementType(controller, "unmute", key, VolumeControl.class.getSimpleName());
                return Unit.INSTANCE;
            } else {
                // Type 1 makes VolumeRunnable call unmute.
                TaskExecutor.execute(
                        new VolumeRunnable(volumeControl, this_$i, volume, 1)
                );
                return Unit.INSTANCE;
            }
        }
    }

}
