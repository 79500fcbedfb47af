package co.gartelor.link.core.manager

import co.gartelor.sdk.api.GartelorStatus
import unnamed.AnalyticsEventQueue
import unnamed.GartelorController
import unnamed.MessagePoller

// What the lifecycle observer drives: the same controller parts as the rewards SDK's.
internal typealias SessionTracker = GartelorController
internal typealias NotificationPoller = MessagePoller
internal typealias EventReporter = AnalyticsEventQueue
internal typealias StateStore = GartelorController

/** Foreground: periodic sending resumes, and polling if it is enabled and the user is linked. */
internal suspend fun foregroundWork(observer: SdkLifecycleObserver, orientation: String) {
    val state = observer.stateStore ?: return
    if (state.status.status is GartelorStatus.Disabled) return
    observer.eventReporter?.startPeriodicSending()
    val poller = observer.notificationPoller
    if (state.status.status is GartelorStatus.Linked && poller != null && poller.loadPollingFlag()) poller.start()
}

/** Background: polling and periodic sending stop, and queued events go out. */
internal suspend fun backgroundWork(observer: SdkLifecycleObserver, orientation: String) {
    if (observer.stateStore?.status?.status is GartelorStatus.Disabled) return
    observer.notificationPoller?.stop()
    observer.eventReporter?.flush("background")
    observer.eventReporter?.stopPeriodicSending()
}

/** An orientation change is a session change. */
internal suspend fun orientationWork(observer: SdkLifecycleObserver, orientation: String) {
    if (observer.stateStore?.status?.status is GartelorStatus.Disabled) return
    observer.sessionTracker?.trackSessionChange("orientation", orientation)
}

/** The app goes away: queued events go out. */
internal suspend fun destroyWork(observer: SdkLifecycleObserver) {
    observer.eventReporter?.flush("destroy")
}
