// Stand-in for androidx.lifecycle:lifecycle-process (served only as an AAR): the lifecycle of the
// whole app process. It moves to STARTED when the first activity starts and back to CREATED
// 700 ms after the last one stops, and tells its observers of each move.
package androidx.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper

class ProcessLifecycleOwner private constructor() : LifecycleOwner {
    private val registry = ProcessLifecycle(this)
    override val lifecycle: Lifecycle get() = registry

    private class ProcessLifecycle(private val owner: LifecycleOwner) : Lifecycle() {
        private val observers = mutableListOf<LifecycleEventObserver>()
        private var state = State.CREATED
        private var started = 0
        private val handler = Handler(Looper.getMainLooper())
        private val stop = Runnable { if (started == 0) move(Event.ON_STOP) }

        override val currentState: State get() = state

        override fun addObserver(observer: LifecycleObserver) {
            if (observer is LifecycleEventObserver) observers += observer
        }

        override fun removeObserver(observer: LifecycleObserver) {
            observers.remove(observer)
        }

        fun attach(application: Application) = application.registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityStarted(activity: Activity) {
                    handler.removeCallbacks(stop)
                    if (++started == 1 && state != State.STARTED) move(Event.ON_START)
                }

                override fun onActivityStopped(activity: Activity) {
                    started = (started - 1).coerceAtLeast(0)
                    if (started == 0) handler.postDelayed(stop, 700)
                }

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                override fun onActivityResumed(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            },
        )

        private fun move(event: Event) {
            state = event.targetState
            observers.toList().forEach { it.onStateChanged(owner, event) }
        }
    }

    companion object {
        private val instance = ProcessLifecycleOwner()
        private var attached: Application? = null

        /** The real one is attached by its startup provider; here the current app is looked up. */
        @JvmStatic
        fun get(): LifecycleOwner = synchronized(this) {
            val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as? Application
            if (app != null && app !== attached) {
                instance.registry.attach(app)
                attached = app
            }
            instance
        }
    }
}
