package io.cloudx.sdk.internal.renderer.vast

import android.view.View
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.createViewabilityTracker
import kotlinx.coroutines.CoroutineScope

/** Creates viewability trackers for [view] in a given scope. */
internal fun viewabilityTrackerFactory(view: View): (CoroutineScope) -> ViewabilityTracker =
    view::createViewabilityTracker
