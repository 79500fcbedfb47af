/*
 * Wraps six no-argument Gartelor calls as suspend blocks, one per kind: stop or start notification
 * polling, fetch notifications, or track a popup CTA click, dismiss or show. create and invoke
 * each build a fresh instance with the same kind and arity 1, and invoke then runs its
 * invokeSuspend with Unit. invokeSuspend is a two-state machine keyed on label. State 0 starts the
 * call with this object as its continuation and either returns COROUTINE_SUSPENDED or finishes at
 * once. State 1 runs when that call resumes the object. Any other label fails.
 */
package unnamed

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorTrackingEventType
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * Each kind runs one suspend call on Gartelor and returns Unit. Kinds above 4 act as kind 5.
 */
class NotificationCoroutine(arg: Int, val kind: Int, continuation: Continuation<Any?>?) :
    fg1(arg, continuation), Function1<Continuation<*>, Any?> {
    /**
     * 0 before the call starts and 1 after it has started, so an instance starts its call only
     * once.
     */
    var label: Int = 0

    /**
     * Ignores this instance's arg and always builds arity 1. Kinds above 4 are rebuilt as 5.
     */
    override fun create(completion: Continuation<*>): Continuation<Unit> =
        when (kind) {
            0 -> NotificationCoroutine(1, 0, completion as Continuation<Any?>?)
            1 -> NotificationCoroutine(1, 1, completion as Continuation<Any?>?)
            2 -> NotificationCoroutine(1, 2, completion as Continuation<Any?>?)
            3 -> NotificationCoroutine(1, 3, completion as Continuation<Any?>?)
            4 -> NotificationCoroutine(1, 4, completion as Continuation<Any?>?)
            else -> NotificationCoroutine(1, 5, completion as Continuation<Any?>?)
        }

    /**
     * Builds the same instance as create and runs it at once. The result is COROUTINE_SUSPENDED if
     * the call suspended, and Unit otherwise.
     */
    override fun invoke(p1: Continuation<*>): Any? =
        when (kind) {
            0 -> NotificationCoroutine(1, 0, p1 as Continuation<Any?>?).invokeSuspend(Unit)
            1 -> NotificationCoroutine(1, 1, p1 as Continuation<Any?>?).invokeSuspend(Unit)
            2 -> NotificationCoroutine(1, 2, p1 as Continuation<Any?>?).invokeSuspend(Unit)
            3 -> NotificationCoroutine(1, 3, p1 as Continuation<Any?>?).invokeSuspend(Unit)
            4 -> NotificationCoroutine(1, 4, p1 as Continuation<Any?>?).invokeSuspend(Unit)
            else -> NotificationCoroutine(1, 5, p1 as Continuation<Any?>?).invokeSuspend(Unit)
        }

    public override fun invokeSuspend(result: Any?): Any? {
        when (kind) {
            0 -> {
                val c = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        // Rethrows a failure passed in before anything is started.
                        ResultChecks.throwOnFailure(result)
                        // Set before the call so that the later resume lands in state 1 rather
                        // than starting the call again.
                        label = 1
                        // Runs the suspend call so that it resumes this object when done.
                        val out = suspend { Gartelor.stopNotificationPolling() }.startCoroutineUninterceptedOrReturn(this)
                        // When the call finished without suspending, its result is dropped and
                        // Unit is returned. Otherwise COROUTINE_SUSPENDED tells the caller to wait
                        // for the resume.
                        return if (out == c) c else Unit
                    }
                    1 -> {
                        // Reached through resume after the call suspended. A failed result from
                        // the call is rethrown here.
                        ResultChecks.throwOnFailure(result)
                        return Unit
                    }
                }
                // Reached only when label is neither 0 nor 1.
                CoroutineErrors.fail("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            // Kind 1 fetches notifications, with the same two states as kind 0.
            1 -> {
                val c = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        label = 1
                        val out = suspend { Gartelor.fetchNotifications() }.startCoroutineUninterceptedOrReturn(this)
                        return if (out == c) c else Unit
                    }
                    1 -> {
                        ResultChecks.throwOnFailure(result)
                        return Unit
                    }
                }
                CoroutineErrors.fail("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            // Kinds 2 to 4 each track one popup event, CTA click here and then dismiss and show,
            // with the same two states.
            2 -> {
                val c = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        label = 1
                        val out = suspend { Gartelor.trackEvent(GartelorTrackingEventType.PopupCtaClick) }
                            .startCoroutineUninterceptedOrReturn(this)
                        return if (out == c) c else Unit
                    }
                    1 -> {
                        ResultChecks.throwOnFailure(result)
                        return Unit
                    }
                }
                CoroutineErrors.fail("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            3 -> {
                val c = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        label = 1
                        val out = suspend { Gartelor.trackEvent(GartelorTrackingEventType.PopupDismiss) }
                            .startCoroutineUninterceptedOrReturn(this)
                        return if (out == c) c else Unit
                    }
                    1 -> {
                        ResultChecks.throwOnFailure(result)
                        return Unit
                    }
                }
                CoroutineErrors.fail("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            4 -> {
                val c = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        label = 1
                        val out = suspend { Gartelor.trackEvent(GartelorTrackingEventType.PopupShow) }
                            .startCoroutineUninterceptedOrReturn(this)
                        return if (out == c) c else Unit
                    }
                    1 -> {
                        ResultChecks.throwOnFailure(result)
                        return Unit
                    }
                }
                CoroutineErrors.fail("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            else -> {
                // Kind 5 and any higher kind start notification polling.
                val c = COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        label = 1
                        val out = suspend { Gartelor.startNotificationPolling() }.startCoroutineUninterceptedOrReturn(this)
                        return if (out == c) c else Unit
                    }
                    1 -> {
                        ResultChecks.throwOnFailure(result)
                        return Unit
                    }
                }
                CoroutineErrors.fail("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
    }
}
