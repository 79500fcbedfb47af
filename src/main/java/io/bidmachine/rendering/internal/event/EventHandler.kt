/*
 * Turns rendering events into work on a render controller. Each event method checks and parses its
 * arguments and logs the event. It then launches an element task on the state controller's
 * coroutine scope, posts element actions to the UI thread, edits shared state groups, opens a URL
 * or sends a tracking request. Finally it invokes the event callback or passes it on. The same
 * class also averages a bitmap region's color from sampled pixels, parses constraint strings into
 * layout params, and gives a lazily formatted string for toString. What target and source hold
 * depends on the constructor, and the methods cast them on each call.
 */
package io.bidmachine.rendering.internal.event

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.text.TextUtils
import io.bidmachine.LayoutCompletionAction
import io.bidmachine.Logger
import io.bidmachine.ScheduleTask
import io.bidmachine.UserAgentManager
import io.bidmachine.ads.networks.adaptiverendering.AdaptiveRenderingTasks
import io.bidmachine.iab.utils.TextValue
import io.bidmachine.rendering.RenderingEnvironment
import io.bidmachine.rendering.internal.PlaybackTarget
import io.bidmachine.rendering.internal.VisibilityTarget
import io.bidmachine.rendering.internal.adform.AdFormElement
import io.bidmachine.rendering.internal.controller.ElementAction
import io.bidmachine.rendering.internal.controller.ElementActionTask
import io.bidmachine.rendering.internal.controller.ElementIndexTask
import io.bidmachine.rendering.internal.controller.ElementProgressTask
import io.bidmachine.rendering.internal.controller.ElementStateTask
import io.bidmachine.rendering.internal.controller.ElementValueTask
import io.bidmachine.rendering.internal.controller.RenderController
import io.bidmachine.rendering.internal.controller.RequestTask
import io.bidmachine.rendering.internal.controller.UrlOpenCallback
import io.bidmachine.rendering.internal.groups.StateGroups
import io.bidmachine.rendering.internal.meanbackground.MeanColorConfig
import io.bidmachine.rendering.internal.meanbackground.PixelReader
import io.bidmachine.rendering.model.Anchor
import io.bidmachine.rendering.model.ClickParams
import io.bidmachine.rendering.model.ElementLayoutParams
import io.bidmachine.rendering.model.EventDescriptor
import io.bidmachine.rendering.model.animation.effect.AnimationEffect
import io.bidmachine.rendering.model.animation.effect.LayoutEffect
import io.bidmachine.rendering.utils.TrackingRequest
import io.bidmachine.rendering.utils.UiThread
import io.bidmachine.rendering.utils.UrlOpener
import io.bidmachine.util.RequestError
import io.bidmachine.util.ValueUtils
import io.bidmachine.util.cache.CacheStore
import io.bidmachine.util.taskmanager.CancellableExecutor
import kotlinx.coroutines.launch
import unnamed.DoubleRounding
import unnamed.LayoutApplyAction
import unnamed.LayoutTransitionTask
import unnamed.LazyFactory
import unnamed.LazyValue
import unnamed.SourceFormatter
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * The constructor fixes the type code, and target and source hold different objects for each
 * constructor. Every method casts them to the types it needs, so calling a method on a handler
 * whose constructor didn't supply those types throws ClassCastException. Event methods need an
 * AdaptiveRenderingTasks target, and those that log or open URLs also need a String source.
 */
class EventHandler {

    /**
     * Constructor-assigned code: 0, 1, 2, 3 or 4, one per constructor. Only toString reads it, to
     * single out code 3.
     */
    @JvmField
    val type: Int

    /**
     * Main payload, whose runtime type depends on the constructor. For code 3 it wraps a formatter
     * built over this handler.
     */
    @JvmField
    val target: Any?

    @JvmField
    val source: Any?

    constructor(target: AdaptiveRenderingTasks, source: String) {
        // Type 0 is the form the event methods below expect: the tasks object as target and a
        // String source, which logEvent and the URL methods cast.
        type = 0
        this.target = target
        this.source = source
    }

    constructor(target: io.bidmachine.media3.exoplayer.dash.j, source: ArrayList<*>?) {
        // Type 2 pairs the value that applyLayoutParams reads as the animation spec with the list
        // of animation effects it scans for a LayoutEffect.
        type = 2
        this.target = target
        this.source = source
    }

    constructor(target: MeanColorConfig?, source: PixelReader) {
        // Type 1 serves computeAverageColor: the config supplies the default color, sample size
        // and step range, and the reader supplies the pixels.
        type = 1
        this.target = target
        this.source = source
    }

    constructor(target: CacheStore?, source: List<*>) {
        // Type 4 stores a cache store in target and a list in source.
        type = 4
        this.target = target
        this.source = source
    }

    constructor(source: String?) {
        type = 3
        this.source = source
        // target wraps a SourceFormatter over this handler, and toString returns its
        // LazyValue.value for type 3.
        target = LazyFactory.create(SourceFormatter(this, 24))
    }

    /**
     * Averages the color of the part of targetBitmap inside target, reading every sampleStep-th
     * pixel rather than all of them. It needs a type 1 handler.
     */
    fun computeAverageColor(targetBitmap: Bitmap, target: Rect): Int {
        val config = this.target as MeanColorConfig
        // The rectangle is clipped to the bitmap bounds first. For example, (-5, 0, 50, 40) on a
        // 30×30 bitmap becomes (0, 0, 30, 30). A rectangle lying wholly outside the bitmap clips
        // to empty and returns the config's default color without reading any pixels.
        val area = Rect(
            max(0, target.left),
            max(0, target.top),
            min(targetBitmap.width, target.right),
            min(targetBitmap.height, target.bottom)
        ).takeIf { !it.isEmpty } ?: return config.defaultColor

        val pixels = (source as PixelReader).readPixels(targetBitmap, area)

        val width = area.width()
        val height = area.height()

        val sampleMaxSize = config.sampleSize
        // The area relative to the square of sampleSize sets the stride. A 100×100 area with
        // sampleSize 50 gives 10000 / 2500 = 4.0, which ValueUtils.interpolate maps between
        // minStep and maxStep before rounding. The rounded stride must be at least 1, because
        // Kotlin's step throws IllegalArgumentException for zero or negative values.
        val sampleStep = DoubleRounding.round(
            ValueUtils.interpolate(
                config.minStep,
                config.maxStep,
                (width * height).toFloat() / (sampleMaxSize * sampleMaxSize)
            )
        )
        // Alpha is summed only for bitmaps that have alpha. Otherwise sums has three slots, and
        // getOrNull(3) passes a null alpha to colorOf.
        val numberOfColorNeeded = if (targetBitmap.hasAlpha()) 4 else 3
        val sums = FloatArray(numberOfColorNeeded)
        var sampleCount = 0L
        // Indices run 0, step, 2·step and so on up to the last pixel. For example, 10 pixels with
        // step 3 sample indices 0, 3, 6 and 9, so sampleCount is 4 and each channel sum is divided
        // by 4.
        for (index in 0..pixels.size - 1 step sampleStep) {
            val rgb = pixels[index]
            sums[0] += ValueUtils.redOf(rgb)
            sums[1] += ValueUtils.greenOf(rgb)
            sums[2] += ValueUtils.blueOf(rgb)
            if (numberOfColorNeeded > 3) {
                sums[3] += ValueUtils.alphaOf(rgb)
            }
            sampleCount += 1L
        }
        return ValueUtils.colorOf(
            sums[0] / sampleCount,
            sums[1] / sampleCount,
            sums[2] / sampleCount,
            sums.getOrNull(3)?.let { it / sampleCount })
    }

    /**
     * Reads the maximum and current progress in milliseconds from the first two entries of arg1,
     * then launches a progress task for element arg0 carrying both values and the percentage.
     */
    fun reportProgress(eventsId: Int, event: EventDescriptor, arg0: String, arg1: List<Any>?, cb: EventCallback) {
        val args = arg1
        if (args == null || args.size < 2) {
            logInvalidParam(eventsId, event, "progress parameters")
            cb.invoke()
            return
        }
        // Missing or unparsable entries become Long.MIN_VALUE, so the range check below rejects
        // them. Only max ≥ 1 and current ≥ 0 pass, which also keeps the division below away from
        // zero.
        val maxMs = ValueUtils.toLongOrNull(args[0]) ?: Long.MIN_VALUE
        val currentMs = ValueUtils.toLongOrNull(args[1]) ?: Long.MIN_VALUE
        if (maxMs < 1L || currentMs < 0L) {
            logInvalidParam(eventsId, event, "maxProgressMs, currentProgressMs")
            cb.invoke()
            return
        }
        val tasks = target as AdaptiveRenderingTasks
        val controller = tasks.controller as RenderController
        val stateController = controller.stateController
        // The percentage is current * 100 / max in float, so 7500 of 30000 ms gives 25.0. The task
        // runs on the state controller's scope and dispatcher. cb is invoked as soon as launch
        // returns, without waiting for the task to finish; the other task-launching handlers
        // follow the same order.
        stateController.scope().launch(
            stateController.dispatcherProvider.get(),
            block = ElementProgressTask(controller, arg0, null, maxMs, currentMs, currentMs * 100f / maxMs)
        )
        cb.invoke()
    }

    /**
     * Passes the mode parsed from a non-blank arg0 to the controller listener. A blank value, or
     * one the parser returns null for, is logged as invalid and dropped. With no listener attached
     * nothing changes, yet cb still fires.
     */
    fun setScaleMode(eventsId: Int, eventsHandler: EventDescriptor, arg0: String?, cb: EventCallback) {
        val value = arg0?.toString()?.takeIf { !it.isBlank() }
        if (value == null) {
            logInvalidParam(eventsId, eventsHandler, "value")
            cb.invoke()
            return
        }
        val mode = io.bidmachine.media3.common.audio.d.y(value)
        if (mode == null) {
            logInvalidParam(eventsId, eventsHandler, "value")
            cb.invoke()
            return
        }
        logEvent(eventsId, eventsHandler) { value }
        val tasks = target as AdaptiveRenderingTasks
        (tasks.controller as RenderController).listener?.onScaleModeChanged(mode)
        cb.invoke()
    }

    fun setVisibility(
        eventsId: Int,
        event: EventDescriptor,
        arg0: String,
        arg1: String?,
        arg2: List<Any>?,
        cb: EventCallback
    ) {
        // An explicit arg1 wins. Only when it doesn't parse as a boolean is the first entry of
        // arg2 tried, so arg1 null with arg2 [true] gives true.
        var state = ValueUtils.toBooleanOrNull(arg1)
        if (state == null && arg2 != null && arg2.isNotEmpty()) {
            state = ValueUtils.toBooleanOrNull(arg2[0])
        }
        if (state == null) {
            logInvalidParam(eventsId, event, "visibility value")
            cb.invoke()
            return
        }
        logEvent(eventsId, event) { "$arg0 - $state" }
        val tasks = target as AdaptiveRenderingTasks
        val controller = tasks.controller as RenderController
        val stateController = controller.stateController
        // Visibility goes through the same ElementStateTask as setBooleanState; the two are told
        // apart by the last argument, 1 here and 0 there.
        stateController.scope().launch(
            stateController.dispatcherProvider.get(),
            block = ElementStateTask(controller, arg0, null, state, 1)
        )
        cb.invoke()
    }

    /**
     * Applies space-separated group edits to the controller's shared StateGroups while holding the
     * lock on its groups collection, so two calls of this method cannot interleave their edits.
     */
    fun toggleStateGroups(eventsId: Int, event: EventDescriptor, arg0: String?, cb: EventCallback) {
        val groups = arg0?.toString()?.takeIf { !it.isBlank() }
        if (groups == null) {
            logInvalidParam(eventsId, event, "state groups value")
            cb.invoke()
            return
        }
        logEvent(eventsId, event) { groups }
        val tasks = target as AdaptiveRenderingTasks
        val stateGroups = (tasks.controller as RenderController).stateGroups.value as StateGroups
        synchronized(stateGroups.groups) {
            // Repeated spaces yield blank tokens, which are dropped. For example, "&ads  !menu
            // !default foo" adds ads if it is absent, removes menu, keeps default and ignores foo,
            // because tokens without & or ! change nothing.
            val names = groups.split(" ").map { it.trim() }.filter { !it.isBlank() }
            for (name in names) {
                val activeGroups = stateGroups.groups
                // "&name" enables a group, "!name" disables it; the default group is never removed
                if (name.startsWith("&")) {
                    val group = name.substring(1)
                    // The add is skipped when the name is already present, so this method never
                    // puts a duplicate into the collection.
                    if (!activeGroups.contains(group)) {
                        activeGroups.add(group)
                    }
                    continue
                }
                if (name.startsWith("!")) {
                    val group = name.substring(1)
                    if (group != "default") {
                        activeGroups.remove(group)
                    }
                }
            }
        }
        cb.invoke()
    }

    /**
     * Sends a tracking request for a non-blank arg0 through TrackingRequest's shared executor. A
     * User-Agent header is attached only when a context provider exists and yields a non-empty
     * agent.
     */
    fun trackUrl(eventsId: Int, event: EventDescriptor, arg0: String?, cb: EventCallback) {
        val url = arg0?.toString()?.takeIf { !it.isBlank() }
        if (url == null) {
            logInvalidParam(eventsId, event, "track url")
            cb.invoke()
            return
        }
        logEvent(eventsId, event) { url }
        target as AdaptiveRenderingTasks
        val headers = HashMap<String, String>()
        val params = HashMap<String, String>()
        val contextProvider = RenderingEnvironment.contextProvider
        val userAgent = if (contextProvider != null) {
            UserAgentManager.getUserAgent(contextProvider.context)
        } else {
            null
        }
        if (userAgent != null && !TextUtils.isEmpty(userAgent)) {
            headers["User-Agent"] = userAgent
        }
        val request = TrackingRequest(url, headers, params, null, null)
        val executor = TrackingRequest.executor
        // Any executor and task already set on the request are cancelled before the new
        // RequestTask is recorded on it.
        val previousExecutor = request.currentExecutor
        val previousTask = request.currentTask
        if (previousExecutor != null && previousTask != null) {
            (previousExecutor as CancellableExecutor).cancel(previousTask, true)
        }
        request.currentTask = null
        request.currentExecutor = executor
        val task = RequestTask(request)
        request.currentTask = task
        // A failure to submit the task is delivered to the request's onError as a RequestError
        // instead of propagating to the event caller. cb fires either way.
        try {
            executor.execute(task)
        } catch (e: Throwable) {
            request.onError(RequestError(e))
        }
        cb.invoke()
    }

    /**
     * Launches an ElementActionTask for element arg0. changeActivity, skip and simulateClick
     * launch the same task type and differ only in its last argument.
     */
    fun changeLayout(eventsId: Int, event: EventDescriptor, arg0: String, cb: EventCallback) {
        logEvent(eventsId, event) { arg0 }
        val tasks = target as AdaptiveRenderingTasks
        val controller = tasks.controller as RenderController
        val stateController = controller.stateController
        stateController.scope().launch(
            stateController.dispatcherProvider.get(),
            block = ElementActionTask(controller, arg0, null, 0)
        )
        cb.invoke()
    }

    /**
     * Offers a playback change to each element, overlay element, container and root that
     * implements PlaybackTarget, using a separate action code for each group. The listener then
     * finishes the event.
     */
    fun notifyPlaybackChanged(eventsId: Int, event: EventDescriptor, targetView: EventHandler?, cb: EventCallback) {
        logEvent(eventsId, event)
        val tasks = target as AdaptiveRenderingTasks
        val controller = tasks.controller as RenderController
        for (element in controller.elements) {
            // Class.cast throws ClassCastException for objects that don't implement
            // PlaybackTarget. Catching it turns them into null, so they are skipped rather than
            // aborting the loop.
            val playbackTarget = try {
                PlaybackTarget::class.java.cast(element)
            } catch (e: Throwable) {
                null
            }
            if (playbackTarget != null) {
                UiThread.post(ElementAction(playbackTarget, 9))
            }
        }
        for (element in controller.overlayElements) {
            val playbackTarget = try {
                PlaybackTarget::class.java.cast(element)
            } catch (e: Throwable) {
                null
            }
            if (playbackTarget != null) {
                UiThread.post(ElementAction(playbackTarget, 10))
            }
        }
        for (container in controller.containers) {
            val playbackTarget = try {
                PlaybackTarget::class.java.cast(container)
            } catch (e: Throwable) {
                null
            }
            if (playbackTarget != null) {
                UiThread.post(ElementAction(playbackTarget, 11))
            }
        }
        val root = controller.rootElement()
        val rootTarget = try {
            PlaybackTarget::class.java.cast(root)
        } catch (e: Throwable) {
            null
        }
        if (rootTarget != null) {
            UiThread.post(ElementAction(rootTarget, 12))
        }
        // With a listener, cb is handed over instead of being invoked here, so completing the
        // event is up to the listener. Without one, the event completes at once.
        val listener = controller.listener
        if (listener != null) {
            listener.onPlaybackChanged(targetView, cb)
        } else {
            cb.invoke()
        }
    }

    fun skip(eventsId: Int, event: EventDescriptor, arg0: String, cb: EventCallback) {
        logEvent(eventsId, event) { arg0 }
        val tasks = target as AdaptiveRenderingTasks
        val controller = tasks.controller as RenderController
        val stateController = controller.stateController
        stateController.scope().launch(
            stateController.dispatcherProvider.get(),
            block = ElementActionTask(controller, arg0, null, 2)
        )
        cb.invoke()
    }

    fun simulateClick(eventsId: Int, event: EventDescriptor, arg0: String, cb: EventCallback) {
        logEvent(eventsId, event) { arg0 }
        val tasks = target as AdaptiveRenderingTasks
        val controller = tasks.controller as RenderController
        val stateController = controller.stateController
        stateController.scope().launch(
            stateController.dispatcherProvider.get(),
            block = ElementActionTask(controller, arg0, null, 3)
        )
        cb.invoke()
    }

    /**
     * Applies new layout params to the element named arg0. The params are parsed from value, or
     * taken from the element's descriptor when value is null or blank. targetView, when present,
     * supplies the animation.
     */
    fun applyLayoutParams(
        eventsId: Int,
        event: EventDescriptor,
        arg0: String,
        value: String?,
        targetView: EventHandler?,
        cb: EventCallback
    ) {
        val string = value?.toString()
        var layoutParams: ElementLayoutParams? = null
        if (string != null && !string.isBlank()) {
            layoutParams = parseLayoutParams(string) ?: run {
                logDebug { string }
                cb.invoke()
                return
            }
        }
        logEvent(eventsId, event) { "$arg0 - $string" }
        val tasks = target as AdaptiveRenderingTasks
        val controller = tasks.controller as RenderController

        var elements = controller.elements
        // Main elements are searched before overlays, so a name present in both resolves to the
        // main element. The list the element was found in is the one handed to LayoutApplyAction.
        var element = RenderController.findElement(arg0, elements)
        if (element == null) {
            elements = controller.overlayElements
            element = RenderController.findElement(arg0, elements)
        }
        if (element == null) {
            cb.invoke()
            return
        }

        val layoutSupport = controller.layoutSupport()
        val onLayoutChanged = controller.rootElement().layoutListener::onLayoutChanged

        val targetRenderElement = element as AdFormElement
        val view = targetRenderElement.getView() ?: run {
            cb.invoke()
            return
        }

        val actualLayoutParams = layoutParams ?: targetRenderElement.descriptor.layoutParams
        // Re-applying params equal to those already applied does nothing except complete the
        // event.
        if (actualLayoutParams == targetRenderElement.appliedLayoutParams) {
            cb.invoke()
            return
        }
        // layoutExecutor performs the change, and finishExecutor wraps it together with the view,
        // cb and the root's layout listener. On the paths that apply a layout, cb is handed to
        // finishExecutor rather than invoked here.
        val layoutExecutor = LayoutApplyAction(actualLayoutParams, targetRenderElement, elements, 2)
        val elementLayoutSupport = layoutSupport.transitionRunner
        val finishExecutor = LayoutCompletionAction(layoutExecutor, view, cb, onLayoutChanged, 3)
        // prepare runs before both the immediate path and the animated one.
        elementLayoutSupport.prepare(view)
        if (targetView == null) {
            finishExecutor.invoke()
            return
        }
        // targetView must be a type 2 handler: its target holds the spec and its source the effect
        // list.
        val animationSpec = targetView.target as io.bidmachine.media3.exoplayer.dash.j
        @Suppress("UNCHECKED_CAST")
        val effects = targetView.source as ArrayList<AnimationEffect>
        // Only a layout effect is animated; anything else applies the new layout at once
        val layoutEffect = effects.firstOrNull { it is LayoutEffect }
        if (layoutEffect == null) {
            finishExecutor.invoke()
            return
        }
        // The transition task receives the whole effect list, not just the LayoutEffect. It runs
        // on the transition runner's own scope and dispatcher rather than the state controller's.
        elementLayoutSupport.scope.launch(
            elementLayoutSupport.dispatcher,
            block = LayoutTransitionTask(
                view,
                elementLayoutSupport,
                animationSpec,
                effects,
                finishExecutor,
                layoutExecutor,
                null
            )
        )
    }

    /**
     * Mirrors notifyPlaybackChanged for VisibilityTarget, with action codes 5 to 8 for elements,
     * overlays, containers and root. The listener's onVisibilityChanged then receives targetView
     * and cb.
     */
    fun notifyVisibilityChanged(eventsId: Int, event: EventDescriptor, targetView: EventHandler?, cb: EventCallback) {
        logEvent(eventsId, event)
        val tasks = target as AdaptiveRenderingTasks
        val controller = tasks.controller as RenderController
        for (element in controller.elements) {
            val visibilityTarget = try {
                VisibilityTarget::class.java.cast(element)
            } catch (e: Throwable) {
                null
            }
            if (visibilityTarget != null) {
                UiThread.post(ElementAction(visibilityTarget, 5))
            }
        }
        for (element in controller.overlayElements) {
            val visibilityTarget = try {
                VisibilityTarget::class.java.cast(element)
            } catch (e: Throwable) {
                null
            }
            if (visibilityTarget != null) {
                UiThread.post(ElementAction(visibilityTarget, 6))
            }
        }
        for (container in controller.containers) {
            val visibilityTarget = try {
                VisibilityTarget::class.java.cast(container)
            } catch (e: Throwable) {
                null
            }
            if (visibilityTarget != null) {
                UiThread.post(ElementAction(visibilityTarget, 7))
            }
        }
        val root = controller.rootElement()
        val rootTarget = try {
            VisibilityTarget::class.java.cast(root)
        } catch (e: Throwable) {
            null
        }
        if (rootTarget != null) {
            UiThread.post(ElementAction(rootTarget, 8))
        }
        val listener = controller.listener
        if (listener != null) {
            listener.onVisibilityChanged(targetView, cb)
        } else {
            cb.invoke()
        }
    }

    /**
     * Opens a click URL through UrlOpener after notifying the listener. The URL is arg0, or the
     * first entry of arg1 when arg0 is null or blank. source, cast to String, is passed on as the
     * click type, and the first ClickParams in arg1, if any, as custom params.
     */
    fun handleClickUrl(eventsId: Int, event: EventDescriptor, arg0: String?, arg1: List<Any>?, cb: EventCallback) {
        val clickUrl = resolveValue(arg0, arg1)?.takeIf { !it.isBlank() }
        if (clickUrl == null) {
            logInvalidParam(eventsId, event, "notify open url")
            cb.invoke()
            return
        }
        logEvent(eventsId, event) { clickUrl }
        val tasks = target as AdaptiveRenderingTasks
        val clickType = source as String
        val clickCustomParams = findFirstModel(arg1)
        val controller = tasks.controller as RenderController
        controller.listener?.onUrlOpening()
        // tasks.context must be a Context. cb fires right after UrlOpener.open is called, without
        // waiting for the UrlOpenCallback passed to it.
        UrlOpener.open(tasks.context as Context, clickUrl, UrlOpenCallback(controller, clickType, clickCustomParams))
        cb.invoke()
    }

    /**
     * Same flow as handleClickUrl; only the parameter name in the invalid-input log differs.
     */
    fun openUrl(eventsId: Int, event: EventDescriptor, arg0: String?, arg1: List<Any>?, cb: EventCallback) {
        val clickUrl = resolveValue(arg0, arg1)?.takeIf { !it.isBlank() }
        if (clickUrl == null) {
            logInvalidParam(eventsId, event, "open url")
            cb.invoke()
            return
        }
        logEvent(eventsId, event) { clickUrl }
        val tasks = target as AdaptiveRenderingTasks
        val clickType = source as String
        val clickCustomParams = findFirstModel(arg1)
        val controller = tasks.controller as RenderController
        controller.listener?.onUrlOpening()
        UrlOpener.open(tasks.context as Context, clickUrl, UrlOpenCallback(controller, clickType, clickCustomParams))
        cb.invoke()
    }

    fun scheduleAction(eventsId: Int, event: EventDescriptor, arg0: String, arg1: String?, cb: EventCallback) {
        // arg1 must parse as a non-negative long. Null or unparsable text becomes Long.MIN_VALUE
        // and is rejected, while 0 is accepted and passed to ScheduleTask as the time.
        val time = arg1?.let { ValueUtils.toLongOrNull(it) } ?: Long.MIN_VALUE
        if (time < 0L) {
            logInvalidParam(eventsId, event, "schedule time")
            cb.invoke()
            return
        }
        logEvent(eventsId, event) { "$arg0 - $time" }
        val tasks = target as AdaptiveRenderingTasks
        val controller = tasks.controller as RenderController
        val stateController = controller.stateController
        stateController.scope().launch(
            stateController.dispatcherProvider.get(),
            block = ScheduleTask(controller, arg0, null, time)
        )
        cb.invoke()
    }

    fun changeActivity(eventsId: Int, event: EventDescriptor, arg0: String, cb: EventCallback) {
        logEvent(eventsId, event) { arg0 }
        val tasks = target as AdaptiveRenderingTasks
        val controller = tasks.controller as RenderController
        val stateController = controller.stateController
        stateController.scope().launch(
            stateController.dispatcherProvider.get(),
            block = ElementActionTask(controller, arg0, null, 1)
        )
        cb.invoke()
    }

    /**
     * Only a value that ValueUtils.toBooleanOrNull accepts is passed on. Anything else is logged
     * as invalid and still completes the event.
     */
    fun setBooleanState(eventsId: Int, event: EventDescriptor, arg0: String, value: String?, cb: EventCallback) {
        val state = ValueUtils.toBooleanOrNull(value) ?: run {
            logInvalidParam(eventsId, event, "activity value")
            cb.invoke()
            return
        }
        logEvent(eventsId, event) { arg0 }
        val tasks = target as AdaptiveRenderingTasks
        val controller = tasks.controller as RenderController
        val stateController = controller.stateController
        stateController.scope().launch(
            stateController.dispatcherProvider.get(),
            block = ElementStateTask(controller, arg0, null, state, 0)
        )
        cb.invoke()
    }

    fun setIntegerState(eventsId: Int, event: EventDescriptor, arg0: String, arg1: List<Any>?, cb: EventCallback) {
        logEvent(eventsId, event) { arg0 }
        val tasks = target as AdaptiveRenderingTasks
        // There is no validation here: a null or empty arg1, or a first entry the converter
        // returns null for, sends null to the task.
        val value = arg1?.firstOrNull()?.let { ValueUtils.intConverter.convert(it, null) as Int? }
        val controller = tasks.controller as RenderController
        val stateController = controller.stateController
        stateController.scope().launch(
            stateController.dispatcherProvider.get(),
            block = ElementIndexTask(controller, arg0, null, value, 0)
        )
        cb.invoke()
    }

    fun updateValue(eventsId: Int, event: EventDescriptor, arg0: String, arg1: String?, cb: EventCallback) {
        // Requires a non-blank arg1 and hands it to ElementValueTask as text with last argument 1.
        // handleMraidEvent uses the same task with 0.
        val value = arg1?.toString()?.takeIf { !it.isBlank() }
        if (value == null) {
            logInvalidParam(eventsId, event, "value")
            cb.invoke()
            return
        }
        logEvent(eventsId, event) { "$arg0 - $value" }
        val tasks = target as AdaptiveRenderingTasks
        val controller = tasks.controller as RenderController
        val stateController = controller.stateController
        stateController.scope().launch(
            stateController.dispatcherProvider.get(),
            block = ElementValueTask(controller, arg0, null, value, 1)
        )
        cb.invoke()
    }

    fun setIntegerValue(eventsId: Int, event: EventDescriptor, arg0: String, arg1: List<Any>?, cb: EventCallback) {
        logEvent(eventsId, event) { arg0 }
        val tasks = target as AdaptiveRenderingTasks
        // Same as setIntegerState except for the task's last argument, 1 instead of 0.
        val value = arg1?.firstOrNull()?.let { ValueUtils.intConverter.convert(it, null) as Int? }
        val controller = tasks.controller as RenderController
        val stateController = controller.stateController
        stateController.scope().launch(
            stateController.dispatcherProvider.get(),
            block = ElementIndexTask(controller, arg0, null, value, 1)
        )
        cb.invoke()
    }

    fun handleMraidEvent(eventsId: Int, event: EventDescriptor, arg0: String, arg1: String?, cb: EventCallback) {
        logEvent(eventsId, event) { arg0 }
        val tasks = target as AdaptiveRenderingTasks
        // arg1 may be null; it is wrapped in a TextValue either way, with no blank check.
        val textValue = TextValue(arg1?.toString(), null, null)
        val controller = tasks.controller as RenderController
        val stateController = controller.stateController
        stateController.scope().launch(
            stateController.dispatcherProvider.get(),
            block = ElementValueTask(controller, arg0, null, textValue, 0)
        )
        cb.invoke()
    }

    /**
     * Builds a one-line message such as "Event - name (source - s), Task - skip (arg)" only when
     * logging is enabled, so args is never evaluated otherwise. source must be a String, and
     * eventsId must be 1 to 26; any other id throws NullPointerException from the else branch.
     */
    fun logEvent(eventsId: Int, event: EventDescriptor, args: (() -> String)? = null) {
        if (!Logger.enabled) {
            return
        }
        var message = "Event - ${event.name}" +
                " (source - ${source as String})" +
                ", Task - " +
                when (eventsId) {
                    1 -> "track"
                    2 -> "open"
                    3 -> "notify_open"
                    4 -> "skip"
                    5 -> "close"
                    6 -> "mute"
                    7 -> "unmute"
                    8 -> "repeat"
                    9 -> "show"
                    10 -> "hide"
                    11 -> "progress"
                    12 -> "schedule"
                    13 -> "start"
                    14 -> "lock_visibility"
                    15 -> "unlock_visibility"
                    16 -> "simulate_click"
                    17 -> "open_privacy_sheet"
                    18 -> "toggle_state_groups"
                    19 -> "expand"
                    20 -> "collapse"
                    21 -> "request_permission"
                    22 -> "report_click"
                    23 -> "play"
                    24 -> "pause"
                    25 -> "change_layout"
                    26 -> "change_activity"
                    else -> throw NullPointerException()
                }
        if (args != null) {
            message = "$message (${args()})"
        }
        Logger.log("Event", message, false)
    }

    // Constraints look like "anchor=target.side*multiplier+constant", separated by ';'
    private fun parseLayoutParams(constraint: String): ElementLayoutParams? {
        // A blank input yields null. Otherwise a params object is always returned, with unset
        // fields left at 0 or null.
        if (constraint.isBlank()) {
            return null
        }
        var width = 0F
        var height = 0F
        var widthMultiplier = 0F
        var heightMultiplier = 0F
        var leftAnchor: Anchor? = null
        var topAnchor: Anchor? = null
        var rightAnchor: Anchor? = null
        var bottomAnchor: Anchor? = null
        var centerX: Anchor? = null
        var centerY: Anchor? = null
        var leftAlign = 0F
        var topAlign = 0F
        var rightAlign = 0F
        var bottomAlign = 0F
        var centerXAlign = 0F
        var centerYAlign = 0F

        // Keys are matched after lowercasing, so "centerX" matches "centerx". A later constraint
        // for the same key overwrites an earlier one, and items without '=' or with an unknown key
        // are logged and skipped.
        val eachConstraint = constraint.split(';')
        for (item in eachConstraint) {
            val singleConstraint = ValueUtils.splitOnce(item, '=')
            if (singleConstraint == null) {
                Logger.log("ElementLayoutParamsParser", "Invalid constraint - %s", true, item)
                continue
            }

            val sourceAnchor = singleConstraint.first.lowercase(Locale.ROOT).trim()
            val params = singleConstraint.second
            if (sourceAnchor.isBlank() || params.isBlank()) {
                Logger.log("ElementLayoutParamsParser", "Invalid constraint params - %s", true, item)
                continue
            }

            // A plain number is the constant with multiplier 0, so "width=100" gives width 100.
            // Otherwise the text is cut before each '+', '-' or '*'.
            var constantValue = ValueUtils.toFloatOrNull(params)
            var multiplier = 0F
            var anchorTarget: String? = null
            var anchorSide: String? = null
            if (constantValue == null) {
                var anchorStartIndex = 0
                val separatorsMulConst = arrayOf('+', '-', '*')
                val ranges = arrayListOf<String>()
                // Example: in "parent.left+10" the '+' at index 11 closes the range "parent.left"
                // and starts "+10". In the same way, "parent.width*0.5" gives "parent.width" and
                // "*0.5".
                for ((index, char) in params.withIndex()) {
                    if (char in separatorsMulConst) {
                        ranges.add(params.substring(anchorStartIndex, index))
                        if (index > anchorStartIndex) {
                            anchorStartIndex = index
                        }
                    }
                }
                ranges.add(params.substring(anchorStartIndex, params.length))

                // Each range is read by its first character. "*x" sets the multiplier, and a range
                // starting with '+' or '-' sets the constant, sign included. Any other range
                // containing '.' is split by ValueUtils.splitOnce into target and side, so
                // "parent.left" yields target parent and side left. A later range of the same kind
                // overrides an earlier one.
                for (range in ranges) {
                    if (range.startsWith('*')) {
                        multiplier = ValueUtils.toFloatOrNull(range.substring(1, range.length)) ?: 0F
                        continue
                    }
                    if (!range.startsWith('+') && !range.startsWith('-')) {
                        if (range.contains('.')) {
                            val anchor = ValueUtils.splitOnce(range, '.')
                            if (anchor != null) {
                                anchorTarget = anchor.first
                                anchorSide = anchor.second
                            }
                        }
                        continue
                    }
                    constantValue = ValueUtils.toFloatOrNull(range.substring(0, range.length))
                }
            }
            // With no constant the value is 0. So "width=parent.width*0.5" sets width 0 and
            // widthMultiplier 0.5, while "left=parent.left+10" sets a left anchor on parent's left
            // side with leftAlign read from "+10".
            val value = constantValue ?: 0F
            // width and height keep the multiplier but not the anchor. The edge and center keys
            // keep the anchor but not the multiplier.
            when (sourceAnchor) {
                "bottom" -> {
                    bottomAnchor = Logger.createAnchor(anchorSide, anchorTarget)
                    bottomAlign = value
                }
                "height" -> {
                    height = value
                    heightMultiplier = multiplier
                }
                "top" -> {
                    topAnchor = Logger.createAnchor(anchorSide, anchorTarget)
                    topAlign = value
                }
                "left" -> {
                    leftAnchor = Logger.createAnchor(anchorSide, anchorTarget)
                    leftAlign = value
                }
                "right" -> {
                    rightAnchor = Logger.createAnchor(anchorSide, anchorTarget)
                    rightAlign = value
                }
                "width" -> {
                    width = value
                    widthMultiplier = multiplier
                }
                "centerx" -> {
                    centerX = Logger.createAnchor(anchorSide, anchorTarget)
                    centerXAlign = value
                }
                "centery" -> {
                    centerY = Logger.createAnchor(anchorSide, anchorTarget)
                    centerYAlign = value
                }
                else -> Logger.log(
                    "ElementLayoutParamsParser",
                    "Unsupported SourceAnchor - %s",
                    true,
                    sourceAnchor
                )
            }
        }
        return ElementLayoutParams(
            width, height,
            widthMultiplier, heightMultiplier,
            leftAnchor, topAnchor,
            rightAnchor, bottomAnchor,
            centerX, centerY,
            leftAlign, topAlign,
            rightAlign, bottomAlign,
            centerXAlign, centerYAlign,
            0
        )
    }

    /**
     * Only type 3 handlers return the formatted value held in target; all others fall back to
     * Object's default.
     */
    override fun toString(): String {
        return if (type == 3) {
            (target as LazyValue).value as String
        } else {
            super.toString()
        }
    }

    companion object {

        @JvmStatic
        fun findFirstModel(arg1: List<*>?): ClickParams? {
            // Returns the first ClickParams among the entries, or null when arg1 is null or holds
            // none.
            return arg1?.let { args ->
                args.filterIsInstance<ClickParams>().firstOrNull()
            }
        }

        @JvmStatic
        fun resolveValue(arg0: Any?, arg1: List<Any>?): String? {
            // arg0 wins unless it is null or blank; in that case the first entry of a non-empty
            // arg1 is used as text, so arg0 "" with arg1 [42] gives "42". With arg0 blank and arg1
            // empty the blank value itself comes back, and callers then reject it.
            val value = arg0?.toString()
            return if ((value == null || value.isBlank()) && !arg1.isNullOrEmpty()) {
                arg1[0].toString()
            } else {
                value
            }
        }

        @JvmStatic
        fun logInvalidParam(eventsId: Int, event: EventDescriptor, paramName: String) {
            if (!Logger.enabled) {
                return
            }
            logDebug { "Event - ${event.name}, Task - $eventsId, invalid $paramName" }
        }

        @JvmStatic
        fun logDebug(message: () -> String) {
            if (!Logger.enabled) {
                return
            }
            Logger.log("Event", message(), true)
        }

    }

}
