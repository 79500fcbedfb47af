/*
 * Runs one of three element operations as a Kotlin suspend lambda that completes without
 * suspending. Kinds 0 and 1 hold an AdController and an element id. They look the element up,
 * check that it is a ClickableView (simulated click) or Startable (start), and post a
 * PlayerCommand with the element, the scope and the extra value through TaskRunner; a missing or
 * mistyped element is only logged. Kind 2 holds an EventRouter, an ElementRef and an action list.
 * It finds the element's model and dispatches the actions directly when the model has no url.
 * Otherwise it passes the url to the router's handler, along with an ActionCallback built from the
 * same router, ref and actions.
 */
package io.bidmachine.rendering.internal.controller;

import io.bidmachine.FileUtils;
import io.bidmachine.ads.networks.adaptiverendering.AdaptiveRenderingTasks;
import io.bidmachine.iab.utils.ClickTarget;
import io.bidmachine.rendering.internal.ClickableView;
import io.bidmachine.rendering.internal.Startable;
import io.bidmachine.rendering.internal.event.ActionCallback;
import io.bidmachine.rendering.internal.event.EventHandler;
import io.bidmachine.rendering.internal.event.EventRouter;
import io.bidmachine.rendering.internal.adform.video.player.PlayerCommand;
import io.bidmachine.rendering.model.ElementModel;
import io.bidmachine.rendering.model.ElementRef;
import io.bidmachine.rendering.utils.TaskRunner;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import kotlinx.coroutines.CoroutineScope;

import unnamed.CallbackLogMessage;
import unnamed.CoroutineSingletons;
import unnamed.ResultKt;
import unnamed.SuspendLambda;

/**
 * Runs a simulated click (0), a start (1) or the routing of an element event (2).
 */
public final class EventCoroutine extends SuspendLambda implements Function2 {

    /**
     * Holds the element id String for kinds 0 and 1 and the ElementRef for kind 2.
     */
    public final Object argument;
    /**
     * Holds a ClickTarget for kind 0, a String for kind 1 and the action List for kind 2; create
     * casts it back to match.
     */
    public final Object extra;
    /**
     * Holds the AdController for kinds 0 and 1 and the EventRouter for kind 2.
     */
    public final Object target;
    public final int kind;
    // The coroutine scope for element commands, the event argument for event routing
    public Object scope;

    /**
     * Constructor for the controller commands; scope stays null until create assigns the receiver.
     */
    public EventCoroutine(AdController controller, String str, Continuation continuation, Object obj3, int i) {
        super(2, continuation);
        this.kind = i;
        this.target = controller;
        this.argument = str;
        this.extra = obj3;
    }

    /**
     * Fixes kind at 2 and takes the event argument up front, because create carries scope over for
     * this kind instead of using its receiver.
     */
    public EventCoroutine(EventRouter eventRouter, ElementRef ref, Object coroutineScope, List actions, Continuation continuation) {
        super(2, continuation);
        this.kind = 2;
        this.target = eventRouter;
        this.argument = ref;
        this.scope = coroutineScope;
        this.extra = actions;
    }

    /**
     * For kinds 0 and 1, the copy gets obj as its scope. Any other kind falls into the default
     * branch, which ignores obj and reuses this instance's scope, so the event argument given to
     * the second constructor survives each invocation.
     */
    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        int i2 = kind;
        Object target = this.target;
        Object obj2 = this.argument;
        Object extra = this.extra;
        switch (i2) {
            case 0:
                EventCoroutine eventCoroutine = new EventCoroutine((AdController) target, (String) obj2, continuation, (ClickTarget) extra, 0);
                eventCoroutine.scope = obj;
                return eventCoroutine;
            case 1:
                EventCoroutine requestCoroutine = new EventCoroutine((AdController)
                        target, (String) obj2, continuation, (String) extra, 1);
                requestCoroutine.scope = obj;
                return requestCoroutine;
            default:
                return new EventCoroutine((EventRouter)
                        target, (ElementRef) obj2, this.scope, (List) extra, continuation);
        }
    }

    /**
     * The cast to CoroutineScope happens for every kind, so a receiver that is not a scope throws
     * ClassCastException even for kind 2, where create then drops the receiver.
     */
    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((EventCoroutine) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    /**
     * Returns Unit on every path and never the suspended marker; work on the element is posted or
     * delegated, not awaited.
     */
    @Override
    public final Object invokeSuspend(Object result) {
        Object view = null;
        int i = kind;
        Object extra = this.extra;
        Object target = this.target;
        Object scope4;
        switch (i) {
            case 0:
                Object type = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(result);
                scope4 = this.scope;
                AdController controller = (AdController) target;
                String str = (String) this.argument;
                Object element = controller.getElement(str);
                if (element == null) {
                    AdController.logMissingElement(controller, "simulateClick", str);
                    return Unit.INSTANCE;
                }
                // Class.cast on the non-null element throws on a mismatch rather than returning
                // null; the empty catch leaves view null, so the check below logs the wrong type.
                try {
                    view = ClickableView.class.cast(element);
                } catch (Throwable th) {
                }
                if (view == null) {
                    AdController.logWrongType(controller, "simulateClick", str, ClickableView.class.getSimpleName());
                    return Unit.INSTANCE;
                }
                // The ClickTarget extra and command code 1 go into the PlayerCommand along with
                // the scope.
                TaskRunner.post(new PlayerCommand(view, (CoroutineScope) scope4, (ClickTarget) extra, 1));
                return Unit.INSTANCE;
            case 1:
                Object type2 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(result);
                scope4 = this.scope;
                AdController controller2 = (AdController) target;
                String str2 = (String) this.argument;
                Object element2 = controller2.getElement(str2);
                if (element2 == null) {
                    AdController.logMissingElement(controller2, "start", str2);
                    return Unit.INSTANCE;
                }
                try {
                    view = Startable.class.cast(element2);
                } catch (Throwable th2) {
                }
                if (view == null) {
                    AdController.logWrongType(controller2, "start", str2, Startable.class.getSimpleName());
                    return Unit.INSTANCE;
                }
                // For start, the extra is a String and the command code is 2.
                TaskRunner.post(new PlayerCommand(view, (CoroutineScope) scope4, (String) extra, 2));
                return Unit.INSTANCE;
            default:
                List actions = (List) extra;
                ElementRef ref2 = (ElementRef) this.argument;
                Object type3 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(result);
                EventRouter eventRouter = (EventRouter) target;
                Map map = eventRouter.models;
                // A missing model map, or no model for this ref, ends the event quietly with Unit
                // and no log.
                if (map != null) {
                    ElementModel model = (ElementModel) map.get(ref2);
                    if (model != null) {
                        List actionModels = model.actions;
                        String scheme = model.url;
                        // A null or blank url, such as "  ", means no request is made, so the
                        // model's actions and the given action list go straight to
                        // EventRouter.dispatch.
                        if (scheme == null || StringsKt.isBlank(scheme)) {
                            EventRouter.dispatch(eventRouter, ref2, actionModels, actions);
                        } else {
                            EventHandler handler = eventRouter.handler;
                            Object obj = this.scope;
                            String scopeName;
                            // scopeName is the event argument's toString, or null when no argument
                            // was given.
                            if (obj == null || (scopeName = obj.toString()) == null) {
                                scopeName = null;
                            }
                            ActionCallback actionCallback = new ActionCallback(
                                    eventRouter, ref2, actionModels, actions);

                            try {
                                if (StringsKt.isBlank(scheme)) {
                                    EventHandler.logInvalidParam(21, ref2, "request permission url");
                                    actionCallback.invoke(null);
                                } else {
                                    // The casts of handler.target to AdaptiveRenderingTasks and of
                                    // handler.source to String throw ClassCastException on other
                                    // types; the catch below handles that.
                                    handler.logEvent(21, ref2, new CallbackLogMessage(scheme, 28));
                                    ((AdaptiveRenderingTasks) handler.target).handleUrl(
                                            (String) handler.source, ref2, scopeName, actionModels,
                                            scheme, actionCallback);
                                }
                            } catch (Throwable ex) {
                                // Any failure while logging or handling the url is logged, and the
                                // callback is then invoked with null, as on the blank-url path. An
                                // exception from that call is swallowed too, so invokeSuspend
                                // still returns Unit.
                                FileUtils.logException(ex);
                                try {
                                    actionCallback.invoke(null);
                                } catch (Throwable th3) {
                                }
                            }
                        }
                        return Unit.INSTANCE;
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
